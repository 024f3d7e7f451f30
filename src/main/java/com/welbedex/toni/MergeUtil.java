/*
 * Reads a theme's attach settings from its assets and rebuilds an attached file by joining the
 * asset pieces under PIECE_DIR into MERGE_FILE in external storage. DoMergeFileTask does the
 * joining on a new thread and then sends message 0 to the given handler, so the handler's thread
 * learns when the file at getMergeFileName is done. That message is sent even when the join failed
 * and the file was deleted.
 */
package com.welbedex.toni;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;

public class MergeUtil {
	public static final String ATTACH_CFG = "attachcfg.xml";
	public static final String PIECE_DIR = "attach"; // pieces attach/0, attach/1, ...
	public static final String MERGE_FILE = "launcher.apk";

	// Reads <attach apk="true" market="..." url="..."/>; null when the theme has no attach settings
	public static AttachInfo getAttachInfo(Context context) {
		try (InputStream is = context.getAssets().open(ATTACH_CFG)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			// Moves to the first start tag, so attributes come from the root element. A missing
			// attribute reads as null, and parseBoolean gives true only for "true" in any letter
			// case.
			parser.nextTag();
			AttachInfo ai = new AttachInfo();
			ai.mAttachApk = Boolean.parseBoolean(parser.getAttributeValue(null, "apk"));
			ai.mMarket = parser.getAttributeValue(null, "market");
			ai.mApkUrl = parser.getAttributeValue(null, "url");
			return ai;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getMergeFileName() {
		return new File(Environment.getExternalStorageDirectory(), MERGE_FILE).getAbsolutePath();
	}

	public static void DoMergeFileTask(final Handler handler, final Context context) {
		new Thread() {
			@Override
			public void run() {
				mergeFile(context.getAssets());
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	private static void mergeFile(AssetManager am) {
		File file = new File(getMergeFileName());
		try (OutputStream os = new FileOutputStream(file)) {
			// Only the number of entries is used: pieces are opened by index 0 to n-1, so they
			// must be named by number with no gaps.
			String[] pieces = am.list(PIECE_DIR);
			byte[] buffer = new byte[8192];
			for (int i = 0; i < pieces.length; i++) {
				try (InputStream is = am.open(PIECE_DIR + "/" + i)) {
					int len;
					while ((len = is.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is removed, so a failed join leaves no file behind.
			file.delete();
		}
	}
}

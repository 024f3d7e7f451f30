/*
 * Test helpers for Robolectric: adding asset files at run time and waiting on work done off the
 * main thread.
 */
package com.welbedex.toni;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

final class AppHarness {
	// Gives the app more assets, as a theme that carries them would: name, content, name, content, ...
	static void addAssets(String... namesAndContents) throws Exception {
		// Zips the pairs under assets/ and adds the zip as one more asset path, so open and list
		// see them. Arguments must come in pairs; an odd count fails at namesAndContents[i + 1].
		File zip = File.createTempFile("assets", ".zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zos.putNextEntry(new ZipEntry("assets/" + namesAndContents[i]));
			zos.write(namesAndContents[i + 1].getBytes("UTF-8"));
		}
		zos.close();
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(zip.getPath());
	}

	// Runs the main looper until what a background thread started has come true
	static void waitFor(BooleanSupplier condition) throws Exception {
		// Up to 100 rounds of 50 ms, about 5 seconds. Idling the main looper each round runs
		// messages a background thread posted, such as a handler callback.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never came true.
		assertTrue(condition.getAsBoolean());
	}
}

/*
 * Shows a swipeable theme preview and a button that leads the user to install or download a
 * launcher. onCreate picks a layout by screen height and locale, then initViewPage reads up to
 * four preview image names from the asset themecfg.xml and fills 32 pages that repeat those
 * images. init then binds one indicator dot per distinct image. A background RefreshRunner posts
 * CHANGE_UI every 1.5 seconds so the handler advances one page, until the last page is reached or
 * the user drags the pager; mCount and mTouchMove are the state shared between these paths.
 */
package com.welbedex.toni;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ViewPageActivity extends Activity implements View.OnTouchListener,
		ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	private ViewPageAdapter mPageAdapter;
	private List<View> mListViews;
	private ArrayList<String> mPreImgNameList;
	/**
	 * Number of distinct preview images, from 1 to 4; also the number of indicator dots and the
	 * modulus that maps a page to its dot.
	 */
	private int mViewCount;
	/**
	 * Total number of pages inflated; pages repeat the images so the pager can be swiped many
	 * times in one direction.
	 */
	private int mViewCountVirtual;
	private ImageView[] mImageViews;
	/**
	 * Index of the dot shown as current; it is disabled while the other dots stay enabled.
	 */
	private int mCurSel;
	/**
	 * Set by a drag or by reaching the end of the auto sequence; once true, RefreshRunner's loop
	 * exits and auto-advance stops for good.
	 */
	private Boolean mTouchMove = false;
	private final int CHANGE_UI = 4;
	private Button mDownloadBt;
	/**
	 * Next page to show automatically; starting at 16 leaves pages on both sides of the first one
	 * shown.
	 */
	private int mCount = 16;
	/**
	 * Scroll animation time in milliseconds, passed to FixedSpeedScroller.
	 */
	private int mMyDuration = 600;
	private AttachInfo mAi = null;
	/**
	 * Created on the main thread, so messages from RefreshRunner are handled there and may touch
	 * views.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_UI:
				changePreview();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Example with four images: mCount 16 shows page 16 and dot 16 % 4 = 0, then becomes 17; after
	 * 16 ticks mCount reaches 32, equal to mViewCountVirtual, which stops the loop.
	 */
	public void changePreview() {
		if (mCount >= 0 && mCount <= mViewCountVirtual) {
			setCurView(mCount);
			setCurPoint(mCount % mViewCount);
			mCount++;
			if ((mCount == mViewCountVirtual) || (mCount == 0)) {
				mTouchMove = true;
			}
		}
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAi = MergeUtil.getAttachInfo(this);
		setContentView(getLayoutResID());
		initViewPage();
		init();

		Thread t = new Thread(new RefreshRunner());
		t.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViewPage() {
		mListViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		int eventType;
		AssetManager am = null;
		InputStream is = null;
		XmlPullParserFactory factory;
		XmlPullParser xmlPullParser = null;

		try {
			am = getAssets();
			is = am.open("themecfg.xml");
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(is, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (xmlPullParser != null) {
			try {
				eventType = xmlPullParser.getEventType();
				// Scans forward only until the first preview start tag; the break inside that
				// branch leaves the while loop.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String tag = xmlPullParser.getName();
						if (tag.equals("preview")) {
							// The first attribute is skipped and the rest are taken as drawable
							// names, capped at four; a tag with attributes a, b, c gives
							// mViewCount 2 and names b and c.
							mViewCount = xmlPullParser.getAttributeCount() - 1;
							if (mViewCount > 4) {
								mViewCount = 4;
							}
							mPreImgNameList = new ArrayList<String>(mViewCount);
							for (int i = 0; i < mViewCount; i++) {
								String value = xmlPullParser
										.getAttributeValue(i + 1);
								mPreImgNameList.add(value);
							}
							break;
						}
					} else if (eventType == XmlPullParser.END_TAG) {
					} else if (eventType == XmlPullParser.TEXT) {
					}
					eventType = xmlPullParser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (null != is) {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When parsing failed or found no names, the list is null and a single built-in preview
		// image is used, so mViewCount becomes 1.
		ArrayList<Integer> preImgIdList = names2Ids(mPreImgNameList,
				getResources());
		if (preImgIdList == null) {
			preImgIdList = new ArrayList<Integer>();
			preImgIdList.add(R.drawable.themepreview);
			mViewCount = 1;
		}
		mViewCountVirtual = 32;
		// c cycles through the image ids, so with three images page i shows image i % 3.
		for (int i = 0, c = 0; i < mViewCountVirtual; i++) {
			View v = mInflater.inflate(R.layout.viewitem, null);
			ImageView mPreview = v.findViewById(R.id.preview);
			mPreview.setBackgroundResource(preImgIdList.get(c++));
			mListViews.add(v);
			if (c >= preImgIdList.size()) {
				c = 0;
			}
		}

		mPageAdapter = new ViewPageAdapter(mListViews);
		mViewPager = findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.setOnTouchListener(this);
		mViewPager.setOnPageChangeListener(this);
		try {
			// Swap in a scroller with a fixed speed via reflection
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					mViewPager.getContext(), new AccelerateInterpolator());
			scroller.setDuration(mMyDuration);
			mScroller.set(mViewPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves each name to a drawable id in this package; a name with no match adds 0 unchanged.
	 * Returns null, not an empty list, when there are no names.
	 */
	private ArrayList<Integer> names2Ids(ArrayList<String> nameList,
			Resources res) {
		ArrayList<Integer> preImgIdList = null;
		if (nameList != null && nameList.size() > 0) {
			preImgIdList = new ArrayList<Integer>();
			for (int i = 0; i < nameList.size(); i++) {
				int id = res.getIdentifier(nameList.get(i), "drawable",
						getPackageName());
				preImgIdList.add(id);
			}
		}
		return preImgIdList;
	}

	/**
	 * Must run after initViewPage, because mViewCount sets how many children of llayout are taken
	 * as dots.
	 */
	private void init() {
		BitmapDrawable bd = (BitmapDrawable) findViewById(R.id.theme_Bg)
				.getBackground();
		// Tiles the background bitmap in both directions instead of stretching it.
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		LinearLayout linearLayout = findViewById(R.id.llayout);
		mImageViews = new ImageView[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			mImageViews[i] = (ImageView) linearLayout.getChildAt(i);
			mImageViews[i].setEnabled(true);
			// The dots are enabled and tagged with their index; the first one is disabled below to
			// mark the page shown at start.
			mImageViews[i].setTag(i);
		}
		mCurSel = 0;
		mImageViews[mCurSel].setEnabled(false);
		mDownloadBt = findViewById(R.id.download);

		// With an attached package, the button text is set in code, in Chinese when the language
		// is zh and in English otherwise.
		if (null != mAi && mAi.IsAttachApk()) {
			String lang = Locale.getDefault().getLanguage();
			String str = null;
			if (lang.equals("zh")) {
				str = "安装GO桌面";
			} else {
				str = "Install GO Launcher";
			}
			mDownloadBt.setText(str);
		}

		mDownloadBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goDownload();
				ThemeUtils.activeApplyThemeFlag(ViewPageActivity.this);
			}
		});
	}

	private void setCurView(int position) {
		if (position < 0 || position >= mViewCountVirtual) {
			return;
		}
		mViewPager.setCurrentItem(position);
	}

	/**
	 * index is already reduced modulo mViewCount by both callers. Calls that name the current dot
	 * return early, so one dot is always the only disabled one.
	 */
	private void setCurPoint(int index) {
		if ((index < 0) || (index > mViewCountVirtual - 1)
				|| (mCurSel == index)) {
			return;
		}
		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index % mViewCount].setEnabled(false);
		mCurSel = index % mViewCount;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the dot in step when the user swipes by hand; page 9 with four images selects dot
		// 1.
		setCurPoint(position % mViewCount);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process, not only this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Posts one message per loop and then sleeps, so the first page change happens at once.
	 */
	class RefreshRunner implements Runnable {
		@Override
		public void run() {
			while (!mTouchMove) {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				try {
					Message m = new Message();
					m.what = CHANGE_UI;
					myHandler.sendMessage(m);
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					// Restores the interrupt flag, so the check at the top of the loop ends it.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		// Any drag stops auto-advance; returning false lets the pager still handle the touch.
		case MotionEvent.ACTION_MOVE:
			mTouchMove = true;
			break;
		default:
			break;
		}
		return false;
	}

	private void goDownload() {
		// With an attached package, the merged file is installed if present, otherwise downloaded;
		// either way this activity closes.
		if (null != mAi && mAi.IsAttachApk()) {
			String apkFileName = MergeUtil.getMergeFileName();
			File mFile = new File(apkFileName);
			if (null != mFile && mFile.exists()) {
				installApplication(getApplicationContext(), apkFileName);
			} else {
				String url = "https://downloads.example/files/launcher.apk";
				downloadGoLauncher(url);
			}
			finish();
		} else {
			// 判断手机是否为中国手机
			if (isCnUser(this)) { // 去下载
				String url = "https://downloads.example/files/launcher.apk";
				downloadGoLauncher(url);
			} else {
				String marketUrl = "market://details?id=com.gau.go.launcherex&referrer=utm_source%3DGO_Theme%26utm_medium%3DCPC%26utm_term%3DGO%26utm_content%3Dtextlink%26utm_campaign%3DGO_Theme";
				Uri uri = Uri.parse(marketUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage("com.android.vending");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
					finish();
				} catch (ActivityNotFoundException e) {
					String url = "https://downloads.example/files/launcher.apk";
					downloadGoLauncher(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses the first three digits of the SIM operator code, the mobile country code, when a SIM is
	 * ready, and compares them with 460. Without a ready SIM it falls back to whether the default
	 * locale's country contains CN.
	 */
	public static boolean isCnUser(Context context) {
		boolean bRet = false;
		if (context == null) {
			return bRet;
		}

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		boolean simError = tm.getSimState() != TelephonyManager.SIM_STATE_READY;

		String operator = tm.getSimOperator();
		if (operator != null && !operator.equals("") && !simError) {
			if (operator.length() >= 3) {
				String country = operator.substring(0, 3);
				if (country.equals("460")) {
					bRet = true;
				}
			}
		} else {
			// no sim card
			String country = Locale.getDefault().getCountry();
			if (country != null && country.contains("CN")) {
				bRet = true;
			}
		}
		return bRet;
	}

	private void installApplication(Context context, String apkFileName) {
		try {
			Uri packageURI = Uri.fromFile(new File(apkFileName));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(packageURI,
					"application/vnd.android.package-archive");
			// An Activity context can start the installer in its own task; other contexts need a
			// new task.
			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The AttachInfo flags are tested in order, and the first true one opens its market page.
	 * After them an mApkUrl from AttachInfo overrides downloadPath, which is used only when none
	 * applies.
	 */
	private void downloadGoLauncher(String downloadPath) {
		if (null != mAi && mAi.IsGotoKTOllehMarket()) {
			ThemeUtils.gotoKTOlleh_Market(ViewPageActivity.this);
		} else if (null != mAi && mAi.IsGotoKOOZ()) {
			ThemeUtils.gotoOZPID(ViewPageActivity.this);
		} else if (null != mAi && mAi.IsGotoKOTS()) {
			ThemeUtils.gotoKO_TS(ViewPageActivity.this);
		} else if (null != mAi && null != mAi.mApkUrl) {
			GoLauncherUtils.downloadGoLauncher(ViewPageActivity.this, mAi.mApkUrl);
		} else {
			GoLauncherUtils.downloadGoLauncher(ViewPageActivity.this, downloadPath);
		}
	}

	private int getLayoutResID() {
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int screenHeight = mDisplayMetrics.heightPixels;
		Configuration config = getResources().getConfiguration();
		String country = config.locale.getCountry();
		// Screens up to 480 pixels high get the mini layouts; a locale country equal to CN or
		// ending in TW gets the non-English variant.
		if (screenHeight <= 480) {
			return (country.equals("CN") || country.endsWith("TW")) ? R.layout.main_mini
					: R.layout.main_mini_english;
		} else {
			return (country.equals("CN") || country.endsWith("TW")) ? R.layout.main
					: R.layout.main_english;
		}
	}
}

/*
 * Robolectric tests of ViewPageActivity, the theme preview: its auto-turning pager and dots, and
 * its Chinese layout. They also check which page the download button opens: the default store, a
 * browser fallback, or the target set by the attach settings MergeUtil reads. Each download click
 * is checked to leave the sticky ACTION_APPLY_THEME_FLAG active.
 */
package com.welbedex.toni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewPageActivityTest {
	/**
	 * The URL the tests expect when neither the store app nor the attach settings decide the
	 * target.
	 */
	private static final String APK_URL = "https://downloads.example/files/launcher.apk";
	private final Application mApp = RuntimeEnvironment.getApplication();

	private static ViewPageActivity start() {
		return Robolectric.buildActivity(ViewPageActivity.class).setup().get();
	}

	// Clicks the download button and returns what it started; the theme is then flagged to apply
	private Intent download(ViewPageActivity activity) {
		activity.findViewById(R.id.download).performClick();
		// Reads the sticky flag the click should have sent as active.
		Intent flag = mApp.registerReceiver(null, new IntentFilter(ThemeUtils.ACTION_APPLY_THEME_FLAG));
		assertTrue(flag.getBooleanExtra(ThemeUtils.EXTRA_FLAG_ACTIVE, false));
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Registers a browser activity for that exact view intent, so with checkActivities(true) only
	 * that URL resolves.
	 */
	private void installBrowser(String url) {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
	}

	@Test
	public void previewsTurnAndMoveTheDotUntilTouched() throws Exception {
		ViewPageActivity activity = start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// 32 pages over three preview images, so position i shows image i % 3: 3 gives the first,
		// 4 the second, 5 the third.
		assertEquals(32, pager.getAdapter().getCount());
		int[] previews = { R.drawable.themepreview1, R.drawable.themepreview2, R.drawable.themepreview3 };
		for (int i = 3; i < 6; i++) {
			View page = (View) pager.getAdapter().instantiateItem(new FrameLayout(activity), i);
			assertEquals(previews[i % 3], shadowOf(page.getBackground()).getCreatedFromResId());
		}

		// Waits until the pager has turned past page 16 by itself.
		AppHarness.waitFor(() -> 16 < pager.getCurrentItem());
		assertEquals(3, pager.getChildCount()); // the pages left behind were removed
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.llayout);
		for (int i = 0; i < 3; i++) {
			// Only the dot at currentItem % 3 is disabled; for example, item 17 disables dot 2.
			assertEquals(i != pager.getCurrentItem() % 3, dots.getChildAt(i).isEnabled());
		}
		// Reads the pager's private scroller to check that its scroll took 600 ms.
		Field field = ViewPager.class.getDeclaredField("mScroller");
		field.setAccessible(true);
		assertEquals(600, ((Scroller) field.get(pager)).getDuration());

		// A press and a drag touch the pager; the two 1.6 s waits then show that the page no
		// longer changes.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 100, 0));
		Thread.sleep(1600);
		shadowOf(Looper.getMainLooper()).idle();
		int page = pager.getCurrentItem();
		Thread.sleep(1600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, pager.getCurrentItem());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chinaGetsTheChineseLayout() {
		assertEquals("下载", ((Button) start().findViewById(R.id.download)).getText().toString());
	}

	@Test
	public void downloadGoesToPlayStoreOrBrowser() {
		Intent intent = download(start());
		assertEquals("com.android.vending", intent.getPackage());
		assertEquals("market", intent.getData().getScheme());

		// With checkActivities(true), starting an intent that nothing resolves throws, so the
		// store intent fails and the browser URL is used.
		shadowOf(mApp).checkActivities(true);
		installBrowser(APK_URL);
		assertEquals(APK_URL, download(start()).getDataString());

		shadowOf(mApp).checkActivities(false);
		// With a ready SIM and this operator code, the click opens APK_URL as a plain view intent.
		TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator("46001");
		intent = download(start());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(APK_URL, intent.getDataString());
	}

	@Test
	public void attachSettingsPickTheMarketOrUrl() throws Exception {
		AppHarness.addAssets("attachcfg.xml", "<attach apk=\"true\" />");
		// Starts with no merged file on disk; apk true with no market or url leads to APK_URL.
		new File(MergeUtil.getMergeFileName()).delete();
		assertEquals(APK_URL, download(start()).getDataString());

		// Each market value picks that market's package and page.
		AppHarness.addAssets("attachcfg.xml", "<attach apk=\"true\" market=\"olleh\" />");
		Intent intent = download(start());
		assertEquals(ThemeUtils.KT_OLLEH_PACKAGE, intent.getPackage());
		assertEquals(ThemeUtils.KT_OLLEH_URL, intent.getDataString());

		AppHarness.addAssets("attachcfg.xml", "<attach apk=\"true\" market=\"oz\" />");
		assertEquals(ThemeUtils.OZ_PACKAGE, download(start()).getPackage());

		AppHarness.addAssets("attachcfg.xml", "<attach apk=\"true\" market=\"tstore\" />");
		// Only a browser resolves the tstore page, not the store app, so ThemeUtils.gotoMarket's
		// fallback sends it without a package.
		shadowOf(mApp).checkActivities(true);
		installBrowser(ThemeUtils.TSTORE_URL);
		intent = download(start());
		assertEquals(null, intent.getPackage());
		assertEquals(ThemeUtils.TSTORE_URL, intent.getDataString());

		shadowOf(mApp).checkActivities(false);
		// A url attribute is opened as given.
		AppHarness.addAssets("attachcfg.xml", "<attach apk=\"true\" url=\"http://mirror.example/launcher.apk\" />");
		assertEquals("http://mirror.example/launcher.apk", download(start()).getDataString());
	}
}

/*
 * Sends the broadcasts that tell the launcher to apply this theme, and opens a market page for the
 * launcher. The apply-theme flag is a sticky broadcast, so its last value, active or not, stays
 * readable by a receiver registered later. Each goto method tries that market's own app with the
 * market's page. If the app is not installed, it opens the same page with whatever app handles it.
 */
package com.welbedex.toni;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class ThemeUtils {
	// broadcasts to the launcher, each naming this theme's package in EXTRA_PACKAGE
	public static final String ACTION_APPLY_THEME = GoLauncherUtils.PACKAGE_NAME + ".action.APPLY_THEME";
	public static final String ACTION_APPLY_THEME_FLAG = GoLauncherUtils.PACKAGE_NAME + ".action.APPLY_THEME_FLAG";
	public static final String EXTRA_PACKAGE = "package";
	public static final String EXTRA_FLAG_ACTIVE = "active";

	// the launcher's page in the three Korean markets
	public static final String KT_OLLEH_PACKAGE = "com.kt.olleh.storefront";
	public static final String KT_OLLEH_URL = "https://ktolleh.example/launcher";
	public static final String OZ_PACKAGE = "android.lgt.appstore";
	public static final String OZ_URL = "https://ozstore.example/launcher";
	public static final String TSTORE_PACKAGE = "com.skt.skaf.A000Z00040";
	public static final String TSTORE_URL = "https://tstore.example/launcher";

	public static void sendApplyThemeBroadcast(Context context) {
		Intent intent = new Intent(ACTION_APPLY_THEME);
		intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void activeApplyThemeFlag(Context context) {
		sendApplyThemeFlag(context, true);
	}

	public static void sendInactiveApplyThemeFlagBroadcast(Context context) {
		sendApplyThemeFlag(context, false);
	}

	/**
	 * Sticky, so registering for ACTION_APPLY_THEME_FLAG, even with a null receiver, returns the
	 * latest flag; the active and inactive calls replace each other.
	 */
	private static void sendApplyThemeFlag(Context context, boolean active) {
		Intent intent = new Intent(ACTION_APPLY_THEME_FLAG);
		intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
		intent.putExtra(EXTRA_FLAG_ACTIVE, active);
		context.sendStickyBroadcast(intent);
	}

	public static void gotoKTOlleh_Market(Context context) {
		gotoMarket(context, KT_OLLEH_PACKAGE, KT_OLLEH_URL);
	}

	public static void gotoOZPID(Context context) {
		gotoMarket(context, OZ_PACKAGE, OZ_URL);
	}

	public static void gotoKO_TS(Context context) {
		gotoMarket(context, TSTORE_PACKAGE, TSTORE_URL);
	}

	private static void gotoMarket(Context context, String packageName, String url) {
		try {
			// setPackage limits the view intent to the market app; without that app the start
			// throws and the catch retries.
			context.startActivity(GoLauncherUtils.viewIntent(context, url).setPackage(packageName));
		} catch (ActivityNotFoundException e) {
			// Retries the same page with no package restriction.
			GoLauncherUtils.downloadGoLauncher(context, url);
		}
	}
}

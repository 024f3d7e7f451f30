/*
 * Finds, starts and downloads the launcher whose package is PACKAGE_NAME. isGoLauncherExist fills
 * a Result whose package and component callers pass back to startGoLauncher. startGoLauncher tries
 * that component first and otherwise the package's launch intent. viewIntent builds the
 * ACTION_VIEW intent that the download path and ThemeUtils share.
 */
package com.welbedex.toni;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoLauncherUtils {
	public static final String PACKAGE_NAME = "com.gau.go.launcherex";

	public static Result isGoLauncherExist(Context context) {
		Result result = new Result();
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Not installed: the Result keeps its defaults, isExist false and both names null.
			return result;
		}
		result.isExist = true;
		result.packageName = PACKAGE_NAME;
		Intent intent = pm.getLaunchIntentForPackage(PACKAGE_NAME);
		// An installed package with no launchable activity still counts as existing, but
		// componentName stays null.
		if (null != intent) {
			result.componentName = intent.getComponent();
		}
		return result;
	}

	public static void startGoLauncher(Context context, String packageName, ComponentName comp)
			throws Throwable {
		Intent intent = null;
		if (null != comp) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(comp);
		} else {
			intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (null == intent) {
				// With neither a component nor a launch intent, the failure is surfaced as
				// ActivityNotFoundException for the caller to report.
				throw new ActivityNotFoundException(packageName);
			}
		}
		// Always started in a new task, since context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void downloadGoLauncher(Context context, String url) {
		context.startActivity(viewIntent(context, url));
	}

	static Intent viewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a non-Activity context needs a new task; an Activity can start
		// it in its own.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}

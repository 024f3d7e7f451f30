/*
 * Robolectric tests of the classic start activity, driven through its dialog. With the launcher
 * launchable, OK starts it, and stopping the activity broadcasts ACTION_APPLY_THEME. Cancel or
 * Back finishes, and an installed launcher with nothing to start shows a failure toast. No
 * launcher opens ViewPageActivity with the flag inactive. Attach settings make the activity join
 * the asset pieces before opening the preview, whose download button then installs the joined
 * file.
 */
package com.welbedex.toni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
	/**
	 * The launcher activity installLauncher(true) registers, and the component OK is expected to
	 * start.
	 */
	private static final ComponentName HOME = new ComponentName(GoLauncherUtils.PACKAGE_NAME,
			GoLauncherUtils.PACKAGE_NAME + ".Home");
	private final Application mApp = RuntimeEnvironment.getApplication();
	private classic mActivity = null;

	/**
	 * true registers HOME with a MAIN/LAUNCHER filter so the package has a launch intent. false
	 * installs only the package, so isGoLauncherExist finds it but gets no componentName and no
	 * launch intent.
	 */
	private void installLauncher(boolean launchable) {
		ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
		if (launchable) {
			pm.addActivityIfNotPresent(HOME);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(HOME, filter);
		} else {
			PackageInfo info = new PackageInfo();
			info.packageName = GoLauncherUtils.PACKAGE_NAME;
			pm.installPackage(info);
		}
	}

	private AlertDialog startWithDialog() {
		// setup runs the activity through create, start and resume, after which the dialog must be
		// showing.
		mActivity = Robolectric.buildActivity(classic.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void okStartsTheLauncherAndAppliesTheThemeWhenStopped() throws Exception {
		installLauncher(true);
		ActivityController<classic> controller = Robolectric.buildActivity(classic.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowActivity shadow = shadowOf(controller.get());
		// waitFor idles the main looper until a start is recorded, in case it comes from posted
		// work.
		AppHarness.waitFor(() -> null != shadow.peekNextStartedActivity());
		assertEquals(HOME, shadow.getNextStartedActivity().getComponent());

		// The apply broadcast is looked for only after pause and stop; its package extra is the
		// app's own package name.
		controller.pause().stop();
		Intent apply = shadowOf(mApp).getBroadcastIntents().stream()
				.filter(i -> ThemeUtils.ACTION_APPLY_THEME.equals(i.getAction())).findFirst().get();
		assertEquals("com.welbedex.toni", apply.getStringExtra(ThemeUtils.EXTRA_PACKAGE));
	}

	@Test
	public void cancelOrBackClosesTheApp() {
		installLauncher(true);
		AlertDialog dialog = startWithDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs whatever the click posted before checking that the activity finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());

		// A second activity and dialog, since the first is already finishing.
		dialog = startWithDialog();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void launcherWithNothingToStartShowsTheFailureToast() throws Exception {
		// Package present but not launchable, so startGoLauncher has neither a component nor a
		// launch intent.
		installLauncher(false);
		startWithDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor(() -> null != ShadowToast.getLatestToast());
		assertEquals("Start GO Launcher EX failed, please reinstall GO Launcher EX", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingLauncherOpensThePreview() {
		// No launcher is installed here, so the activity goes straight to the preview.
		classic activity = Robolectric.buildActivity(classic.class).setup().get();
		assertEquals(ViewPageActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// A null receiver returns the sticky flag intent without registering anything.
		Intent flag = mApp.registerReceiver(null, new IntentFilter(ThemeUtils.ACTION_APPLY_THEME_FLAG));
		assertFalse(flag.getBooleanExtra(ThemeUtils.EXTRA_FLAG_ACTIVE, true));
		assertEquals("com.welbedex.toni", flag.getStringExtra(ThemeUtils.EXTRA_PACKAGE));
	}

	@Test
	public void attachedApkIsMergedThenInstalledFromThePreview() throws Exception {
		// Settings with apk true and no market or url, plus two pieces named by index.
		AppHarness.addAssets("attachcfg.xml", "<attach apk=\"true\" />", "attach/0", "first ", "attach/1", "second");
		File merged = new File(MergeUtil.getMergeFileName());
		// Removes a file left by an earlier run, so the content check sees only this join.
		merged.delete();
		ShadowActivity shadow = shadowOf(Robolectric.buildActivity(classic.class).setup().get());
		// Waits for the preview start, after which the join is expected to be complete.
		AppHarness.waitFor(() -> null != shadow.peekNextStartedActivity());
		// Pieces are joined in index order: "first " then "second" gives "first second".
		assertEquals("first second", new String(Files.readAllBytes(merged.toPath()), "UTF-8"));
		Intent preview = shadow.getNextStartedActivity();
		assertEquals(ViewPageActivity.class.getName(), preview.getComponent().getClassName());

		ViewPageActivity activity = Robolectric.buildActivity(ViewPageActivity.class, preview).setup().get();
		Button download = (Button) activity.findViewById(R.id.download);
		assertEquals("Install GO Launcher", download.getText().toString());
		download.performClick();
		// Expected as an install of the joined file: view action, package-archive type and a file
		// Uri of getMergeFileName.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(merged), install.getData());
	}
}

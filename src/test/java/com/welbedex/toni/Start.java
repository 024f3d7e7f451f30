/*
 * Runs the app once under Robolectric and prints where it ended up. start follows the launch
 * intent and at most one activity that the first one started. It then prints either the showing
 * dialog's title and message, or the preview's page count, dot count and button text.
 */
package com.welbedex.toni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Starts the app as Android does, here under Robolectric: mvn test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Only one further start is followed.
		if (null != next) {
			activity = launch(next);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (null != dialog && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		} else {
			// No showing dialog means the last activity is taken to be the preview, with
			// viewpager, llayout and download views.
			ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
			System.out.println("Preview: " + pager.getAdapter().getCount() + " pages, "
					+ ((LinearLayout) activity.findViewById(R.id.llayout)).getChildCount() + " dots, button \""
					+ ((Button) activity.findViewById(R.id.download)).getText() + "\"");
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		// The class is loaded by the component's class name, so the intent must name an explicit
		// component.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Idles so work posted during setup has run before the caller inspects the activity.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}

/*
 * Entry screen that decides where to send the user each time it resumes. If the launcher package
 * is installed, its window is hidden and a dialog asks to start the launcher. If it is missing and
 * an attached package exists, a merge task runs and the preview opens when the task messages
 * mHandler. Otherwise the preview opens at once. mApplyTheme links starting the launcher to the
 * apply-theme broadcast sent in onStop.
 */
package com.welbedex.toni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Locale;

public class classic extends Activity {
	/**
	 * Updated by isExistGO to the package name the utility found, or the default name when it
	 * found none.
	 */
	private static String mPackageName = "com.gau.go.launcherex";

	private ComponentName mCn = null;
	private Activity currentActivity = null;
	private boolean mApplyTheme = false;
	private AlertDialog mConfirmDialog = null; // 询问是否启动GO桌面的对话框
	private ProgressDialog mProgressDialog = null; // 启动GO桌面EX的进度框
	private final String GOLAUNCHER_PKG_NAME = "com.gau.go.launcherex"; // 包名
	AttachInfo mAi = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		// Cleared on every resume; the apply broadcast is sent only after a launcher start from
		// this screen.
		ThemeUtils.sendInactiveApplyThemeFlagBroadcast(this);

		if (isExistGO(GOLAUNCHER_PKG_NAME)) {
			Result mGoLauncherResult = new Result();
			mGoLauncherResult.packageName = mPackageName;
			mGoLauncherResult.componentName = mCn;
			displayStartGoLauncherDialog(mGoLauncherResult);
			// The window stays hidden in every branch, so only the dialog or the next activity is
			// seen.
			setVisible(false); // 显示询问框之后，停止显示下面的任何界面
		} else {
			setVisible(false);
			mAi = MergeUtil.getAttachInfo(this);
			if (null != mAi && mAi.IsAttachApk()) {
				MergeUtil.DoMergeFileTask(mHandler, this);
				setVisible(false);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ViewPageActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Besides its result, it stores the found package name and component in mPackageName and mCn
	 * as a side effect.
	 */
	private boolean isExistGO(String packageName) {
		Result mGoLauncherResult = GoLauncherUtils.isGoLauncherExist(this);
		mPackageName = (mGoLauncherResult.packageName == null) ? GOLAUNCHER_PKG_NAME
				: mGoLauncherResult.packageName;
		mCn = mGoLauncherResult.componentName;
		return mGoLauncherResult.isExist;
	}

	private void startGOLauncher(String packageName) throws Throwable {
		GoLauncherUtils.startGoLauncher(this, packageName, mCn);
	}

	private void displayStartGoLauncherDialog(final Result mGoLauncherResult) {

		// Text is Chinese when the language is zh, English otherwise.
		String locale = Locale.getDefault().getLanguage();
		String title = null;
		String message = null;
		String cancel = null;
		String confirm = null;

		if (locale.equals("zh")) {
			title = "信息";
			message = "点击确定立刻启用桌面支持软件";
			cancel = "取消";
			confirm = "确定";
		} else {
			title = "Info";
			message = "Press OK button to launch GO Launcher EX";
			cancel = "Cancel";
			confirm = "OK";
		}

		// onResume can run again while a dialog is still up, so the old dialog is dismissed before
		// a new one is built.
		if (mConfirmDialog != null) {
			mConfirmDialog.dismiss();
		}
		mConfirmDialog = new AlertDialog.Builder(classic.this).setTitle(title).setMessage(message)
				.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startGoLauncher(mGoLauncherResult.packageName == null ? GOLAUNCHER_PKG_NAME
								: mGoLauncherResult.packageName, mGoLauncherResult.componentName);
					}

				}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back finishes the activity; returning false still lets the dialog handle
						// the key itself.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}
						return false;
					}

				}).show();

	}

	/**
	 * Any key press on this dialog also finishes the activity.
	 */
	class CustomAlertDialog extends AlertDialog {
		public CustomAlertDialog(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = super.onKeyDown(keyCode, event);
			finish();
			return result;
		}
	}

	private void startGoLauncher(final String packagename, final ComponentName comp) {
		// Set before the task starts, so onStop sends the apply-theme broadcast once this activity
		// stops.
		mApplyTheme = true;
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				String locale = Locale.getDefault().getLanguage();
				String message = null;
				if (locale.equals("zh")) {
					message = "GO桌面EX启用中，请稍后";
				} else {
					message = "Starting GO Launcher EX，please wait";
				}
				mProgressDialog = ProgressDialog.show(classic.this, null, message, true);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The one-second pause keeps the progress dialog visible before the activity
					// finishes and the launcher starts.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
				boolean success = true;
				try {
					GoLauncherUtils.startGoLauncher(classic.this, packagename, comp);
				} catch (Throwable ex) {
					success = false;
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (!result) {
					String locale = Locale.getDefault().getLanguage();
					String message = null;
					if (locale.equals("zh")) {
						message = "GO桌面启用失败，请重新安装GO桌面";
					} else {
						message = "Start GO Launcher EX failed, please reinstall GO Launcher EX";
					}
					Toast.makeText(classic.this, message, Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute();

	}

	/**
	 * Any message ends the merge wait the same way: open the preview and close this activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Intent intent = new Intent();
			intent.setClass(classic.this, ViewPageActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// The flag is cleared first, so the broadcast is sent once per launcher start.
		if (mApplyTheme) {
			mApplyTheme = false;
			ThemeUtils.sendApplyThemeBroadcast(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Both dialogs are dismissed and cleared so that neither window stays open after the
		// activity is destroyed.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mConfirmDialog != null) {
			mConfirmDialog.dismiss();
			mConfirmDialog = null;
		}
		super.onDestroy();

	}
}

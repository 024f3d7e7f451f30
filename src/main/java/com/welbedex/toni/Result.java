/*
 * Outcome of GoLauncherUtils.isGoLauncherExist; the defaults mean the package is not installed.
 */
package com.welbedex.toni;

import android.content.ComponentName;

public class Result {
	public String packageName = null;
	public ComponentName componentName = null;
	public boolean isExist = false;
}

/*
 * Holds a theme's attach settings: whether a package is attached, which market value to send the
 * user to, and an optional download address.
 */
package com.welbedex.toni;

// The attach settings of a theme, read by MergeUtil.getAttachInfo from assets/attachcfg.xml
public class AttachInfo {
	boolean mAttachApk = false;
	/**
	 * Compared case-sensitively by the three IsGoto methods; the default null makes all three
	 * false.
	 */
	String mMarket = null; // "olleh", "oz" or "tstore"
	public String mApkUrl = null;

	public boolean IsAttachApk() {
		return mAttachApk;
	}

	public boolean IsGotoKTOllehMarket() {
		return "olleh".equals(mMarket);
	}

	public boolean IsGotoKOOZ() {
		return "oz".equals(mMarket);
	}

	public boolean IsGotoKOTS() {
		return "tstore".equals(mMarket);
	}
}

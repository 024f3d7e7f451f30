/*
 * Pages a ViewPager through a fixed list of ready-made views. Each page's key object is the view
 * itself, which is why isViewFromObject compares by identity. instantiateItem adds the list's view
 * to the container and destroyItem removes it, so a view sits in the container only once as long
 * as a page is destroyed before it is instantiated again.
 */
package com.welbedex.toni;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPageAdapter extends PagerAdapter {
	/**
	 * Kept by reference, so getCount follows the caller's list size.
	 */
	private List<View> mListViews;

	public ViewPageAdapter(List<View> listViews) {
		mListViews = listViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = mListViews.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

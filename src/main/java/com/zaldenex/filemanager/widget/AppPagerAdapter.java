/*
 * Supplies a fixed pair of app pages to a ViewPager under the keys APPS_DOWNLOADED and APPS_ALL.
 * keys, titles and pages are parallel lists indexed by page position. Each page is an
 * AppListLayout created up front and reused rather than rebuilt.
 */
package com.zaldenex.filemanager.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.listener.SelectionListener;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class AppPagerAdapter extends PagerAdapter {

	private final Context context;
	private final ArrayList<String> keys;
	private final ArrayList<String> titles;
	private final ArrayList<AppListLayout> pages;
	private final SelectionListener listener;

	public AppPagerAdapter(Activity activity, SelectionListener listener) {
		context = activity;
		this.listener = listener;
		keys = new ArrayList<String>();
		titles = new ArrayList<String>();
		pages = new ArrayList<AppListLayout>();
		addPage("APPS_DOWNLOADED", activity.getString(R.string.apps_downloaded));
		addPage("APPS_ALL", activity.getString(R.string.apps_all));
	}

	public String getKey(int position) {
		return keys.get(position);
	}

	public AppListLayout getPage(int position) {
		return pages.get(position);
	}

	public int indexOfKey(String key) {
		return keys.indexOf(key);
	}

	void addPage(String key, String title) {
		keys.add(key);
		titles.add(title);
		// Every page shares the adapter's SelectionListener, so all pages report to the same
		// receiver.
		pages.add(new AppListLayout(context, listener));
		notifyDataSetChanged();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pages.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page is only detached from the container. It stays in pages and keeps its items and
		// selection for the next instantiateItem.
		container.removeView((View) object);
	}

	public void setAppInfos2(String key, List<ApkItem> apps) {
		// The key must be one added by addPage. For any other key, indexOf returns -1 and
		// pages.get throws.
		int index = keys.indexOf(key);
		AppListLayout page = pages.get(index);
		page.setAppInfos(apps);
	}

}

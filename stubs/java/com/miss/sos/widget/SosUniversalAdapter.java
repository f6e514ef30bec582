/*
 * Stand-in for SosUniversalAdapter (com.miss.sos.widget), a sectioned list library that no package
 * registry serves. Own code, written from the app's adapters that extend it.
 */
package com.miss.sos.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * An adapter of rows grouped in sections. A subclass makes each row (getAmazingView) and binds its
 * section header (bindSectionHeader), which is shown on the first row of each section only.
 */
public abstract class SosUniversalAdapter extends BaseAdapter implements SectionIndexer {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		int section = getSectionForPosition(position);
		bindSectionHeader(view, position, section >= 0 && getPositionForSection(section) == position);
		return view;
	}

	/** The row's view, as getView of a plain adapter. */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/** Shows or hides the row's section header. */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/** For a header pinned over the list; SosUniversalListView pins none (the screens keep their own). */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	/** For paged lists; the screens page through their pull-to-refresh view, so nothing calls it. */
	protected abstract void onNextPageRequested(int page);
}

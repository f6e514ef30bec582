/*
 * Stand-in for SosUniversalListView (com.miss.sos.widget), a sectioned list library that no package
 * registry serves. Own code, written from the app's callers.
 */
package com.miss.sos.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The list of a SosUniversalAdapter. On every scroll it hands the event to the listener set on it
 * and then runs the adapter when the adapter is a Runnable: the app's adapters report the first
 * visible row from run(), and the screen shows that row's section in its own header.
 */
public class SosUniversalListView extends ListView {
	private OnScrollListener onScrollListener;
	private ListAdapter adapter;

	public SosUniversalListView(Context context) {
		this(context, null);
	}

	public SosUniversalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (onScrollListener != null) {
					onScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (onScrollListener != null) {
					onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				if (adapter instanceof Runnable) {
					((Runnable) adapter).run();
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.onScrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		super.setAdapter(adapter);
	}
}

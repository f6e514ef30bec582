/*
 * Stand-in for SwipeMenuListView's SwipeMenuCreator (com.baoyz.swipemenulistview), which the app
 * uses from a library no package registry serves. Own code, written from the app's callers.
 */
package com.baoyz.swipemenulistview;

/** Fills the menu of each row. */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}

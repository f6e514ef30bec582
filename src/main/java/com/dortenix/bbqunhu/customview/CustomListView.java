/*
 * Changes only how height is measured; width, scrolling logic and adapters are handled by ListView
 * as usual.
 */
package com.dortenix.bbqunhu.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 放在ScrollView中的ListView：高度按全部条目计算，不再自己滚动
 */
public class CustomListView extends ListView {

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With AT_MOST and a huge size, ListView sums the height of every item. The size is
		// Integer.MAX_VALUE shifted right by two, 536870911, because a MeasureSpec keeps its mode
		// in the top two bits.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

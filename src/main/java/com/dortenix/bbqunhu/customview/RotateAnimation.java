package com.dortenix.bbqunhu.customview;

import android.view.animation.Animation;

/**
 * 主页翻转动画。各主页只实现它的进度回调InterpolatedTimeListener。
 */
public class RotateAnimation extends Animation {

	/** 动画进度回调 */
	public interface InterpolatedTimeListener {
		/**
		 * @param interpolatedTime 动画进度(0~1)
		 */
		public void interpolatedTime(float interpolatedTime);
	}
}

/*
 * Turns touch input into a long-press drag. On ACTION_DOWN over an item a delayed runnable is
 * armed; moving past the touch slop or lifting disarms it, and when it fires startDrag snapshots
 * the item and switches on drag mode. In drag mode dispatchTouchEvent consumes every event, calls
 * swapTo on each move and redraws, while dispatchDraw paints the snapshot at the finger; up or
 * cancel ends it through stopDrag. Without a DragGridBaseAdapter the view acts as a plain
 * GridView.
 */
package com.example.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * 可拖动排序的GridView(照片墙)：长按一项后拖动，经过别的项时让适配器重排，松手结束。
 * 适配器实现DragGridBaseAdapter：down()/up()标记拖动开始与结束，setHideItem()隐藏被拖动的原位，
 * reorderItems()移动数据。拖动中的项画成跟随手指的半透明图像。
 */
public class DragGridView extends GridView {
	/**
	 * Null when the adapter is not a DragGridBaseAdapter; the long press is then never armed, so
	 * the drag methods that use it never run.
	 */
	private DragGridBaseAdapter dragAdapter;
	private final Handler handler = new Handler();
	private final Paint dragPaint = new Paint();
	private int touchSlop;

	private boolean isDrag = false;
	/**
	 * Adapter position of the dragged item; swapTo moves it along only when the data really moved.
	 */
	private int dragPosition = INVALID_POSITION;
	private Bitmap dragBitmap;
	private int downX, downY, moveX, moveY;
	/** 按下点在被拖项中的偏移 */
	private int offsetX, offsetY;

	/**
	 * Posted on the UI handler, so startDrag runs on the main thread after the long-press timeout,
	 * using downX, downY and dragPosition from the last ACTION_DOWN.
	 */
	private final Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Alpha 200 out of 255 draws the floating copy slightly see-through.
		dragPaint.setAlpha(200);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		dragAdapter = (adapter instanceof DragGridBaseAdapter) ? (DragGridBaseAdapter) adapter : null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		// During a drag every event is consumed here and never reaches GridView, so the grid
		// neither scrolls nor clicks.
		if (isDrag) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				moveX = x;
				moveY = y;
				// pointToPosition gives INVALID_POSITION over gaps and outside the items, which
				// swapTo ignores.
				swapTo(pointToPosition(x, y));
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
			}
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			dragPosition = pointToPosition(x, y);
			if (dragAdapter != null && dragPosition != INVALID_POSITION) {
				// Armed only when a drag could be carried out: a drag adapter is set and the
				// finger is on an item.
				handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A move beyond the system touch slop on either axis counts as a scroll, so the
			// pending drag is dropped; with a slop of 8, a 9-pixel move cancels it.
			if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
				handler.removeCallbacks(longPressRunnable);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPressRunnable);
			break;
		}
		// Outside a drag the event still goes to GridView, so scrolling and item clicks work as
		// usual.
		return super.dispatchTouchEvent(ev);
	}

	private void startDrag() {
		// Children are indexed from the first visible item: position 12 with position 8 first
		// visible is child 4; an item scrolled off gives null.
		View item = getChildAt(dragPosition - getFirstVisiblePosition());
		// createBitmap rejects zero sizes, so a missing or empty view ends the long press without
		// a drag.
		if (item == null || item.getWidth() <= 0 || item.getHeight() <= 0) {
			return;
		}
		dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(dragBitmap));
		// Where the finger sits inside the item; dispatchDraw subtracts these so the snapshot
		// stays under the finger at the point that was pressed.
		offsetX = downX - item.getLeft();
		offsetY = downY - item.getTop();
		moveX = downX;
		moveY = downY;
		isDrag = true;
		// 按下的项不再算点击或长按
		long now = android.os.SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
		// Sent to super because isDrag is already true, and this class's own dispatchTouchEvent
		// would treat the cancel as the end of the drag.
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		dragAdapter.down();
		dragAdapter.setHideItem(dragPosition);
		invalidate();
	}

	/**
	 * 让适配器把被拖项移到target。适配器可能拒绝(如[添加]项的位置)，所以按数据实际的位置更新被拖项的下标。
	 */
	private void swapTo(int target) {
		if (target == INVALID_POSITION || target == dragPosition) {
			return;
		}
		// Kept so that afterwards an identity check can tell whether the adapter really moved the
		// dragged item to target.
		Object dragged = getAdapter().getItem(dragPosition);
		dragAdapter.reorderItems(dragPosition, target);
		// If the adapter refuses a move, such as onto the add slot, target still holds other data
		// and dragPosition stays where it was.
		if (getAdapter().getItem(target) == dragged) {
			dragPosition = target;
		}
		// Set again on every move, because the position of the dragged data may have changed.
		dragAdapter.setHideItem(dragPosition);
	}

	private void stopDrag() {
		// Cleared first, so the next events take the normal path in dispatchTouchEvent again.
		isDrag = false;
		dragAdapter.setHideItem(INVALID_POSITION);
		dragAdapter.up();
		if (dragBitmap != null) {
			// The snapshot's pixels are freed at once; dispatchDraw checks for null before
			// drawing.
			dragBitmap.recycle();
			dragBitmap = null;
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isDrag && dragBitmap != null) {
			// Drawn after the children, so the floating copy lies above the grid, offset so the
			// pressed point follows the finger.
			canvas.drawBitmap(dragBitmap, moveX - offsetX, moveY - offsetY, dragPaint);
		}
	}
}

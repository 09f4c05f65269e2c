/*
 * A vertical grid that scrolls and snaps to rows. The first largeChildCount children each fill a
 * full-width row, and the remaining children are paired into two columns. onMeasure writes every
 * child's LayoutParams size and records contentHeight. onLayout turns those sizes into positions
 * with computePosition, and onDraw draws the divider lines between cells. A touch drag moves the
 * content through scrollBy, which stays within 0 and contentHeight minus the view height. On
 * release the Scroller animates so that a row top lines up with scrollY. The chosen index goes to
 * onChildSnapped and to the OnTopIndexListener.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.alnetra.visionplus2.Tools;
import com.alnetra.visionplus2.R;

/**
 * カメラ設定画面用、カスタマイズグリッド＆スクロールビュー
 * Grid & scroll view for camera settings
 */
public class CameraSettingsGridView extends ViewGroup
{
	/**
	 * Pixel gap between cells; it is also the stroke width of the divider lines.
	 */
	private int gridGap = 1;
	private final Paint dividerPaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Path clipPath = new Path();
	private final RectF clipRect = new RectF();
	private int cornerRadius = 0;
	private boolean clipEnabled = false;
	private OnTopIndexListener topIndexListener = null;
	/**
	 * Total height of all visible rows, set in onMeasure; scrolling and touch handling are enabled
	 * only when it exceeds the measured height.
	 */
	private int contentHeight = 0;
	private int bottomMargin = 0;

	private android.widget.Scroller scroller = null;
	private int touchSlop = 0;
	private android.view.VelocityTracker velocityTracker = null;
	private int minFlingVelocity = 0;
	private float lastTouchY = 0f;
	/**
	 * Used as a flag: 1 while a vertical drag owns the gesture, 0 otherwise.
	 */
	private int dragging = 0;

	//Gets/sets number of large children to display in grid
	private int largeChildCount = 0;

	/**
	 * Scratch output reused by onLayout so computePosition allocates nothing per child.
	 */
	private final int[] childPosition = new int[2];

	public CameraSettingsGridView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CameraSettingsGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// The layout preview returns here, before the paints, corner radius and Scroller are set
		// up.
		if (isInEditMode())
			return;

		bottomMargin = 0;

		setWillNotDraw(false);

		cornerRadius = Tools.dpToPx(context, 4);
		fillPaint.setAntiAlias(true);
		fillPaint.setFilterBitmap(true);

		dividerPaint.setAntiAlias(true);
		dividerPaint.setColor(getResources().getColor(R.color.gensetting_hover));
		dividerPaint.setStrokeWidth(gridGap);

		scroller = new android.widget.Scroller(context);
		final android.view.ViewConfiguration configuration = android.view.ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	/**
	 * Finds a slot's top-left corner. Full-width slots stack one per row. Later slots share rows
	 * two by two, and the column comes from the parity of the absolute index. Example with
	 * largeChildCount 2, height 99 and margin 1: index 2 gives ix 1 and iy 2, so it lands at (0,
	 * 200); index 3 lands in the same row at x = width + 1.
	 */
	private int[] computePosition(int index, int[] output, int width, int height, int margin)
	{
		int x;
		int y;

		if (index < largeChildCount)
		{
			x = 0;
			y = index * (height + margin);
		}
		else
		{
			int ix = (index - largeChildCount) / 2 + 1;//ix - row among the two-column children
			int iy = largeChildCount + ix - 1;
			x = (((index % 2) == 0) ? 0 : width + margin);
			y = iy * (height + margin);
		}

		output[0] = x;
		output[1] = y;
		return output;
	}

	private void layoutChild(View child, int l, int t, int w, int h)
	{
		child.layout(l, t, l + w, t + h);
	}

	/**
	 * Walks row by row, stepping by 1 through the full-width rows and by 2 after them, until it
	 * finds the first row top below scrollY. It then animates to whichever of that top and the
	 * previous row's top is nearer. Example: tops 100 and 200 with scrollY 130 give 30 < 70, so it
	 * goes to 100.
	 */
	private void snapToNearest()
	{
		int childCount = getChildCount();
		int scrollY = getScrollY();
		for (int i = 0; i < childCount;)
		{
			int top = getChildAt(i).getTop();
			if (top == scrollY)
			{
				onChildSnapped(i, top);
				return;
			}
			if (top <= scrollY)
			{
				if (i <= largeChildCount)
					i += 1;
				else i += 2;
				continue;
			}
			if (i <= 0)
			{
				animateTo(top, i);
			}
			else
			{
				int k;
				if (i <= largeChildCount)
					k = i - 1;
				else k = i - 2;
				View view = getChildAt(k);
				if (scrollY - view.getTop() < top - scrollY)
					animateTo(view.getTop(), k);
				else animateTo(top, i);
			}
			return;
		}
	}

	/**
	 * Does nothing when the view is already scrolled to its bottom limit; otherwise it animates to
	 * the first row top below the current scroll.
	 */
	private void snapDown()
	{
		int scrollY = getScrollY();
		if (scrollY >= contentHeight - getMeasuredHeight())
			return;
		int childCount = getChildCount();
		for (int i = 0; i < childCount;)
		{
			int top = getChildAt(i).getTop();
			if (top == scrollY)
			{
				onChildSnapped(i, top);
				break;
			}
			if (top > scrollY)
			{
				animateTo(top, i);
				return;
			}
			if (i < largeChildCount)
				i += 1;
			else i += 2;
		}
	}

	/**
	 * Starts at the first child of the last row. When the count of two-column children is even,
	 * that row is full, so the last index is its right cell. Example: 6 children with 2 large ones
	 * give limit 4. It then walks upward to the nearest row top above scrollY.
	 */
	private void snapUp()
	{
		int childCount = getChildCount();
		int scrollY = getScrollY();
		int limit = childCount - 1;
		if (((childCount - largeChildCount) % 2) == 0)
			--limit;
		for (int i = limit; i >= 0;)
		{
			int top = getChildAt(i).getTop();
			if (top == scrollY)
			{
				onChildSnapped(i, top);
				break;
			}
			if (top < scrollY)
			{
				animateTo(top, i);
				break;
			}
			if (i <= largeChildCount)
				i -= 1;
			else i -= 2;
		}
	}

	/**
	 * The duration in ms equals the scroll distance, kept between 80 and 300. A distance of 500
	 * gives 300, 200 gives 200, and any upward (negative) move gives 80. The listener is notified
	 * as the animation starts, not when it ends.
	 */
	private void animateTo(int destY, int target)
	{
		final int MIN_DURATION = 80;
		final int MAX_DURATION = 300;
		int startY = getScrollY();
		int deltaY = destY - startY;
		int duration = deltaY;
		if (deltaY >= MIN_DURATION)
		{
			if (deltaY > MAX_DURATION)
				duration = MAX_DURATION;
		}
		else duration = MIN_DURATION;
		scroller.startScroll(0, startY, 0, destY - startY, duration);
		invalidate();
		onChildSnapped(target, destY);
		if (topIndexListener != null)
			topIndexListener.onTopIndexChanged(target, destY);
	}

	@Override
	public boolean canScrollVertically(int direction)
	{
		return direction < 0 ? getScrollY() > 0 : getScrollY() < contentHeight - getMeasuredHeight();
	}

	/**
	 * Called on each frame; postInvalidate keeps frames coming until the Scroller reports that it
	 * is finished.
	 */
	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected int computeVerticalScrollExtent()
	{
		return getMeasuredHeight();
	}

	@Override
	protected int computeVerticalScrollOffset()
	{
		return super.computeVerticalScrollOffset();
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		return contentHeight;
	}

	/**
	 * Repeats onMeasure's row-height formula, but counts only visible children. It draws a
	 * vertical centre line from the bottom of the full-width rows to the bottom of the last row,
	 * plus one horizontal line between each pair of rows. The os offset of half the gap centres
	 * each line inside its gap.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (clipEnabled)
			canvas.clipPath(clipPath);

		float cWidth = getMeasuredWidth();
		float cHeight = getMeasuredHeight();
		float halfWidth = (cWidth - gridGap) / 2;

		int count = getChildCount();
		int size = 0;
		for (int i = 0; i < count; ++i)
		{
			if (getChildAt(i).getVisibility() == View.VISIBLE)
			{
				++size;
			}
		}
		int mod = (size - largeChildCount - 1) / 2 + 1;
		int bigCount = largeChildCount;
		int countAll = bigCount + mod;
		int viewportLimit = 12 - bigCount;
		int maxCount = (size > viewportLimit ? viewportLimit : size);
		int availableHeight;
		if (size > viewportLimit)
			availableHeight = (int) cHeight - bottomMargin;
		else availableHeight = (int) cHeight;
		mod = (maxCount - bigCount - 1) / 2 + 1;
		bigCount = bigCount + mod;
		float itemHeight = (availableHeight - (bigCount - 1) * gridGap) / bigCount;

		//os: offset
		float os = 1f * gridGap / 2;

		canvas.drawLine(halfWidth + os, largeChildCount * itemHeight + (largeChildCount - 1) * gridGap, halfWidth + os,
			(countAll - 1) * gridGap + (itemHeight) * countAll, dividerPaint);

		for (int i = 1; i < countAll; i++)
		{
			float y = (i) * itemHeight + (i - 1) * gridGap;
			canvas.drawLine(0, y + os, cWidth, y + os, dividerPaint);
		}
	}

	/**
	 * Content that fits the view is never intercepted. A DOWN event during a running fling is
	 * taken at once. Otherwise a MOVE is taken only after it travels more than touchSlop from the
	 * DOWN position.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (contentHeight <= getMeasuredHeight())
			return super.onInterceptTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_MOVE && dragging != 0)
			return true;
		float y = event.getY();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				lastTouchY = y;
				dragging = !scroller.isFinished() ? 1 : 0;
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if ((int) Math.abs(lastTouchY - y) > touchSlop)
				{
					dragging = 1;
				}
				break;
		}
		return dragging != 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int count = getChildCount();
		int slot = 0;
		for (int i = 0; i < count; ++i)
		{
			View view = getChildAt(i);
			if (view.getVisibility() != View.GONE)
			{
				LayoutParams params = view.getLayoutParams();
				// Uses the LayoutParams sizes written in onMeasure(). GONE children take no slot,
				// so the rows stay within the measured content height.
				computePosition(slot++, childPosition, params.width, params.height, gridGap);
				layoutChild(view, childPosition[0], childPosition[1], params.width, params.height);
			}
		}
	}


	/**
	 * Row height comes from the child count capped at 12 - largeChildCount. Example: height 600,
	 * gap 1, 2 large children and 10 children give 10, then mod 4 and 6 rows, so itemHeight = (600
	 * - 5) / 6 = 99. With all 10 visible, contentHeight is 599, which is within 600. The view then
	 * shrinks to 599 and hides its scrollbar.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int childCount = getChildCount();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int smallWidth = (width - gridGap) / 2;
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int largeCount = largeChildCount;
		int visibleCount = 0;//只统计show的
		for (int i = 0; i < childCount; ++i)
		{
			if (getChildAt(i).getVisibility() == View.VISIBLE)
				++visibleCount;
		}
		int viewportCount = childCount;//计算一共多少个
		int viewportLimit = 12 - largeChildCount;
		viewportCount = (viewportCount > viewportLimit ? viewportLimit : viewportCount);
		int mod = (viewportCount - largeCount - 1) / 2 + 1;
		int availableHeight = height;
		if (visibleCount + largeCount > 12)
			availableHeight = height - bottomMargin;
		int countAll = largeCount + mod;
		int itemHeight = (availableHeight - gridGap * (countAll - 1)) / countAll;

		for (int i = 0; i < largeChildCount; ++i)
		{
			View item = getChildAt(i);
			LayoutParams params = item.getLayoutParams();
			params.width = width;
			params.height = itemHeight;
			item.setLayoutParams(params);
		}

		for (int i = largeChildCount; i < childCount; ++i)
		{
			View item = getChildAt(i);
			LayoutParams params = item.getLayoutParams();
			params.width = smallWidth;
			params.height = itemHeight;
			item.setLayoutParams(params);
		}
		if (visibleCount < 1)
		{
			width = 0;
			height = 0;
			setVerticalScrollBarEnabled(false);
		}
		else
		{
			mod = (visibleCount - largeCount - 1) / 2 + 1;
			countAll = largeCount + mod;
			int totalHeight = gridGap * (countAll - 1) + ((itemHeight) * countAll);
			contentHeight = totalHeight;
			if (totalHeight > height)
			{
				setVerticalScrollBarEnabled(true);
			}
			else
			{
				setVerticalScrollBarEnabled(false);
				height = totalHeight;
			}
		}
		// The rounded clip follows the final measured size, so it has to be rebuilt on each
		// measure after height may have shrunk.
		clipRect.set(0, 0, width, height);
		clipPath.reset();
		clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);

		measureChildren(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	/**
	 * Empty hook, called with the target index and its top whenever a snap lands exactly or an
	 * animation starts.
	 */
	protected void onChildSnapped(int index, int y)
	{
	}

	/**
	 * The velocity is tracked across the whole gesture in pixels per second. On release, a
	 * downward fling (positive vy) snaps to an earlier row and an upward fling snaps to a later
	 * one. A slower release snaps to the nearest row. A MOVE scrolls by the finger's travel since
	 * the last event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (contentHeight <= getMeasuredHeight())
			return super.onTouchEvent(event);

		if (velocityTracker == null)
			velocityTracker = android.view.VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		int action = event.getAction();
		float y = event.getY();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				if (!scroller.isFinished())
				{
					scroller.abortAnimation();
				}
				lastTouchY = y;
				return true;
			}
			case MotionEvent.ACTION_UP:
			{
				velocityTracker.computeCurrentVelocity(1000);
				int vy = (int) velocityTracker.getYVelocity();
				if (vy > minFlingVelocity)
					this.snapUp();
				else if (vy < 0 - minFlingVelocity)
					this.snapDown();
				else this.snapToNearest();
				dragging = 0;
				if (velocityTracker != null)
				{
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				snapToNearest();
				dragging = 0;
				if (velocityTracker != null)
				{
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
				int dy = (int) (lastTouchY - y);
				lastTouchY = y;
				scrollBy(0, dy);
				break;
			default:
				break;
		}
		return dragging != 0;
	}

	/**
	 * Clamps the step so scrollY stays within 0 and contentHeight minus the measured height, and
	 * ignores steps already at a limit. Example: at scrollY 20, a step of -50 becomes -20.
	 */
	@Override
	public void scrollBy(int x, int y)
	{
		int scrollY = getScrollY();
		int dMax = contentHeight - getMeasuredHeight();
		if (y < 0 && scrollY > 0)
		{
			if (y + scrollY < 0)
				y = -(scrollY);
			super.scrollBy(x, y);
		}
		else if (y > 0 && scrollY < dMax)
		{
			if (y + scrollY > dMax)
				y = dMax - scrollY;
			super.scrollBy(x, y);
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		super.scrollTo(x, y);
	}

	public void setClip(boolean b)
	{
	}

	/**
	 * Sets how many leading children span the full width, one per row.
	 * @param count number of full-width children
	 */
	public void setLargeChildCount(int count)
	{
		largeChildCount = count;
		// Rows are measured and laid out again with the new count, then redrawn.
		requestLayout();
		postInvalidate();
	}

	/**
	 * A gap of 1 draws hover-coloured hairlines, and any other gap draws white dividers at that
	 * width. Layout is requested because the gap also changes cell sizes.
	 */
	public void setPadding(int p)
	{
		gridGap = p;
		if (gridGap != 1)
			dividerPaint.setColor(getResources().getColor(R.color.white));
		else
			dividerPaint.setColor(getResources().getColor(R.color.gensetting_hover));
		dividerPaint.setStrokeWidth(gridGap);
		requestLayout();
		this.postInvalidate();
	}

	public void setTopIndexListener(OnTopIndexListener listener)
	{
		this.topIndexListener = listener;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public interface OnTopIndexListener
	{
		//置顶的变化索引值和位置
		void onTopIndexChanged(int index, int y);
	}

}

package com.selsavik.androidstdlib.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.selsavik.androidstdlib.utils.DebugingUtils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Children are the adapter positions leftChildIndex..rightChildIndex, laid out edge to edge.
 * scrollXOffset is how far the first child is shifted left, and rightX is the summed width of all
 * attached children. rightChildIndex == leftChildIndex - 1 means no children are attached.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * Vertical position.
	 */
	private static final int SCROLL_START_Y = 0;
	/**
	 * Start position for x.
	 */
	private static final int SCROLL_START_X = 1000;
	/**
	 * Initial minimal scroll position X
	 */
	private static final int SCROLL_MIN_X = 1;
	/**
	 * Initial maximum scroll position X
	 */
	private static final int SCROLL_MAX_X = 2000;

	/**
	 * Listener that is notified when the left or right child index has changed during layout.
	 * 
	 *
	 */
	public interface OnIndexChangedListener {
		/**
		 * Called when an index has changed.
		 */
		public void onChanged();
	}
	
	/**
	 * Listener for when the list view has finished filling its children.
	 */
	public interface OnListFillFinishedListener {
		
		/**
		 * Called when the view has finished filling with items to the left.
		 * 
		 * @param leftIndex lower bound of index that is currently shown.
		 */
		void onLeftFillFinished(int leftIndex);
		
		/**
		 * Called when the view has finished filling with items to the right.
		 * 
		 * @param rightIndex upper bound of index that is currently shown.
		 */
		void onRightFillFinished(int rightIndex);
	}
	
	public interface OnScrollListener {
		
		/**
		 * Is called when the list has been scrolled.
		 */
		void onScrolled();
	}
	
	public interface OnFlingListener {
		/**
		 * Called when list has been flinged.
		 */
		void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}
	
	/**
	 * The left child index to show.
	 */
	private int leftChildIndex;

	
	/**
	 * The right child index to show.
	 */
	private int rightChildIndex = -1;

	
	private ListAdapter adapter;
	private boolean dataChanged;
	private OnIndexChangedListener onIndexChangedListener; 
	private int rightX;
	private int scrollXOffset;
	private int lastScrollerX;
	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	private final Queue<View> viewQueue = new LinkedList<View>();
	/**
	 * Taken from the display width at construction, not this view's width. getCenterPosition
	 * compares child edges against it.
	 */
	private final int screenMiddle;
	private OnListFillFinishedListener onListFillFinishedListener;
	/**
	 * Stands in for null adapter views. It has zero width and is never put into the recycle queue.
	 */
	private final View emptyDefaultView;
	private OnItemClickListener onItemClickListener;
	private OnScrollListener scrollListener;
	private OnFlingListener onFlingListener;

	/**
	 * Data set observer.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {

		/**
		 * Marks the data as changed and requests a new layout.
		 */
		@Override
		public void onChanged() {
			// Locks on the view, as onLayout does, so the flag cannot change mid-layout.
			synchronized (HorizontalListView.this) {
				dataChanged = true;
			}
			requestLayout();
		}

		/**
		 * Remeasures all children.
		 */
		@Override
		public void onInvalidated() {
			// Only remeasures; no children are added or removed.
			for (int i = 0; i < getChildCount(); i++) {
				measureChild(getChildAt(i));
			}
		}
	};
	/**
	 * Gesture detector.
	 */
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		/**
		 * Notifies that a "down action" has been performed.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			// GestureDetector delivers scroll and fling callbacks only if onDown returns true.
			return true;
		}

		/**
		 * Starts a fling based on the velocity in X-direction.
		 */
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			synchronized (HorizontalListView.this) {
				// Velocity is negated: a leftward flick (negative velocityX) must increase
				// scrollXOffset. Vertical movement is fixed at 0.
				scroller.fling(SCROLL_START_X, SCROLL_START_Y, (int) -velocityX, 0, SCROLL_MIN_X, SCROLL_MAX_X, 0, 0);
				// Makes the first computeScroll delta relative to the fling start.
				lastScrollerX = scroller.getStartX();
			}
			// A layout pass is needed for computeScroll in onLayout to apply the fling.
			postDelayed(new Runnable() {
				public void run() {
					requestLayout();
				}
			}, 1);
			if (onFlingListener != null) {
				onFlingListener.onFling(e1, e2, velocityX, velocityY);
			}
			return true;
		}

		/**
		 * Notifies that a scroll has been performed.
		 */
		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
			boolean result = false;

			// mainly vertical scrolls are not handled
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				result = false;
			} else {
				synchronized (HorizontalListView.this) {
					// A positive distanceX (finger moving left) reveals later items. The int cast
					// drops fractions, e.g. 0.7 becomes 0.
					scrollXOffset += (int) distanceX;
					if (scrollListener != null) {
						scrollListener.onScrolled();
					}
				}
				result = true;
				requestLayout();
			}
			
			return result;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				
				if (isEventWithinView (e, child)) {
					if (onItemClickListener != null) {
						// Child i shows adapter position leftChildIndex + i because children are
						// kept in adapter order.
						onItemClickListener.onItemClick(HorizontalListView.this, child, leftChildIndex + i, adapter.getItemId(leftChildIndex + i));
					}
				}
			}
			return true;
		}
		
		private boolean isEventWithinView (MotionEvent e, View child) {
			if (e == null || child == null) {
				return false;
			}
			
			Rect viewRect = new Rect();
			int[] childPosition = new int[2];
			// Screen coordinates are used so they can be compared with getRawX()/getRawY().
			child.getLocationOnScreen(childPosition);
			int left = childPosition[0];
			int right = left + child.getWidth();
			int top = childPosition[1];
			int bottom = top + child.getHeight();
			viewRect.set(left, top, right, bottom);
			return viewRect.contains((int) e.getRawX(), (int) e.getRawY());
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		emptyDefaultView = createEmptyView();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		screenMiddle = displaymetrics.widthPixels / 2;
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#bringChildToFront(android.view.View)
	 */
	@Override
	public void bringChildToFront(View child) {
		// Re-adds the child at its old index; moving it to the end would break the left-to-right
		// order.
		int pos = getPositionForView(child);
		removeViewInLayout(child);
		addViewInLayout(child, pos, child.getLayoutParams());
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#computeScroll()
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();

		if (scroller.computeScrollOffset()) {
			// Only the change since the last call is added, so the scroller's synthetic
			// coordinates never leak into scrollXOffset.
			int delta = scroller.getCurrX() - lastScrollerX;
			scrollXOffset += delta;
			lastScrollerX = scroller.getCurrX();

			// Each layout calls computeScroll again, so this repeats until the scroller finishes.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					requestLayout();
				}
			}, 1);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Non-short-circuit |, so the detector sees every event even when a child consumed it.
		return gestureDetector == null ? false : (super.dispatchTouchEvent(event) | gestureDetector.onTouchEvent(event));
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#getAdapter()
	 */
	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}
	
	public int getCenterPosition() {
		int returnPosition = -1;
		if (getChildCount() > 0) {

			returnPosition = getLeftChildIndex();
			
			// Right edge of the first child in view coordinates. With 300 px children, offset 100
			// and middle 540, the edges are 200, 500, 800. The loop ends with viewCounter 3,
			// giving leftChildIndex + 2.
			int curWidthCounter = getChildAt(0).getWidth() - scrollXOffset;

			int viewCounter = 1;
			
			if (curWidthCounter < screenMiddle) {

				while (curWidthCounter <= screenMiddle && viewCounter < getChildCount()) {
					curWidthCounter += getChildAt(viewCounter).getWidth();
					viewCounter++;
				}

				
				returnPosition += viewCounter - 1;
			}
		}
		
		return returnPosition;
	}

	/**
	 * Returns the index of the child that is currently being shown in the
	 * leftmost position.
	 * 
	 * @return index of child. The index is based on the adapter.
	 */
	public int getLeftChildIndex() {
		return leftChildIndex;
	}

	/**
	 * Returns the index of the child that is currently being shown in the
	 * rightmost position.
	 * 
	 * @return index of child. The index is based on the adapter.
	 */
	public int getRightChildIndex() {
		return rightChildIndex;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#getSelectedView()
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	public void invalidateDelayed() {

		postDelayed(new Runnable() {

			@Override
			public void run() {
				invalidate();
			}
		}, 5);

	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With ViewGroup's default of false, the detector is not called here; dispatchTouchEvent
		// already feeds it.
		return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#removeAllViewsInLayout()
	 */
	@Override
	public void removeAllViewsInLayout() {
		// Children go to the recycle queue before removal. Clearing rightX and setting
		// rightChildIndex just below leftChildIndex lets fillRight refill from leftChildIndex;
		// scrollXOffset is kept.
		for (int i = 0; i < getChildCount(); i++) {
			pushView(getChildAt(i));
		}
		super.removeAllViewsInLayout();
		rightX = 0;
		rightChildIndex = leftChildIndex - 1;
	}

	public void requestLayoutDelayed() {
		postDelayed(new Runnable() {

			@Override
			public void run() {
				requestLayout();
			}
		}, 5);
	}

	/* (non-Javadoc)
	 * @see android.view.View#scrollBy(int, int)
	 */
	@Override
	public void scrollBy(int x, int y) {
		// A positive x lowers the offset, moving the content right.
		scrollXOffset -= x;
		requestLayout();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#scrollTo(int, int)
	 */
	@Override
	public void scrollTo(int x, int y) {
		// Use scrollToItemIndex to move to a position.
		DebugingUtils.e(getClass().getSimpleName(), "scrollTo not implemented");
	}
	
	/**
	 * Scrolls to a specific adapter index.
	 * 
	 * @param index index of view to scroll (relative to the adapter).
	 */
	public void scrollToItemIndex(int index) {
		
		if (getAdapter() != null) {
			// With an empty adapter the clamp ends at -1, and fillList then adds nothing because
			// the count is 0.
			if (index < 0) {
				index = 0;
			}
			if (index >= getAdapter().getCount()) {
				index = getAdapter().getCount() - 1;
			}
			removeAllViewsInLayout();
			scrollXOffset = 0;
			leftChildIndex = index;
			rightChildIndex = index - 1;
			requestLayout();
			invalidate();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#setAdapter(android.widget.Adapter)
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter must stop triggering layouts of this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(dataObserver);
		}
		// The old adapter's children, indices and recycled views go; the new one fills from its start.
		leftChildIndex = 0;
		scrollXOffset = 0;
		removeAllViewsInLayout();
		viewQueue.clear();
		requestLayout();
	}

	public void setOnFlingListener (OnFlingListener onFlingListener) {
		this.onFlingListener = onFlingListener;
	}
	
	public void setOnIndexChangedListener(OnIndexChangedListener onCenterItemChanged) {
		onIndexChangedListener = onCenterItemChanged;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#setOnItemClickListener(android.widget.AdapterView.OnItemClickListener)
	 */
	@Override
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	/**
	 * Sets a listener that is notified of when this layout has finished filling
	 * its children.
	 * 
	 * @param finishedListener listener
	 */
	public void setOnListFillFinishedListener(OnListFillFinishedListener finishedListener) {
		this.onListFillFinishedListener = finishedListener;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView#setSelection(int)
	 */
	@Override
	public void setSelection(int position) {
		scrollToItemIndex(position);
	}


	/**
	 * Adds view and measures view.
	 * 
	 * @param child view that should be added and measured.
	 * @param viewPos position of view.
	 */
	private void addAndMeasureChild(View child, int viewPos) {

		if (child != null) {
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				// The default has zero width and full height; measureChild then supplies the real
				// size.
				params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, viewPos, params, true);
			measureChild(child);
		}

	}


	
	private View createEmptyView() {
		View emptyView = new View(getContext());
		emptyView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT));
		return emptyView;
	}

	/**
	 * Fills the list to the left side of the view, beginning with {@link #leftChildIndex}.
	 * {@link #leftChildIndex} is reduced until it reaches the beginning of the list or the
	 * left side of this view. Furthermore, {@link #scrollXOffset} and {@link #rightX}
	 * are incremented for each view that is added.
	 * 
	 * {@link #requestLayoutDelayed()} is then called to notify the layout of the changes.
	 */
	private void fillLeft() {
		
		// Every child added on the left raises scrollXOffset by its width, so children already
		// shown keep their screen position.
		while (scrollXOffset < 0 && leftChildIndex > 0) {

			// Pre-decrement keeps leftChildIndex equal to the first attached child's position.
			View newLeftChild = getViewFromAdapter(--leftChildIndex);
			newLeftChild = newLeftChild != null ? newLeftChild : emptyDefaultView.getParent() == null ? emptyDefaultView : createEmptyView();
			
			addAndMeasureChild(newLeftChild, 0);
			int childWidth = newLeftChild.getMeasuredWidth();
			scrollXOffset += childWidth;
			rightX += childWidth;
			// Children added during onLayout are positioned by a follow-up layout pass.
			requestLayoutDelayed();
		}

		if (onListFillFinishedListener != null) {
			onListFillFinishedListener.onLeftFillFinished(leftChildIndex);
		}
	}

	/**
	 * Fills the list to the right and then to the left, if the adapter has items.
	 */
	private void fillList() {
		
		// Called only from onLayout after its adapter null check.
		if (adapter.getCount() != 0) {
			fillRight();
			fillLeft();
		}
	}

	/**
	 * Fills the list to the right side of the view, beginning with {@link #rightChildIndex}.
	 * {@link #rightChildIndex} is increased until it reaches the end of the list or the
	 * right side of this view. Furthermore, {@link #rightX} is incremented for each view
	 * that is added.
	 *  
	 * {@link #requestLayoutDelayed()} is then called to notify the layout of the changes.
	 */
	private void fillRight() {
		// rightX - scrollXOffset is the last child's right edge on screen. For example, 900 - 100
		// = 800 < 1080 width, so another child is added.
		while (rightX - scrollXOffset < getWidth() && rightChildIndex < adapter.getCount() - 1) {

			View newRightChild = getViewFromAdapter(rightChildIndex + 1);
			newRightChild = newRightChild != null ? newRightChild : emptyDefaultView.getParent() == null ? emptyDefaultView : createEmptyView();
			
			addAndMeasureChild(newRightChild, getChildCount());
			rightX += newRightChild.getMeasuredWidth();
			rightChildIndex++;
			requestLayoutDelayed();
		}

		if (onListFillFinishedListener != null) {
			onListFillFinishedListener.onRightFillFinished(rightChildIndex);
		}
	}

	private View getViewFromAdapter(int adapterPos) {
		// A recycled view from the queue, or null when it is empty, is passed as convertView.
		return adapter.getView(adapterPos, popView(), HorizontalListView.this);
	}

	private void measureChild(View child) {
		// Before the first layout getWidth() and getHeight() are 0, so children measure at most 0.
		child.measure(	MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}
	
	
	private View popView() {
		return viewQueue.poll();
	}

	/**
	 * Pushes view for reuse. The empty default view is never pushed and the
	 * cache is kept small.
	 *
	 * @param view view to push.
	 */
	private void pushView(View view) {
		// The check runs before adding, so up to 6 views are cached.
		if (view != emptyDefaultView && viewQueue.size() <= 5) {
			viewQueue.offer(view);
		}
	}


	/**
	 * Removes children that are outside of the visible bounds.
	 */
	private void removeNonVisibleItems() {
		// Iterates from the end so removals do not shift the indices still to be visited.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child != null && (child.getRight() < 0 || child.getLeft() > getWidth())) {
				pushView(child);
				removeViewInLayout(child);
				// Left-side removal also shrinks scrollXOffset so the remaining children stay put
				// on screen.
				if (child.getRight() < 0) {
					leftChildIndex++;
					scrollXOffset -= child.getMeasuredWidth();
				} else {
					rightChildIndex--;
				}
				rightX -= child.getMeasuredWidth();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);

		if (adapter != null) {

			int oldleftChildIndex = leftChildIndex;
			int oldrightChildIndex = rightChildIndex;

			// New data: stop any fling, drop all children and the recycle cache, then refill from
			// the current leftChildIndex, kept within the new count.
			if (dataChanged) {
				leftChildIndex = Math.min(leftChildIndex, Math.max(adapter.getCount() - 1, 0));
				scroller.forceFinished(true);
				removeAllViewsInLayout();
				viewQueue.clear();
				dataChanged = false;
				invalidateDelayed();

			}

			// stop at the right end once the last item is shown
			if (scrollXOffset + getWidth() > rightX && rightChildIndex >= adapter.getCount() - 1) {
				scroller.forceFinished(true);
				// For example, rightX 2400 with width 1080 clamps the offset to 1320.
				scrollXOffset = rightX - getWidth();
			}

			// stop at the left end once the first item is shown
			if (scrollXOffset < 0 && leftChildIndex <= 0) {
				scroller.forceFinished(true);
				scrollXOffset = 0;
			}

			// Applies any pending fling delta before children are removed or added.
			computeScroll();
			// Removal runs before filling so freed widths are subtracted before fillRight measures
			// the remaining gap.
			removeNonVisibleItems();
			fillList();

			// Fires only when the attached range differs from the range at the start of this
			// layout.
			if (oldleftChildIndex != leftChildIndex || oldrightChildIndex != rightChildIndex) {
				if (onIndexChangedListener != null)
				onIndexChangedListener.onChanged();
			}

			// Children are placed edge to edge from the scrolled start at the top, each at its
			// measured height.
			int childLeft = -scrollXOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());

				childLeft += childWidth;
			}

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child);
		}
	}

	public void setOnScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Returns the current xOffset of the scroller.
	 * 
	 */
	public int getScrollXOffset() {
		return scrollXOffset;
	}
	
	/**
	 * Returns the rightX border value. The rightX border is the implicit pixel position of
	 * the rightmost view in the list.
	 * 
	 * @return rightX border value, depends upon the scrolled offset and the width of all
	 * items currently placed into this view.
	 * 
	 * @see #scrollXOffset
	 */
	public int getRightX() {
		return rightX;
	}

}

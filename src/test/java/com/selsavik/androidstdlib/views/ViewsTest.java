/*
 * Robolectric tests for the library's views: the KwDialog builder, HorizontalListView filling,
 * scrolling, taps, flings and adapter changes, and FractionRelativeLayout with Cubic easing. Item
 * fixes every child at 100 by 50 px, so the expected indices and edges follow from plain
 * arithmetic on the list width. Each test builds an activity, attaches the view, then calls
 * layout() after every change. This is needed because measuring, laying out and any runnables the
 * views post only run when the paused main looper is advanced. touch() and the tap code build
 * MotionEvents and feed them straight into dispatchTouchEvent.
 */
package com.selsavik.androidstdlib.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsavik.androidstdlib.R;
import com.selsavik.androidstdlib.view.imagezoom.Cubic;
import com.selsavik.androidstdlib.views.dialog.KwDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/** Item views 100 px wide and 50 px high. */
	private static class Item extends TextView {
		Item(Context context) {
			super(context);
		}

		/**
		 * Ignores both measure specs, so an item's width never depends on its text; a 450 px list
		 * therefore holds items whose left edges are 0, 100, 200, 300 and 400.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(100, 50);
		}
	}

	private static ArrayAdapter<String> adapter(Activity activity, final List<String> items) {
		// Resource id 0 is passed because getView is overridden and builds Item views itself, so
		// the adapter never has to inflate a layout.
		return new ArrayAdapter<String>(activity, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled Item when the list hands one back, otherwise creates one; the
				// text is set in both cases, so a reused view shows its new position.
				Item item = convertView instanceof Item ? (Item) convertView : new Item(getContext());
				item.setText(getItem(position));
				return item;
			}
		};
	}

	private static void layout() {
		// Advances the paused main looper five times by 10 ms. One idle may run a layout pass that
		// posts further work, so several rounds let follow-up requests and short animation steps
		// finish.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private static void touch(View view, int action, long downTime, float x) {
		// The down event uses downTime as its event time and every later action uses 30 ms more,
		// giving the gesture a nonzero duration; y stays at 25, the vertical middle of a 50 px
		// item.
		MotionEvent event = MotionEvent.obtain(downTime, downTime + (action == MotionEvent.ACTION_DOWN ? 0 : 30), action, x, 25, 0);
		view.dispatchTouchEvent(event);
		// Returns the event to the MotionEvent pool once it has been dispatched.
		event.recycle();
	}

	@Test
	public void kwDialogShowsWhatTheBuilderSets() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KwDialog builder = KwDialog.builder(activity);
		builder.setTitle("Title");
		builder.setMessage("Message");
		builder.setIcon(new ColorDrawable(0xff0000ff));
		// The cast picks the listener overload; a positive button given no text shows the platform
		// OK string, which is checked below.
		builder.setPositiveButton((View.OnClickListener) null);
		builder.setNegativeButton("No", (View.OnClickListener) null);
		AlertDialog dialog = builder.dialog();
		// Shown before any lookup, because the dialog's views are only created when it is shown.
		dialog.show();
		View divider = dialog.findViewById(R.id.divider_ver_one);
		// With a positive and a negative button, the first vertical divider is visible and the
		// second is gone.
		assertEquals(View.VISIBLE, divider.getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.divider_ver_two).getVisibility());
		assertEquals("Title", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
		assertEquals("Message", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.icon).getVisibility());
		assertEquals(activity.getString(android.R.string.ok), ((TextView) dialog.findViewById(android.R.id.button1)).getText().toString());

		EditText input = builder.useTextInput("Name");
		assertEquals(View.VISIBLE, input.getVisibility());
		assertEquals("Name", input.getHint().toString());
		// Switching the shown dialog to text input and then to progress hides the first button and
		// the divider beside it.
		assertEquals(View.VISIBLE, builder.showProgress().getVisibility());
		assertEquals(View.GONE, dialog.findViewById(android.R.id.button1).getVisibility());
		assertEquals(View.GONE, divider.getVisibility());

		View custom = new View(activity);
		// The custom view goes into the android.R.id.custom frame as its only child, and the
		// message text is hidden.
		builder.addCustomView(custom);
		FrameLayout holder = (FrameLayout) custom.getParent();
		assertEquals(android.R.id.custom, holder.getId());
		assertEquals(1, holder.getChildCount());
		assertEquals(View.GONE, dialog.findViewById(R.id.message).getVisibility());
		// The builder keeps returning the same dialog instance instead of creating a new one.
		assertSame(dialog, builder.dialog());
	}

	@Test
	public void horizontalListViewLaysOutScrollsAndClicks() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final HorizontalListView list = new HorizontalListView(activity, null);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			items.add("item " + i);
		}
		ArrayAdapter<String> adapter = adapter(activity, items);
		// Starts at -1 so the assertions prove that both fill callbacks were actually called.
		final int[] fill = new int[] { -1, -1 };
		final int[] indexChanges = new int[1];
		final List<Integer> clicked = new ArrayList<Integer>();
		final List<Float> flings = new ArrayList<Float>();
		list.setOnListFillFinishedListener(new HorizontalListView.OnListFillFinishedListener() {
			@Override
			public void onLeftFillFinished(int leftIndex) {
				fill[0] = leftIndex;
			}

			@Override
			public void onRightFillFinished(int rightIndex) {
				fill[1] = rightIndex;
			}
		});
		list.setOnIndexChangedListener(() -> indexChanges[0]++);
		list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
		list.setOnFlingListener((e1, e2, velocityX, velocityY) -> flings.add(velocityX));
		list.setAdapter(adapter);
		// At 450 px wide five 100 px items fit, the fifth only half visible, so the right index is
		// 4.
		activity.setContentView(list, new ViewGroup.LayoutParams(450, 50));
		layout();

		// Items from left to right, as many as fill the width.
		assertEquals(0, list.getLeftChildIndex());
		assertEquals(4, list.getRightChildIndex());
		assertEquals(4, fill[1]);
		assertEquals(0, fill[0]);
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(i * 100, list.getChildAt(i).getLeft());
			assertEquals("item " + i, ((TextView) list.getChildAt(i)).getText().toString());
		}
		// The index listener fires at least once during the first fill.
		assertTrue(indexChanges[0] > 0);

		// A tap reaches the click listener with the item's position.
		int[] onScreen = new int[2];
		// Item 2 spans 200 to 300 in the list. The tap lands 10 px inside its corner and is
		// converted from screen to list coordinates by subtracting the list's screen position, so
		// x ends up at 210.
		list.getChildAt(2).getLocationOnScreen(onScreen);
		int[] listOnScreen = new int[2];
		list.getLocationOnScreen(listOnScreen);
		long down = SystemClock.uptimeMillis();
		MotionEvent tap = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, onScreen[0] + 10, onScreen[1] + 10, 0);
		tap.offsetLocation(-listOnScreen[0], -listOnScreen[1]);
		list.dispatchTouchEvent(tap);
		// The same event is reused as the up at the same time, which makes a short tap rather than
		// a drag.
		tap.setAction(MotionEvent.ACTION_UP);
		list.dispatchTouchEvent(tap);
		// Lets any click handling that was delayed on the looper run before the listener's record
		// is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(List.of(2), clicked);

		// scrollBy moves the content, scrollToItemIndex and setSelection jump to an item.
		list.scrollBy(-250, 0);
		layout();
		// The left index times 100 plus the scroll offset must add up to the 250 px scrolled, for
		// example left index 2 with an offset of 50.
		assertEquals(250, list.getScrollXOffset() + 100 * list.getLeftChildIndex());
		list.scrollToItemIndex(10);
		layout();
		assertEquals(10, list.getLeftChildIndex());
		assertEquals("item 10", ((TextView) list.getChildAt(0)).getText().toString());
		list.setSelection(0);
		layout();
		assertEquals(0, list.getLeftChildIndex());

		// A fling to the left moves the list on.
		long flingDown = SystemClock.uptimeMillis();
		// Drags from x 400 through 250 to 100, right to left, so the fling listener reports one
		// negative horizontal velocity.
		touch(list, MotionEvent.ACTION_DOWN, flingDown, 400);
		touch(list, MotionEvent.ACTION_MOVE, flingDown, 250);
		touch(list, MotionEvent.ACTION_UP, flingDown, 100);
		assertEquals(1, flings.size());
		assertTrue(flings.get(0) < 0);
		// Three seconds of looper time let the fling animation run out before the left index is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		layout();
		assertTrue(list.getLeftChildIndex() > 1);

		// A data change refills from the current left item.
		items.clear();
		// The adapter shares this list, so changing it in place and then notifying counts as the
		// data change.
		items.add("only");
		// After the fling the left index lies past the single remaining item. The list is moved
		// back to 0 first, so the refill starts from an item that exists.
		list.scrollToItemIndex(0);
		adapter.notifyDataSetChanged();
		layout();
		assertEquals(1, list.getChildCount());
		assertEquals("only", ((TextView) list.getChildAt(0)).getText().toString());
	}

	@Test
	public void horizontalListViewStaysFilledEdgeToEdge() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HorizontalListView list = new HorizontalListView(activity, null);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			items.add("item " + i);
		}
		ArrayAdapter<String> adapter = adapter(activity, items);
		list.setAdapter(adapter);
		// The list sits 40 px into a parent, so the checks below show that child edges are
		// measured from the list itself, not from the parent.
		FrameLayout parent = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(480, 50);
		params.leftMargin = 40;
		parent.addView(list, params);
		activity.setContentView(parent);
		layout();
		assertEquals(0, list.getChildAt(0).getLeft());

		// Scrolling forward and back by the same amount returns the first child exactly to 0.
		list.scrollBy(-250, 0);
		layout();
		list.scrollBy(250, 0);
		layout();
		assertEquals(0, list.getChildAt(0).getLeft());

		// Items 8 and 9 cover only 200 of 480 px. The list therefore fills in earlier items and
		// aligns the last item's right edge with its own right edge, so the first child may start
		// left of 0.
		list.setSelection(8);
		layout();
		assertTrue(list.getChildAt(0).getLeft() <= 0);
		assertEquals(480, list.getChildAt(list.getChildCount() - 1).getRight());

		// Leaves three items, 300 px in all, which is less than the width, so all three show from
		// the left edge.
		items.subList(3, 10).clear();
		adapter.notifyDataSetChanged();
		layout();
		assertEquals(3, list.getChildCount());
		assertEquals(0, list.getChildAt(0).getLeft());
	}

	@Test
	public void horizontalListViewTakesANewAdapterWithEmptyPositions() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HorizontalListView list = new HorizontalListView(activity, null);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			items.add("item " + i);
		}
		list.setAdapter(adapter(activity, items));
		activity.setContentView(list, new ViewGroup.LayoutParams(450, 50));
		// Scrolled before the first layout, so the old adapter's state sits at item 8 when the
		// adapter is replaced.
		list.scrollToItemIndex(8);
		layout();

		// The new adapter is shown from its start; its positions without a view are empty views.
		list.setAdapter(new ArrayAdapter<String>(activity, 0, List.of("a", "b", "c")) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new Item every time, never the convertView, and null for positions 1 and 2, so
				// the list has to supply an empty view for each of them.
				Item item = new Item(getContext());
				item.setText(getItem(position));
				return position == 0 ? item : null;
			}
		});
		layout();
		assertEquals(0, list.getLeftChildIndex());
		assertEquals("a", ((TextView) list.getChildAt(0)).getText().toString());
		// Scrolls far enough that all three positions are laid out, with index 2 at the right.
		list.scrollBy(-200, 0);
		layout();
		assertEquals(2, list.getRightChildIndex());
		// Positions 1 and 2 both returned null; two distinct children show that each position got
		// its own empty view instead of sharing one instance.
		assertNotSame(list.getChildAt(list.getChildCount() - 2), list.getChildAt(list.getChildCount() - 1));
	}

	@Test
	public void fractionLayoutAndCubicEasing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FractionRelativeLayout layout = new FractionRelativeLayout(activity);
		// -9999 is the value before any layout; with height still 0, setYFraction leaves y at that
		// value.
		assertEquals(-9999f, layout.getYFraction(), 0f);
		layout.setYFraction(0.5f);
		assertEquals(-9999f, layout.getY(), 0f);
		// At 600 px high, a fraction of 0.5 puts y at 300, and reading the fraction back gives
		// 0.5.
		layout.layout(0, 0, 100, 600);
		layout.setYFraction(0.5f);
		assertEquals(300f, layout.getY(), 0f);
		assertEquals(0.5f, layout.getYFraction(), 0f);

		// Read as time, start, change and duration, the three values fit c*((t/d-1)^3+1)+b: t=5
		// and d=10 give 100*(1-0.125)=87.5, and t=d gives start plus change, 110.
		assertEquals(0f, Cubic.easeOut(0, 0, 100, 10), 0.001f);
		assertEquals(87.5f, Cubic.easeOut(5, 0, 100, 10), 0.001f);
		assertEquals(110f, Cubic.easeOut(10, 10, 100, 10), 0.001f);
	}
}

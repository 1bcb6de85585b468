/*
 * Wraps AlertDialog.Builder around a custom inflated layout and stores its child views in fields,
 * so every setter writes straight into those views instead of into the builder's own title,
 * message and buttons. Construction runs init, then createView, then setContentView, and then
 * hands the inflated view to setView. The button setters and the private hide methods keep
 * countButtons in step with how many buttons are shown. setDivider reads that count to decide
 * which vertical dividers appear. dialog() builds the AlertDialog once and reuses it on later
 * calls.
 */
package com.selsavik.androidstdlib.views.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsavik.androidstdlib.R;

public class KwDialog extends Builder {

	/**
	 * Counts compared against countButtons in setDivider.
	 */
	private static final int MAX_BUTTONS = 3;
	private static final int TWO_BUTTONS = 2;
	public static final int ICON_SMALL = 26;
	public static final int ICON_MEDIUM = 34;
	public static final int ICON_LARGE = 42;

	/**
	 * Size flags for setNegativeButton: SMALL shrinks the button text to 14sp, and any other value
	 * counts as normal.
	 */
	public static final int NORMAL = 1;
	public static final int SMALL = 0;

	private AlertDialog dialog;
	protected Activity activity;
	private View dialogView;
	/**
	 * Number of buttons counted as shown, raised by the setters and lowered by the hide methods;
	 * setDivider maps it to divider visibility.
	 */
	private int countButtons = 0;
	private View dividerVerOne;
	protected FrameLayout mContentHolder;
	private View dividerVerTwo;
	protected ImageView mIcon;
	protected TextView mTitle;
	protected TextView mMessage;
	protected Button mButtonOne;
	protected Button mButtonTwo;
	protected EditText mInput;
	protected ProgressBar mProgress;

	/**
	 * builder mit activity; ab API 11 mit Holo-Dark-Theme
	 */
	public static KwDialog builder(Activity activity) {
		// The themed super constructor is marked for API 11, so older devices get the plain
		// constructor.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			return new KwDialog(activity);
		} else {
			return new KwDialog(activity, AlertDialog.THEME_HOLO_DARK);
		}
	}

	public KwDialog(Activity activity) {
		super(activity);
		init(activity);
	}

	@TargetApi(11)
	public KwDialog(Activity activity, int theme) {
		super(activity, theme);
		init(activity);
	}

	/**
	 * @return AlertDialog
	 */
	public AlertDialog dialog() {
		// Later setter calls still change the dialog, because they edit the same inflated views
		// that the dialog displays.
		if (dialog == null) {
			dialog = super.create();
		}
		return dialog;
	}

	/**
	 * fügt eine eigene view hinzu
	 */
	public void addCustomView(View view) {
		// removeAllViews also drops the default content, so mInput and mProgress still point to
		// views that are no longer on screen.
		if (mMessage != null) {
			mMessage.setVisibility(View.GONE);
		}
		mContentHolder.removeAllViews();
		mContentHolder.addView(view);
	}

	/**
	 * Icon zum dialog hinzufügen
	 */
	public Builder setIcon(Drawable icon) {
		// Only the layout's own icon view shows the drawable; the builder's icon stays unset.
		if (mIcon != null) {
			mIcon.setVisibility(View.VISIBLE);
			mIcon.setImageDrawable(icon);
		}
		return this;
	}

	public Builder setIcon(int iconId) {
		return setIcon(activity.getResources().getDrawable(iconId));
	}

	public Builder setMessage(CharSequence message) {
		if (mMessage != null) {
			mMessage.setVisibility(View.VISIBLE);
			mMessage.setText(message);
		}
		return this;
	}

	/**
	 * setzt negativen button mit default text "Cancel"
	 */
	public Builder setNegativeButton(final View.OnClickListener listener) {
		// The negative default is the literal "Cancel", while the positive default comes from
		// android.R.string.ok.
		return setNegativeButton("Cancel", listener);
	}

	/**
	 * setzt negativen button
	 */
	public Builder setNegativeButton(CharSequence text, final View.OnClickListener listener) {
		return setNegativeButton(text, NORMAL, listener);
	}

	/**
	 * setzt negativen button
	 */
	public Builder setNegativeButton(CharSequence text, final int size, final View.OnClickListener listener) {
		if (mButtonTwo != null) {
			// Visibility is read before it is forced on, so calling this again on a shown button
			// does not count it twice.
			boolean shown = mButtonTwo.getVisibility() == View.VISIBLE;
			mButtonTwo.setVisibility(View.VISIBLE);
			mButtonTwo.setText(text);
			// With SMALL the text drops to 14sp and the count is left as it is. With NORMAL the
			// count rises only if the button was hidden, so one shown positive button plus this
			// one gives 2, and the first divider appears.
			if (size == SMALL) {
				mButtonTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			} else if (!shown) {
				countButtons++;
			}
			setDivider();
			mButtonTwo.setOnClickListener(listener);
		}
		return this;
	}

	/**
	 * setzt positiven button
	 */
	public Builder setPositiveButton(CharSequence text, final View.OnClickListener listener) {
		if (mButtonOne != null) {
			// Counts only the change from hidden to shown, so two calls in a row leave the count
			// at 1.
			if (mButtonOne.getVisibility() != View.VISIBLE) {
				countButtons++;
			}
			mButtonOne.setVisibility(View.VISIBLE);
			mButtonOne.setText(text);
			mButtonOne.setOnClickListener(listener);
			setDivider();
		}
		return this;
	}

	/**
	 * setzt positiven button mit default text "OK"
	 */
	public Builder setPositiveButton(final View.OnClickListener listener) {
		return setPositiveButton(activity.getString(android.R.string.ok), listener);
	}

	@Override
	public Builder setTitle(CharSequence title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
		return this;
	}

	@Override
	public Builder setTitle(int titleId) {
		return setTitle(activity.getResources().getString(titleId));
	}

	/**
	 * zeigt den progress an und versteckt den positiven button
	 * 
	 * @throws NullPointerException
	 */
	public ProgressBar showProgress() throws NullPointerException {
		// Fails if the content layout has no view with the id dialog_progress.
		if (mProgress == null) {
			throw new NullPointerException("Couldn't find a ProgressBar");
		}
		mProgress.setVisibility(View.VISIBLE);
		// Lowers countButtons and refreshes the dividers, so the progress bar takes the positive
		// button's place.
		hidePositiveButton();
		return mProgress;
	}

	/**
	 * zeigt ein eingabe feld mit hint an
	 * 
	 * @throws NullPointerException
	 */
	public EditText useTextInput(String hint) throws NullPointerException {
		if (mInput == null) {
			throw new NullPointerException("Couldn't find an EditText!");
		}
		mInput.setVisibility(View.VISIBLE);
		mInput.setHint(hint);
		// Makes the keyboard show a "Done" action for this field.
		mInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mInput.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
		mInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Closes the soft keyboard once the field loses focus.
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		return mInput;
	}

	private void hideNegativeButton() {
		if (mButtonTwo != null) {
			mButtonTwo.setVisibility(View.GONE);
			countButtons--;
			setDivider();
		}
	}

	private void hidePositiveButton() {
		if (mButtonOne != null) {
			mButtonOne.setVisibility(View.GONE);
			countButtons--;
			setDivider();
		}
	}

	private void init(Activity activity) {
		this.activity = activity;
		createView();
		setView(dialogView);
	}

	/**
	 * Mapping: a count of 0 or 1 hides both dividers, 2 shows only the first, and 3 shows both;
	 * any other value leaves them as they are.
	 */
	private void setDivider() {
		if (countButtons < TWO_BUTTONS) {
			dividerVerOne.setVisibility(View.GONE);
			dividerVerTwo.setVisibility(View.GONE);
		} else if (countButtons == TWO_BUTTONS) {
			dividerVerOne.setVisibility(View.VISIBLE);
			dividerVerTwo.setVisibility(View.GONE);
		} else if (countButtons == MAX_BUTTONS) {
			dividerVerOne.setVisibility(View.VISIBLE);
			dividerVerTwo.setVisibility(View.VISIBLE);
		}
	}

	protected void createView() {
		// Inflated only once; if dialogView is already set, only the child lookups run again.
		if (this.dialogView == null) {
			this.dialogView = View.inflate(activity, R.layout.kw_dialog, null);
		}
		mIcon = (ImageView) dialogView.findViewById(R.id.icon);
		// Title, buttons and the content holder are found by framework ids, so the kw_dialog
		// layout must declare those ids.
		mTitle = (TextView) dialogView.findViewById(android.R.id.title);
		mMessage = (TextView) dialogView.findViewById(R.id.message);
		mButtonOne = (Button) dialogView.findViewById(android.R.id.button1);
		dividerVerOne = dialogView.findViewById(R.id.divider_ver_one);
		mButtonTwo = (Button) dialogView.findViewById(android.R.id.button2);
		dividerVerTwo = dialogView.findViewById(R.id.divider_ver_two);
		mContentHolder = (FrameLayout) dialogView.findViewById(android.R.id.custom);
		setContentView();
	}

	protected void setContentView() {
		View content = View.inflate(activity, R.layout.kw_dialog_content, null);
		// The input and progress fields stay null when the content does not inflate, and then
		// useTextInput and showProgress throw.
		if (content != null) {
			mContentHolder.addView(content);
			mInput = (EditText) content.findViewById(R.id.dialog_input);
			mProgress = (ProgressBar) content.findViewById(R.id.dialog_progress);
		}
	}

	protected void setDividerColor(int colorId) {
		if (dialogView != null) {
			// colorId is a resource id and is turned into a color value here.
			int color = activity.getResources().getColor(colorId);
			dialogView.findViewById(R.id.titleDivider).setBackgroundColor(color);
		}
	}
}

/*
 * Builder.show copies the settings into a new ActionSheet's fields and adds it with no container;
 * onCreateView then builds the overlay with createView and attaches it to android.R.id.content
 * itself. The overlay is taken down either by dismiss, which also removes the fragment and calls
 * the listener, or by onDestroyView when the fragment goes away another way. removeSheetView can
 * run twice, since the second call finds sheetView null.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A menu that slides over the bottom of the screen: the other buttons in the order given (index
 * from 0), then a cancel button. It is drawn over the activity's content view while this fragment
 * is added. A click on another button reports its index and dismisses the sheet; cancel (and a
 * touch outside the sheet, when allowed) dismisses it as cancelled.
 */
public class ActionSheet extends Fragment {

	private static final String TAG = "actionSheet";
	private static final int DIM_COLOR = 0x80000000;
	private static final int SHEET_COLOR = 0xFFEEEEEE;
	private static final int BUTTON_COLOR = Color.WHITE;
	private static final int BUTTON_TEXT_COLOR = 0xFF333333;
	private static final int CANCEL_COLOR = 0xFF555555;
	private static final int CANCEL_TEXT_COLOR = Color.WHITE;

	private String cancelButtonTitle;
	private String[] otherButtonTitles;
	private boolean cancelableOnTouchOutside;
	private ActionSheetListener listener;

	private View sheetView;

	public static Builder createBuilder(Context context,
			FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sheetView = createView();
		ViewGroup content = (ViewGroup) getActivity().findViewById(
				android.R.id.content);
		// Added as the last child, so the overlay draws above everything else in the content view.
		content.addView(sheetView);
		// The sheet is placed over the content by hand, so the fragment itself has no view.
		return null;
	}

	@Override
	public void onDestroyView() {
		// Covers removal not made through dismiss, such as the activity being destroyed; the
		// listener is not called on this path.
		removeSheetView();
		super.onDestroyView();
	}

	/**
	 * Closes the sheet, removes this fragment and calls onDismiss.
	 */
	public void dismiss(boolean isCancel) {
		// The sheet is removed at once instead of waiting for the remove transaction; the later
		// onDestroyView then finds sheetView null and does nothing.
		removeSheetView();
		getFragmentManager().beginTransaction().remove(this).commit();
		listener.onDismiss(this, isCancel);
	}

	private void removeSheetView() {
		if (sheetView != null && sheetView.getParent() != null) {
			((ViewGroup) sheetView.getParent()).removeView(sheetView);
		}
		sheetView = null;
	}

	private View createView() {
		Context context = getActivity();

		FrameLayout overlay = new FrameLayout(context);
		overlay.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.setBackgroundColor(DIM_COLOR);
		// The dim overlay fills the screen and receives every click that the clickable sheet does
		// not catch.
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelableOnTouchOutside) {
					dismiss(true);
				}
			}
		});

		LinearLayout sheet = new LinearLayout(context);
		sheet.setOrientation(LinearLayout.VERTICAL);
		sheet.setBackgroundColor(SHEET_COLOR);
		int padding = dp(10);
		sheet.setPadding(padding, padding, padding, padding);
		// Touches on the sheet itself are not touches outside it.
		sheet.setClickable(true);
		// Gravity.BOTTOM keeps the sheet at the foot of the full-screen overlay whatever its
		// height.
		FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		overlay.addView(sheet, sheetParams);

		// setOtherButtonTitles must have been called before show; each title becomes a button
		// whose array position is the index reported.
		for (int i = 0; i < otherButtonTitles.length; i++) {
			final int index = i;
			Button button = createButton(context, otherButtonTitles[i],
					BUTTON_COLOR, BUTTON_TEXT_COLOR, i == 0 ? 0 : dp(1));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is reported before dismiss, so the listener sees
					// onOtherButtonClick and then onDismiss with isCancel false.
					listener.onOtherButtonClick(ActionSheet.this, index);
					dismiss(false);
				}
			});
			sheet.addView(button);
		}

		// The cancel button always comes last, with a 10dp gap separating it from the other
		// buttons.
		Button cancel = createButton(context, cancelButtonTitle, CANCEL_COLOR,
				CANCEL_TEXT_COLOR, dp(10));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(true);
			}
		});
		sheet.addView(cancel);

		return overlay;
	}

	private Button createButton(Context context, String title, int color,
			int textColor, int marginTop) {
		Button button = new Button(context);
		button.setText(title);
		button.setBackgroundColor(color);
		button.setTextColor(textColor);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = marginTop;
		button.setLayoutParams(params);
		return button;
	}

	private int dp(int value) {
		// Converts dp to pixels, rounding to the nearest: at density 1.5, dp(10) gives 10 * 1.5 +
		// 0.5 = 15.5, cast down to 15.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public static class Builder {
		private FragmentManager fragmentManager;
		private String cancelButtonTitle;
		private String[] otherButtonTitles;
		private boolean cancelableOnTouchOutside;
		private ActionSheetListener listener;

		public Builder(Context context, FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			cancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			otherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Adds a new sheet with these settings to the fragment manager and returns it.
		 */
		public ActionSheet show() {
			ActionSheet actionSheet = new ActionSheet();
			actionSheet.cancelButtonTitle = cancelButtonTitle;
			actionSheet.otherButtonTitles = otherButtonTitles;
			actionSheet.cancelableOnTouchOutside = cancelableOnTouchOutside;
			actionSheet.listener = listener;
			// The fragment is added by tag with no container, so what shows is only the overlay
			// attached in onCreateView; commit is asynchronous, so the sheet appears once the
			// transaction runs.
			fragmentManager.beginTransaction().add(actionSheet, TAG).commit();
			return actionSheet;
		}
	}

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}
}

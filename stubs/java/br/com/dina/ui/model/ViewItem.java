/* Stand-in for UITableView's ViewItem: a row that shows a given view. */
package br.com.dina.ui.model;

import android.view.View;

public class ViewItem {

	private final View view;
	private boolean clickable;

	public ViewItem(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public boolean isClickable() {
		return clickable;
	}
}

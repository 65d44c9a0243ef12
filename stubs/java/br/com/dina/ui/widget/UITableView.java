/* Stand-in for UITableView (br.com.dina): a vertical LinearLayout whose rows are built from
 * BasicItems and ViewItems on commit(); clicking a clickable row reports its index. */
package br.com.dina.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.model.ViewItem;

import java.util.ArrayList;
import java.util.List;

public class UITableView extends LinearLayout {

	public interface ClickListener {
		void onClick(int index);
	}

	private final List<Object> items = new ArrayList<Object>();
	private ClickListener clickListener;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addBasicItem(BasicItem item) {
		items.add(item);
	}

	public void addViewItem(ViewItem item) {
		items.add(item);
	}

	public void setClickListener(ClickListener listener) {
		this.clickListener = listener;
	}

	public void commit() {
		removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			View row;
			boolean clickable;
			if (item instanceof BasicItem) {
				row = basicRow((BasicItem) item);
				clickable = true;
			} else {
				row = ((ViewItem) item).getView();
				clickable = ((ViewItem) item).isClickable();
			}
			if (clickable) {
				final int index = i;
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (clickListener != null) {
							clickListener.onClick(index);
						}
					}
				});
			}
			addView(row);
		}
	}

	public void clear() {
		items.clear();
		removeAllViews();
	}

	/**
	 * Each row is just two plain TextViews, unlike UITableView, which inflates its own styled row
	 * layouts.
	 */
	private View basicRow(BasicItem item) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(VERTICAL);
		TextView title = new TextView(getContext());
		title.setText(item.getTitle());
		row.addView(title);
		TextView subtitle = new TextView(getContext());
		subtitle.setText(item.getSubtitle());
		row.addView(subtitle);
		return row;
	}
}

package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮视图: a vertical picker that shows a few items of its adapter around the current one. The
 * current item sits in the middle on a highlight band. Dragging up or down moves the selection by
 * one item for every item height dragged; each change is reported to the changing listeners.
 */
public class WheelView extends View {

	private static final int TEXT_SIZE_SP = 18;
	private static final int TEXT_COLOR = 0xFF888888;
	private static final int SELECTED_TEXT_COLOR = 0xFF222222;
	private static final int BAND_COLOR = 0xFFE4E4E4;
	private static final int BAND_LINE_COLOR = 0xFFB0B0B0;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	/**
	 * Listeners are called in the order they were added.
	 */
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private Paint textPaint;
	private Paint selectedPaint;
	private Paint bandPaint;
	private Paint linePaint;
	// Height of one item as measured from the text size.
	private int wantedItemHeight;
	// Height of one item on screen: the view's height shared by the visible items.
	private int itemHeight;

	// Touch state: the last y seen and how far the content is dragged past the current item.
	private float lastTouchY;
	private float dragOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				TEXT_SIZE_SP, context.getResources().getDisplayMetrics());
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);
		selectedPaint = new Paint(textPaint);
		selectedPaint.setColor(SELECTED_TEXT_COLOR);
		selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
		bandPaint = new Paint();
		bandPaint.setColor(BAND_COLOR);
		linePaint = new Paint();
		linePaint.setColor(BAND_LINE_COLOR);
		// Each item is twice the text height. For example, 18 sp at scaled density 2 is 36 px text
		// and 72 px items, so 5 visible items want 360 px.
		wantedItemHeight = (int) (textSize * 2);
		itemHeight = wantedItemHeight;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h > 0) {
			// Integer division drops the rest. For example, 362 / 5 gives 72 px items and leaves 2
			// px unused.
			itemHeight = h / visibleItems;
		}
	}

	public void setVisibleItems(int count) {
		if (getHeight() > 0) {
			// count must be above 0, or this divides by zero once the view has a height.
			itemHeight = getHeight() / count;
		}
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		invalidate();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/**
	 * Selects index and, when it differs from the current item, tells the changing listeners.
	 */
	public void setCurrentItem(int index) {
		// Setting the same index calls no listeners. The index is not checked against the adapter.
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// An exact height is used as given. The wanted height applies only for wrap_content,
		// capped by any limit.
		int height = resolveSize(wantedItemHeight * visibleItems, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float top = centerY - itemHeight / 2f;
		float bottom = centerY + itemHeight / 2f;
		canvas.drawRect(0, top, getWidth(), bottom, bandPaint);
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);

		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Moves the baseline so the text is centred on the row. For example, ascent -30 and
		// descent 8 give a shift of 11.
		float baselineShift = -(fm.ascent + fm.descent) / 2f;
		float centerX = getWidth() / 2f;
		// One extra item on each side so items sliding in while dragging are drawn too.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				// Keeps negative indexes in range. For example, -1 with 10 items becomes 9.
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + i * itemHeight + dragOffset + baselineShift;
			canvas.drawText(adapter.getItem(index), centerX, y,
					i == 0 ? selectedPaint : textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			dragOffset = 0;
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			// Dragging down brings the items above into the middle, so the index goes down.
			while (dragOffset >= itemHeight && canMove(-1)) {
				dragOffset -= itemHeight;
				setCurrentItem(nextIndex(-1));
			}
			while (dragOffset <= -itemHeight && canMove(1)) {
				dragOffset += itemHeight;
				setCurrentItem(nextIndex(1));
			}
			// At either end of a non-cyclic wheel the content does not move further.
			if ((dragOffset > 0 && !canMove(-1)) || (dragOffset < 0 && !canMove(1))) {
				dragOffset = 0;
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A drag of less than a full item snaps back to the current item.
			dragOffset = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private boolean canMove(int step) {
		// With no items nothing moves. This also keeps nextIndex from dividing by zero.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return false;
		}
		if (cyclic) {
			return true;
		}
		int index = currentItem + step;
		return index >= 0 && index < adapter.getItemsCount();
	}

	private int nextIndex(int step) {
		int count = adapter.getItemsCount();
		// On a non-cyclic wheel canMove has already kept currentItem + step in range, so the
		// modulo changes nothing there.
		return ((currentItem + step) % count + count) % count;
	}
}

/* Stand-in for AChartEngine's GraphicalView: draws each series as a polyline scaled to the
 * renderer's range, with each point's value above it and its annotations as text. When x panning is
 * enabled, a horizontal drag moves the renderer's x range within the pan limits. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private float lastX;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	/**
	 * Unlike AChartEngine, which draws axes, labels, grid, legend and point markers inside
	 * margins, this stub draws none of them: series, values and annotations are mapped straight
	 * onto the whole view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer.isApplyBackgroundColor()) {
			canvas.drawColor(renderer.getBackgroundColor());
		}
		double[] range = renderer.getRange();
		float width = getWidth();
		float height = getHeight();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer r = renderer.getSeriesRendererAt(s);

			Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
			line.setStyle(Paint.Style.STROKE);
			line.setColor(r.getColor());
			line.setStrokeWidth(r.getLineWidth());
			Path path = new Path();
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = toX(series.getX(i), range, width);
				float y = toY(series.getY(i), range, height);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			canvas.drawPath(path, line);

			if (r.isDisplayChartValues()) {
				Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
				value.setColor(r.getColor());
				value.setTextSize(r.getChartValuesTextSize());
				value.setTextAlign(r.getChartValuesTextAlign());
				for (int i = 0; i < series.getItemCount(); i++) {
					double y = series.getY(i);
					String text = y == Math.rint(y) ? String.valueOf((long) y) : String.valueOf(y);
					canvas.drawText(text, toX(series.getX(i), range, width),
							toY(y, range, height) - r.getChartValuesSpacing(), value);
				}
			}

			Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
			text.setColor(r.getAnnotationsColor());
			text.setTextSize(r.getAnnotationsTextSize());
			for (int i = 0; i < series.getAnnotationCount(); i++) {
				canvas.drawText(series.getAnnotationAt(i),
						toX(series.getAnnotationX(i), range, width),
						toY(series.getAnnotationY(i), range, height), text);
			}
		}
	}

	/** A drag moves the x range by as much as the finger moved, and no further than the pan limits. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a one-finger horizontal drag is handled; AChartEngine also pans the y range and
		// pinch-zooms when those are enabled, but here y panning and zoom have no effect.
		if (!renderer.isPanXEnabled()) {
			return super.onTouchEvent(event);
		}
		double[] range = renderer.getRange();
		double[] limits = renderer.getPanLimits();
		if (event.getAction() == MotionEvent.ACTION_MOVE && getWidth() > 0) {
			double shift = (lastX - event.getX()) / getWidth() * (range[1] - range[0]);
			if (limits != null && shift > 0) {
				shift = Math.max(0, Math.min(shift, limits[1] - range[1]));
			} else if (limits != null) {
				shift = Math.min(0, Math.max(shift, limits[0] - range[0]));
			}
			renderer.setRange(new double[] { range[0] + shift, range[1] + shift, range[2], range[3] });
			invalidate();
		}
		lastX = event.getX();
		return true;
	}

	private static float toX(double x, double[] range, float width) {
		return (float) ((x - range[0]) / (range[1] - range[0]) * width);
	}

	private static float toY(double y, double[] range, float height) {
		return (float) (height - (y - range[2]) / (range[3] - range[2]) * height);
	}
}

/* Stand-in for AChartEngine's GraphicalView: draws each series as a polyline scaled to the
 * renderer's range, with its annotations as text. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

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

	private static float toX(double x, double[] range, float width) {
		return (float) ((x - range[0]) / (range[1] - range[0]) * width);
	}

	private static float toY(double y, double[] range, float height) {
		return (float) (height - (y - range[2]) / (range[3] - range[2]) * height);
	}
}

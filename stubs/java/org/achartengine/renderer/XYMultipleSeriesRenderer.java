/* Stand-in for AChartEngine's XYMultipleSeriesRenderer: chart-wide settings and the series
 * renderers. Only the background colour, the range and the horizontal panning with its limits are
 * used; the other settings are ignored. */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private boolean applyBackgroundColor;
	private int backgroundColor = Color.BLACK;
	/**
	 * Defaults to 0..1; AChartEngine fits an unset range to the data.
	 */
	private double[] range = { 0, 1, 0, 1 };
	private boolean panXEnabled;
	private double[] panLimits;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public void setApplyBackgroundColor(boolean apply) {
		this.applyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setMarginsColor(int color) {
	}

	public void setLabelsTextSize(float size) {
	}

	public void setXLabels(int xLabels) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setShowGrid(boolean show) {
	}

	public void setShowGridX(boolean show) {
	}

	public void setShowGridY(boolean show) {
	}

	public void setShowAxes(boolean show) {
	}

	/** Only x panning is done: a horizontal drag moves the x range. */
	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		this.panXEnabled = enabledX;
	}

	public boolean isPanXEnabled() {
		return panXEnabled;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
	}

	/** { xMin, xMax, yMin, yMax } that panning keeps the range within; null, the default, for none. */
	public void setPanLimits(double[] panLimits) {
		this.panLimits = panLimits;
	}

	public double[] getPanLimits() {
		return panLimits;
	}

	public void setZoomLimits(double[] zoomLimits) {
	}

	/**
	 * Keeps the caller's array; AChartEngine copies the values.
	 */
	public void setRange(double[] range) {
		this.range = range;
	}

	public double[] getRange() {
		return range;
	}
}

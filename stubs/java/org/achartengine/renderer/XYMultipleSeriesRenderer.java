/* Stand-in for AChartEngine's XYMultipleSeriesRenderer: chart-wide settings and the series
 * renderers. Only the background colour and the range are used when drawing; the other settings
 * are just stored. */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private boolean applyBackgroundColor;
	private int backgroundColor = Color.BLACK;
	private int marginsColor;
	private float labelsTextSize;
	private int xLabels;
	private boolean showLegend;
	private boolean showGrid;
	private boolean showGridX;
	private boolean showGridY;
	private boolean showAxes;
	private boolean panXEnabled;
	private boolean panYEnabled;
	private boolean zoomXEnabled;
	private boolean zoomYEnabled;
	private double[] panLimits;
	private double[] zoomLimits;
	private double[] range = { 0, 1, 0, 1 };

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
		this.marginsColor = color;
	}

	public void setLabelsTextSize(float size) {
		this.labelsTextSize = size;
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public void setShowLegend(boolean show) {
		this.showLegend = show;
	}

	public void setShowGrid(boolean show) {
		this.showGrid = show;
	}

	public void setShowGridX(boolean show) {
		this.showGridX = show;
	}

	public void setShowGridY(boolean show) {
		this.showGridY = show;
	}

	public void setShowAxes(boolean show) {
		this.showAxes = show;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		this.panXEnabled = enabledX;
		this.panYEnabled = enabledY;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
		this.zoomXEnabled = enabledX;
		this.zoomYEnabled = enabledY;
	}

	public void setPanLimits(double[] panLimits) {
		this.panLimits = panLimits;
	}

	public void setZoomLimits(double[] zoomLimits) {
		this.zoomLimits = zoomLimits;
	}

	public void setRange(double[] range) {
		this.range = range;
	}

	public double[] getRange() {
		return range;
	}
}

/* Stand-in for AChartEngine's XYSeriesRenderer: how one series is drawn. Only the colour, line
 * width, chart values (text size, spacing above the point, alignment) and annotation style are
 * used when drawing; the other settings are ignored. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

	private int color = Color.BLUE;
	private float lineWidth = 1;
	private boolean displayChartValues;
	private float chartValuesTextSize = 10;
	private float chartValuesSpacing;
	private Paint.Align chartValuesTextAlign = Paint.Align.CENTER;
	private float annotationsTextSize = 10;
	private int annotationsColor = Color.GRAY;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	/**
	 * Ignored, so no point markers are drawn, whereas AChartEngine draws the style's marker at
	 * each point.
	 */
	public void setPointStyle(PointStyle pointStyle) {
	}

	public void setDisplayChartValues(boolean display) {
		this.displayChartValues = display;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	/** Not used: every value is drawn, as the app's points lie further apart than this. */
	public void setDisplayChartValuesDistance(int distance) {
	}

	public void setChartValuesTextSize(float size) {
		this.chartValuesTextSize = size;
	}

	public float getChartValuesTextSize() {
		return chartValuesTextSize;
	}

	/** The gap in pixels between a point and its value above it. */
	public void setChartValuesSpacing(float spacing) {
		this.chartValuesSpacing = spacing;
	}

	public float getChartValuesSpacing() {
		return chartValuesSpacing;
	}

	public void setChartValuesTextAlign(Paint.Align align) {
		this.chartValuesTextAlign = align;
	}

	public Paint.Align getChartValuesTextAlign() {
		return chartValuesTextAlign;
	}

	public void setAnnotationsTextSize(float size) {
		this.annotationsTextSize = size;
	}

	public float getAnnotationsTextSize() {
		return annotationsTextSize;
	}

	public void setAnnotationsColor(int color) {
		this.annotationsColor = color;
	}

	public int getAnnotationsColor() {
		return annotationsColor;
	}
}

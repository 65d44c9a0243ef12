/* Stand-in for AChartEngine's XYSeriesRenderer: how one series is drawn. Only the colour, line
 * width and annotation style are used when drawing; the other settings are just stored. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

	private int color = Color.BLUE;
	private float lineWidth = 1;
	private PointStyle pointStyle;
	private boolean displayChartValues;
	private int displayChartValuesDistance;
	private float chartValuesTextSize;
	private float chartValuesSpacing;
	private Paint.Align chartValuesTextAlign;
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

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public void setDisplayChartValues(boolean display) {
		this.displayChartValues = display;
	}

	public void setDisplayChartValuesDistance(int distance) {
		this.displayChartValuesDistance = distance;
	}

	public void setChartValuesTextSize(float size) {
		this.chartValuesTextSize = size;
	}

	public void setChartValuesSpacing(float spacing) {
		this.chartValuesSpacing = spacing;
	}

	public void setChartValuesTextAlign(Paint.Align align) {
		this.chartValuesTextAlign = align;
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

/* Stand-in for AChartEngine's XYSeriesRenderer: how one series is drawn. Only the colour, line
 * width and annotation style are used when drawing; the other settings are ignored. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

	private int color = Color.BLUE;
	private float lineWidth = 1;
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
	}

	public void setDisplayChartValues(boolean display) {
	}

	public void setDisplayChartValuesDistance(int distance) {
	}

	public void setChartValuesTextSize(float size) {
	}

	public void setChartValuesSpacing(float spacing) {
	}

	public void setChartValuesTextAlign(Paint.Align align) {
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

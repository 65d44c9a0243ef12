/* Stand-in for AChartEngine's PointStyle: only POINT is used. */
package org.achartengine.chart;

public enum PointStyle {
	POINT
}

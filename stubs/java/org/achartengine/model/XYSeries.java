/* Stand-in for AChartEngine's XYSeries: a list of (x, y) points plus text annotations. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private final List<double[]> points = new ArrayList<double[]>();
	private final List<String> annotations = new ArrayList<String>();
	private final List<double[]> annotationPoints = new ArrayList<double[]>();

	/** The title and the scale (the y axis) are not used: the chart has one series on one axis. */
	public XYSeries(String title, int scaleNumber) {
	}

	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}

	public void addAnnotation(String annotation, double x, double y) {
		annotations.add(annotation);
		annotationPoints.add(new double[] { x, y });
	}

	public int getAnnotationCount() {
		return annotations.size();
	}

	public String getAnnotationAt(int index) {
		return annotations.get(index);
	}

	public double getAnnotationX(int index) {
		return annotationPoints.get(index)[0];
	}

	public double getAnnotationY(int index) {
		return annotationPoints.get(index)[1];
	}
}

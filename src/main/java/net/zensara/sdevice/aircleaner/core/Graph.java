/*
 * Builds a scrollable AChartEngine line chart view holding one series from parallel x and y
 * arrays, with a text annotation per point. doDraw creates a one-series renderer, applies the
 * axis, grid and pan settings, then builds a matching one-series dataset, and hands both to
 * ChartFactory. Renderer and dataset are paired by index, so each must hold exactly one series at
 * position 0.
 */
package net.zensara.sdevice.aircleaner.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * AirCleaner line chart view
 *
 */
public class Graph {

  /**
   * x, values and flag are read at the same index, so values and flag need at least x.length
   * entries. flagsize is the top of the y range and the base height for labels, and flagmove
   * lowers them; with flagsize 10 and flagmove 2 every label sits at y=8.
   */
  public static GraphicalView doDraw(Context context, double[] x, double[] values, String[] flag,int flagsize,double flagmove,int color){

        //折线图类型
        PointStyle style=PointStyle.POINT;
        //设置renderer折线图效果
        XYMultipleSeriesRenderer renderer=buildRenderer(color,style);
        //设置renderer样式
        setChartSettings(renderer,x.length,flagsize);
        //生成图表
        GraphicalView chartView= ChartFactory.getLineChartView(context,buildDataset("",x,values,flag,flagsize,flagmove),renderer);

        return chartView;

  }

    private static XYMultipleSeriesRenderer buildRenderer (int color,PointStyle style){

        XYMultipleSeriesRenderer renderer=new XYMultipleSeriesRenderer();

        setRenderer(renderer,color,style);

        return renderer;

    }

    private static void setRenderer (XYMultipleSeriesRenderer renderer,int color,PointStyle style){

        XYSeriesRenderer r=new XYSeriesRenderer();

        r.setColor(color);		     // 图表颜色

        r.setLineWidth(8);		        // 轨迹宽度

        r.setPointStyle(style);	    // 转折点样式

        r.setDisplayChartValues(true);   //是否显示点数据值

        r.setDisplayChartValuesDistance(30); //值标签和转折点的间距

        r.setChartValuesTextSize(36);   //点数据值标签字体大小

        r.setChartValuesSpacing(50);	//点数据值和对应的点的间隔

        r.setChartValuesTextAlign(Paint.Align.CENTER);//数据点数值居中

        r.setAnnotationsTextSize(36);  //交点提示文字大小

        r.setAnnotationsColor(Color.GRAY);//设置交点提示文字颜色

        renderer.addSeriesRenderer(r);
    }

    /**
     * Shows x from 1 to 7 and lets the user pan horizontally only. For example, with xlength 24
     * the view can be dragged up to x=24.5, so the last point is not cut off at the edge.
     */
    private static void setChartSettings(XYMultipleSeriesRenderer renderer,int xlength,int flagsize){

        renderer.setApplyBackgroundColor(true);

        renderer.setBackgroundColor(Color.argb(0, 220, 228, 234));

        //图表边距颜色
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));

        //坐标系Label文字字号
        renderer.setLabelsTextSize(1);

        //设置有几个坐标Label点
        renderer.setXLabels(7);

        //是否显示图例
        renderer.setShowLegend(false);

        //是否显示表格
        renderer.setShowGrid(true);

        //是否显示X轴网格线
        renderer.setShowGridX(false);

        //是否显示Y轴网格线
        renderer.setShowGridY(true);

        //是否显示坐标轴
        renderer.setShowAxes(false);

        //关闭y轴平移，图表横向滑动
        renderer.setPanEnabled(true, false);

        //关闭x,y轴缩放
        renderer.setZoomEnabled(false, false);

        //设定x轴滑动范围
        renderer.setPanLimits(new double[]{1, xlength+0.5, 0, 0});

        //设定x轴缩放范围
        renderer.setZoomLimits(new double[]{0, 0, 0, 0});

        // 设置背景图表视图区颜色

        renderer.setBackgroundColor(Color.WHITE);

        //坐标系范围
        renderer.setRange(new double[] { 1, 7, 1, flagsize });

    }

    //生成XYMultipleSeiresDataset
    private static XYMultipleSeriesDataset buildDataset(String title,double[] xV,double[] yV,String[] flag,int flagsize,double flagmove){

        XYMultipleSeriesDataset dataset=new XYMultipleSeriesDataset();

        addXYSeries(dataset, "", xV, yV, 0, flag,flagsize,flagmove);
        return dataset;

    }

    //为xyseries类生成点数据
    private static void addXYSeries(XYMultipleSeriesDataset dataset,String title,double[] xV,double[] yV,int scale, String[] flag,int flagsize,double flagmove){

        // Scale 0 puts the series on the renderer's first (and only) y axis.
        XYSeries series=new XYSeries(title,scale);

        int seriesLength=xV.length;

        for (int k=0;k<seriesLength;k++ ){

            series.add(xV[k],yV[k]);

            // Labels use the fixed height flagsize - flagmove rather than yV[k], so they line up
            // in one row whatever the point values are. The 0.1 shift moves each label slightly
            // right of its point.
            series.addAnnotation(flag[k], xV[k] + 0.1, flagsize - flagmove);

        }
        dataset.addSeries(series);
    }
}

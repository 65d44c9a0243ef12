/*
 * Fetches device statistics from the CaldeRio stat endpoint and draws two charts. The PM2.5
 * per-day chart loads first, and its success handler starts the power-time per-week request, so
 * the requests run in a chain. The week and month buttons reload only the runtime chart. One
 * loading dialog field is shared: on success only the runtime request dismisses it, so it stays up
 * through the chained PM load, while failures and empty or unparsable replies dismiss it at once.
 * devicd_ID comes from the fragment arguments and userToken from preferences.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.Graph;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Dialog;
import net.zensara.ugenframework.JsonHelper;
import net.zensara.ugenframework.Storage;

import org.achartengine.GraphicalView;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据分析页面
 */
public class Fragment_device_graph extends BaseFragment {
	private static String TAG = "=====Fragment_device_index.class====";

	private LinearLayout pm;
	private LinearLayout runtime;
	private Context context; 
	private String devicd_ID; 
	private String userToken; 
	private Button week_graph_btn, month_graph_btn;
	private ProgressDialog loading;
	
	public Fragment_device_graph () {
	}

	/**
	 * onCreate reads the ID back from these arguments; the no-argument constructor sets none, so
	 * fragments built with it have no arguments.
	 */
	public Fragment_device_graph (String devicdID) {
		Bundle args = new Bundle();
		args.putString("devicd_ID", devicdID);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		devicd_ID = getArguments().getString("devicd_ID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, R.layout.device_graph,
				container, false);
		
		context=getActivity();
		setTitle("数据分析");
		// toString is called straight on the result, so a token must already be stored.
		userToken = Storage.get4prefs(context, "userToken", String.class).toString();
		
		pm=(LinearLayout) view.findViewById(R.id.pm_graph);
		runtime=(LinearLayout) view.findViewById(R.id.runtime_graph);
		week_graph_btn=(Button)view.findViewById(R.id.week_graph_btn);
		month_graph_btn=(Button)view.findViewById(R.id.month_graph_btn);
		
		// Week starts disabled because the first runtime chart loaded is the weekly one.
		week_graph_btn.setEnabled(false);
		
		// This dialog covers both the PM request and the runtime request chained after it.
		loading = Dialog.showLoadingDialog(context);
		
		getDate("pm2.5", "day");
		
		return view;
	}

	private void getDate(String point, String interval ) {
		
		Log.i(TAG, "devicd_ID===" + devicd_ID);
		Log.i(TAG, "point===" + point);
		Log.i(TAG, "interval===" + interval);
		
		// The request body is a JSON object with device_id, point and interval, sent as UTF-8.
		final String queryURL = "https://api.calderio.io/v1/datapoints/stat.json";
				
		//构造post数据格式
		final JSONObject postParam = new JSONObject();
		try {
			postParam.put("device_id", devicd_ID);
			postParam.put("point", point);
			postParam.put("interval", interval);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		//xUtils get data
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);

		final RequestParams params = new RequestParams();
		
		//add header 
		params.addHeader("Content-Type", "application/json");
		// Sent as "token " followed by the stored user token.
		params.addHeader("Authorization", "token "+ userToken);
		params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
		
		// A fresh signature from ToolUtils is added to each request.
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());
				
		//add post data to param
		try {
			params.setBodyEntity(new StringEntity(postParam.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		
		//显示pm 图和 运动时间图
		
		int pointFlag = (point.equals("pm2.5") ? 0 : 1);
		// pointFlag is 0 for "pm2.5" and 1 for any other point; dateFomateFlag is 0 for "day", 1
		// for "week" and 2 otherwise, e.g. "month". The callback reads both.
		int dateFomateFlag = (interval.equals("day") ? 0 : 
			(interval.equals("week") ? 1 : 2) );
			
		
		
		http.send(HttpRequest.HttpMethod.POST,queryURL, params,
		        new RequestCallBack<String>() {

		    @Override
		    public void onStart() {
		    }

		    @Override
		    public void onSuccess(ResponseInfo<String> responseInfo) {
		    	// A PM success leaves the dialog showing because the runtime request follows.
		    	if (pointFlag == 1) {
		    		loading.dismiss();
		    	}
		    	
		        Log.i(TAG, responseInfo.result);
		        
		      
		        // Only the exact body "[]" counts as empty; anything else is parsed as a JSON
		        // object keyed by label.
		        if (!responseInfo.result.equals("[]")) {
		        	try {
		        		JSONObject jsonObject = new JSONObject(responseInfo.result);
		        		
		        		Map<String, Object> unSortData = JsonHelper.getMap(jsonObject);
		        		
		        		// The TreeMap puts points in string order of their keys, e.g. "09" before
		        		// "10".
		        		TreeMap<String, Object> data = new TreeMap<String, Object>(
		        				unSortData);

		        				// The object's key count sizes every array, matching the number of
		        				// entries looped over.
		        				int count = jsonObject.length();

		        				double[] x = getX(count);
		        				String[] labels = new String[count];
		        				double[] values = new double[count];
		        				String key_suffix = "";

		        				int index = 0;
		        				
		        				//日期格式化标记符
		        				if (dateFomateFlag == 0) {
		        					// Daily keys become hour labels, e.g. key "14" gives "14:00".
		        					key_suffix = ":00";
		        				}
		        				for (Map.Entry<String, Object> d : data.entrySet()) {
		        					
		        					Log.i(TAG, "====val===" + d.getKey()+":"+d.getValue());
		        					
		        					String key = d.getKey();
		        					// Each entry must be a map with a string "val"; weekly entries
		        					// also need an "at" timestamp.
		        					String value = (String) ((Map) d.getValue())
		        							.get("val");
		        					
		        					//根据不同情况修改label标签，某些周的标签
		        					if (dateFomateFlag == 1) {
		        						String dateStr = (String) ((Map) d.getValue()).get("at");
		        						labels[index] = formatDate_week(dateStr);
		        					}else {
		        						labels[index] = key + key_suffix;
		        					}
		        					
		        					// The value is truncated toward zero, e.g. "35.7" plots as
		        					// 35.0.
		        					values[index] = (int)Double.parseDouble(value);
		        					index++;
		        				}

		        				//画出第一张图, 如果画出pm，就画runtime，画完自己做退出，做完之后画runtime
		        				if (pointFlag == 0) {
		        					// Drawing PM starts the weekly runtime request, which ends the
		        					// chain because its pointFlag is 1.
		        					drawChart_pm(x, values,labels);
		        					getDate("powertime", "week");
		        				}else {
		        					drawChart_time(x, values,labels);
		        				}

		        			} catch (JSONException e) {
		        				Log.e(TAG, "parse json error!");
		        				loading.dismiss();
		        				Dialog.showAlert("操作失败，请重试！", context);
		        			}

		       }else {
		    	   loading.dismiss();
		    	   // The message names whichever data set came back empty.
		    	   String msgEmpty = "现在没有pm2.5数据，请稍后再试";
					if (pointFlag == 1) {
						msgEmpty = "现在没有设备运行时间数据，请稍后再试";
					}
		    	   Dialog.showAlert(msgEmpty, context);
		       }

		    }

		    @Override
		    public void onFailure(HttpException error, String msg) {
		    	loading.dismiss();
		    	//failed to post data
		    	Dialog.showAlert("操作失败，请重试！", context);
		    }
		});
		
	}
		
	
	/**
	 * X positions are 1-based, e.g. length 3 gives [1, 2, 3].
	 */
	private double[] getX(int length) {
		double[] x = new double[length];
		for (int i = 0; i < length; i++) {
			x[i] = i + 1;
		}
		return x;
	}
	
	/*画第一张图，pm */
	// 根据数据画图
	private void drawChart_pm(double[] x, double[] values,String[] labels) {
		// The PM chart uses y max 180 and offset 10; the runtime chart uses 15 and 0.5; both go to
		// Graph.doDraw.
		int ymaxValue = 180; // y轴最大值
		double label_offset = 10.0;
		int color = this.context.getResources().getColor(R.color.target_blue);

		GraphicalView chartView = Graph.doDraw(context, x, values,labels, ymaxValue,label_offset, color);
		
		
		// Clearing first means a reload replaces the old chart and does not stack a second one.
		if (pm != null) {
			pm.removeAllViewsInLayout();
			pm.addView(chartView);
		}

	}
	
	/*画第二张图，runtime */
	// 根据数据画图
	private void drawChart_time(double[] x, double[] values,String[] labels) {
		Log.i(TAG, "===in drawChart_time===");
		
		int ymaxValue = 15; // y轴最大值
		double label_offset = 0.5;
		int color = Color.GREEN;
		GraphicalView chartView = Graph.doDraw(context, x, values,labels, ymaxValue,label_offset, color);

		if (runtime != null) {
			runtime.removeAllViewsInLayout();
			runtime.addView(chartView);
		}

	}
	
	/*根据日期返回周*/
    private String formatDate_week(String dateStr) {
    	String weekday = "";
  	  // Expects "yyyy-MM-dd HH:mm:ss"; on a parse error the label is "".
  	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  	  try {
  		  Date date = sdf.parse(dateStr);
  		  
  		  // "EE" gives the short weekday name in the default locale, e.g. "Mon" in English.
  		  DateFormat weekdayFormat = new SimpleDateFormat("EE");
  		  weekday = weekdayFormat.format(date);
  		  
  		  
		
  	  } catch (ParseException e) {
  		e.printStackTrace();
  	  }
  	return weekday;
    }
	
    
    
    
    @OnClick(R.id.month_graph_btn)
    public void onClickMonth(View v){
    	// Each click opens a new dialog in the shared field; the runtime success or any error path
    	// dismisses it.
    	loading = Dialog.showLoadingDialog(context);
    	
    	getDate("powertime", "month");
    	
    	// The button for the interval on screen is disabled and turned white, and the other one is
    	// re-enabled.
    	week_graph_btn.setEnabled(true);
    	week_graph_btn.setBackground(getResources().getDrawable(R.drawable.filter_linear_bg));
    	
    	month_graph_btn.setEnabled(false);
    	month_graph_btn.setBackgroundColor(Color.WHITE);
    }
    
    @OnClick(R.id.week_graph_btn)
    public void onClickWeek(View v){
    	loading = Dialog.showLoadingDialog(context);
    	
    	getDate("powertime", "week");
    	
    	week_graph_btn.setEnabled(false);
    	week_graph_btn.setBackgroundColor(Color.WHITE);
    	
    	month_graph_btn.setEnabled(true);
    	month_graph_btn.setBackground(getResources().getDrawable(R.drawable.filter_linear_bg));
    }
}

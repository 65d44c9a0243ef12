/*
 * Drives the home screen: half a second after the view is built it loads the user's device list
 * over HTTP and, alongside it, locates the phone to fetch the city, PM2.5 and weather for the
 * header. The device list lives in devices, a list of maps keyed device_id, alias and state.
 * inputTableView rebuilds the table and the parallel deviceIDS array from that list, so a row
 * index picks the matching ID. Once the list arrives, an MQTT receiver is registered, the devices'
 * topics are subscribed and each device is asked whether it is online. Replies reach
 * handleMessage, which flips state and redraws the table.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.zensara.sdevice.aircleaner.DeviceActivity;
import net.zensara.sdevice.aircleaner.FindDeviceActivity;
import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.CityCode;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.sdevice.mqtt.MqttServiceDelegate;
import net.zensara.ugenframework.Dialog;
import net.zensara.ugenframework.JsonHelper;
import net.zensara.ugenframework.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentIndex extends BaseFragment implements
		MqttServiceDelegate.MessageHandler {
	private static String TAG = "=====FragmentIndex.class====";
	// =====初始变量=========
	private Context context;
	/**
	 * Initial IDs only; inputTableView replaces this array with the IDs from the fetched list, in
	 * row order, before initMqttConnect or a row click reads it.
	 */
	private String[] deviceIDS = {
			"ac8558c1-6797-42be-bd65-17e62f0234dc",
			"1111-222-333-444-55"
	};
	/**
	 * Each entry maps "device_id" and "alias" to strings and "state" to a Boolean that starts
	 * false and becomes true when a device answers on its "out" topic.
	 */
	private List<Map<String, Object>> devices = new ArrayList<>();
	/**
	 * temp1 and temp2 hold the two temperatures from the weather reply with the degree sign
	 * removed; setWeather parses them as integers.
	 */
	private String temp1;
	private String temp2;
	private String weather;
	private UITableView deviceTableView;

	// MQTT handle
	private MqttServiceDelegate.MessageReceiver msgReceiver;

	private ProgressDialog loading;
	private View view = null;

	// 获得地址
	private Handler indexHandler;
	private String city = null;
	/**
	 * Zero means no reading yet; setPM25 leaves the view untouched while it is 0.
	 */
	private int pm25 = 0;

	private Runnable indedRunnable;

	/**
	 * Creates the handler and the delayed task here, before onCreateView, because renderView posts
	 * the task on indexHandler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		indexHandler = new Handler();
		indedRunnable = new Runnable() {
			@Override
			public void run() {
				// Runs after onCreateView has set context, since renderView posts this task only
				// after that assignment.
				String userToken = Storage.get4prefs(context, "userToken", String.class).toString();// 获取用户token
				// The loading dialog is dismissed by getDevice's callbacks on success, on a JSON
				// error or on HTTP failure.
				loading = Dialog.showLoadingDialog(context);
				getDevice(userToken);
				// 获取位置
				Location location = getLocation();
				// With no cached fix, the listener registered by getLocation calls getLocal later
				// from onLocationChanged.
				if (location != null) {

					double latitude = location.getLatitude(); // 纬度
					double longitude = location.getLongitude(); // 经度

					Log.i(TAG, String.valueOf(latitude));
					Log.i(TAG, String.valueOf(longitude));

					getLocal(latitude, longitude);
				}
			}
		};

	}

	/**
	 * Prefers the network provider and falls back to GPS only when the network gives no last-known
	 * fix. Updates are requested at most once a minute and for moves of at least 10 m. The
	 * listener stays registered when no fix is cached, so the first real fix can arrive through
	 * onLocationChanged.
	 */
	private Location getLocation() {
		// 最小刷新间隔1分钟
		int minTime = 60000;
		// 最小移动距离为10米
		int minDistance = 10;
		// 通过系统服务，取得LocationManager对象
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// 优先使用网络定位
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (isNetworkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance,
					locationListener);
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		// 网络定位没有结果时再用GPS
		if (location == null) {
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (isGPSEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,
						locationListener);
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		}

		// 删除监听器 (还没有位置时, 等 onLocationChanged 拿到位置再删除)
		if (location != null) {
			// A cached fix was found, so further updates are not needed; without this the listener
			// would keep firing getLocal.
			locationManager.removeUpdates(locationListener);
		}
		return location;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates through the base class and then hides its title bar, because this screen draws
		// its own header.
		view = super.onCreateView(inflater, R.layout.fragment_index, container, false);
		hideTitlebar();

		View device_view = inflater.inflate(R.layout.device_list, null);
		// context must be set before renderView, since the delayed task and all callbacks use it.
		context = this.getActivity();
		Log.i("TestFragment", "onCreateView:" + (savedInstanceState != null));

		renderView(view,device_view);
		return view;
	}

	// 获取设备列表
	private void getDevice(String userToken) {
		// 组织数据部分
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);
		// Starts a fresh list on each call, so a repeated fetch does not append duplicates.
		devices = new ArrayList<>();

		RequestParams params = new RequestParams();

			// application header
			params.addHeader("Authorization", "token "+userToken);
			params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
			// The request is authorised by the stored user token plus an application ID and a
			// computed request signature.
			params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());

		HttpRequest.HttpMethod method = HttpRequest.HttpMethod.POST;
		String url = "https://api.calderio.io/v1/device/devices.json";
		http.send(method, url, params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// get json data
				try {
					Log.i(TAG, "in insuccess");
					// Expects a top-level JSON array of device objects, each with "id" and
					// "alias".
					JSONArray jsonArray = new JSONArray(responseInfo.result);// 请求返回数据
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, Object> device = new ArrayMap<>();

						JSONObject deviceJsonObject = jsonArray.getJSONObject(i);
						String device_id = JsonHelper.getString(deviceJsonObject, "id");
						String alias = JsonHelper.getString(deviceJsonObject, "alias");
						device.put("device_id", device_id);
						device.put("alias", alias);
						// Every device starts offline; only an MQTT reply in handleMessage sets it
						// to true.
						device.put("state", false);
						devices.add(device);
						Log.i(TAG, "=======device_id" + device_id + "=======alias" + alias);

					}
					// add view to table view
					inputTableView();

					// 在获得数据之后建立mqtt的连接
					initMqttConnect();
					// 查看设备是否在线
					for (int i = 0; i < devices.size(); i++) {
						// The order matters: the table first rebuilds deviceIDS from the new list,
						// then the MQTT topics are built from it, and only then are queries
						// published to each "<id>/in" topic.
						pushMSG(devices.get(i).get("device_id").toString(), "is online");
					}
					loading.dismiss();

				} catch (JSONException e) {
					// A malformed body still dismisses the dialog, but devices keeps whatever
					// entries were added before the error.
					e.printStackTrace();
					loading.dismiss();
				}

			}
            
			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i(TAG, "in error");
				Log.i(TAG, String.valueOf(msg));
				// On HTTP failure the list stays empty and the library's message is shown as a
				// toast.
				loading.dismiss();
				Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Registers the broadcast receiver that forwards MQTT messages to handleMessage, then starts
	 * the MQTT service with two topics per device ID.
	 */
	private void initMqttConnect() {
		msgReceiver = new MqttServiceDelegate.MessageReceiver();
		msgReceiver.registerHandler(this);// 绑定handler
		context.registerReceiver(msgReceiver, new IntentFilter("com.qonect.services.mqtt.MSGRECVD"));
		Log.i(TAG, "======initMqttConnect device_ids====" + deviceIDS.toString());
		// Two slots per device: for 2 IDs, indexes 0 and 1 hold "<id0>/out" and
		// "<id0>/out/_online", and indexes 2 and 3 hold the same pair for id1.
		String[] topics = new String[deviceIDS.length * 2];
		for (int i = 0; i < deviceIDS.length; i++) {
			String alignID = deviceIDS[i];

			topics[i * 2] = alignID + "/out";
			topics[i * 2 + 1] = alignID + "/out/_online";
		}
        // Credentials come from stored preferences and are passed straight to the MQTT service.
        String loginName= Storage.get4prefs(context,"loginName",String.class).toString();
        String loginPwd=Storage.get4prefs(context,"userpwd",String.class).toString();
		Log.i(TAG, "http://api.calderio.io" + "=====log===" + loginName + "loginName===" + loginName + "topics===" + topics);
		MqttServiceDelegate.startService(context, "http://api.calderio.io", loginName, loginPwd, loginName,
				topics);
	}

	private class CustomClickListener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {
			// Stops the MQTT service before leaving this screen for the device screen.
			MqttServiceDelegate.stopService(context);
			Intent intent = new Intent(getActivity(), DeviceActivity.class);
			// The index maps to deviceIDS because inputTableView adds rows in the same order it
			// fills that array.
			String deviceID = deviceIDS[index];
			Log.i(TAG, "deviceID===" + deviceID);
			intent.putExtra("deviceID", deviceID);
			startActivity(intent);
		}
	}

	private void renderView(View view,View device_view) {

		deviceTableView = (UITableView) view.findViewById(R.id.tableView);
		
		CustomClickListener listener = new CustomClickListener();
		deviceTableView.setClickListener(listener);
		// Commits an empty table first; rows are added only once the device list arrives.
		deviceTableView.commit();
		//Date format
		Date d = new Date();
		// Shows the month, the day and the full weekday name in the device's default locale.
		SimpleDateFormat sf = new SimpleDateFormat("MM月dd日 EEEE");
		TextView dateTimes = (TextView) view.findViewById(R.id.index_datetime);
		dateTimes.setText(sf.format(d));

		// Defers the loading work by 500 ms so it runs after the view has been returned and
		// attached.
		indexHandler.postDelayed(indedRunnable, 500);
	}

	@OnClick(R.id.device_manage_image)
	public void onClickTemp(View v) {
		Intent intent = new Intent(getActivity(), FindDeviceActivity.class);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "====in destroy===");
		// Null-checking and nulling msgReceiver lets onDestroyView and onDestroy both run this
		// block without unregistering the same receiver twice, which Android rejects with an
		// exception.
		if (msgReceiver != null) {
			msgReceiver.unregisterHandler(this);
			context.unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
		indexHandler.removeCallbacks(indedRunnable);
		// Unlike onDestroyView, this also stops the MQTT service, so it keeps running while only
		// the view is torn down.
		MqttServiceDelegate.stopService(context);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "====in destroy view===");
		indexHandler.removeCallbacks(indedRunnable);
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		if (msgReceiver != null) {
			msgReceiver.unregisterHandler(this);
			context.unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
		super.onDestroyView();
	}

	/**
	 * Called by the registered receiver for each incoming MQTT message. Only topics that split
	 * into exactly two parts, the second being "out", change state. For "abc/out" the parts are
	 * ["abc","out"] and device "abc" is marked online, while "abc/out/_online" splits into three
	 * parts and is only logged.
	 */
	@Override
	public void handleMessage(String topic, byte[] payload) {
		// Decodes the payload with the platform default charset.
		String message = new String(payload);
		String[] temp_topics = topic.split("/");
		for (int i = 0; i < temp_topics.length; i++) {
			Log.i(TAG, "in=======handleMessage=====index" + i + "topic" + temp_topics[i]);
		}
		Log.i(TAG, "in=======handleMessage=====message:" + message);
		if (temp_topics.length==2&&temp_topics[1].equals("out")) {

			Log.i(TAG, "====" + temp_topics[0] + "in online===" + message);
			String device_id = temp_topics[0];
			boolean isOnline=true;
			if (isOnline) {
				// Stops at the first device with a matching ID; the table is redrawn even when no
				// device matches.
				for (int i = 0; i < devices.size(); i++) {
					Map<String, Object> deviceItem = devices.get(i);
					if (deviceItem.get("device_id").toString().equals(device_id)) {
						deviceItem.put("state", true);
						Log.i(TAG,"=====deviceItem online");
						break;
					}
				}
				inputTableView();
			}
		}
	}

	// 地图调用
	private void getLocal(double latitude, double longitude) {
		// Reverse-geocodes the coordinates, then chains the PM2.5 lookup by city name and the
		// weather lookup by city code.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// application header
		params.addHeader("Content-Type", "application/json");
		HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
		String url = "http://api.map.baidu.com/geocoder?location=" + latitude + "," + longitude
				+ "&output=json&key=YOUR_BAIDU_MAP_KEY";
		http.send(method, url, params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// get json data
				try {

					JSONObject jsonObject = new JSONObject(responseInfo.result);
					JSONObject result = jsonObject.getJSONObject("result");
					JSONObject addressComponent = result.getJSONObject("addressComponent");
					// Reads result.addressComponent.city; a missing object raises JSONException
					// and nothing below runs.
					city = JsonHelper.getString(addressComponent, "city");
					Log.i("============test", city);
					// 去掉城市名后面的"市"
					int cityEnd = city.indexOf("市");
					// Cuts the name at the first "市", so "杭州市" becomes "杭州"; a name without it is
					// kept whole.
					if (cityEnd >= 0) {
						city = city.substring(0, cityEnd);
					}
					setAddressView();
					getPM(city);
					// Weather needs a city code from CityCode; when that lookup returns null, only
					// the address and PM2.5 are shown.
					String cityCode = new CityCode(context).getCityCode(city);
					if (cityCode != null) {
						getWeather(cityCode);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i(TAG, String.valueOf(msg));
				Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 获取PM,地址调用
	private void getPM(String cityName) {
		Log.i(TAG, cityName);
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);
		RequestParams params = new RequestParams();
		// application header
		params.addHeader("Content-Type", "application/json");
		HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
		// Queries PM2.5 by city name, which is appended to the URL as it is.
		String url = "http://www.pm25.in/api/querys/pm2_5.json?city=" + cityName
				+ "&token=YOUR_PM25_TOKEN";

		http.send(method, url, params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// get json data
				try {

					JSONArray jsonArray = new JSONArray(responseInfo.result);
					int length = jsonArray.length();
					// Takes the last element of the reply array. An empty array makes this index
					// -1, and the resulting JSONException is caught below, leaving pm25 unchanged.
					JSONObject results = (JSONObject) jsonArray.get(length - 1);
					pm25 = JsonHelper.getInt(results, "pm2_5");
					Log.i(TAG, String.valueOf(pm25));
					// 获取当地PM2.5
					setPM25();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onStart() {
			}

			// PM2.5 failures are only logged, not shown to the user.
			@Override
			public void onFailure(HttpException error, String msg) {
				// 连接失败
				Log.i(TAG, String.valueOf(msg));
			}
		});
	}

	// 天气调用
	private void getWeather(String cityCode) {

		Log.i(TAG, cityCode);
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);
		RequestParams params = new RequestParams();
		// application header
		params.addHeader("Content-Type", "application/json");
		HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
		// The weather endpoint is addressed by city code in the URL path.
		String url = "http://www.weather.com.cn/data/cityinfo/" + cityCode + ".html";

		http.send(method, url, params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// get json data
				JSONObject result;
				try {
					result = new JSONObject(responseInfo.result);
					result = result.getJSONObject("weatherinfo");
					weather = JsonHelper.getString(result, "weather");
					temp1 = JsonHelper.getString(result, "temp1");
					temp2 = JsonHelper.getString(result, "temp2");
					// Removing "℃" leaves plain numbers for setWeather's integer parsing; each
					// must then be integer text for Integer.valueOf to succeed.
					temp1 = temp1.replace("℃", "");
					temp2 = temp2.replace("℃", "");
					
					Log.i(TAG, "weather" + weather + "temp1" + temp1 + "temp2" + temp2);
					setWeather();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i(TAG, String.valueOf(msg));
				Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void setAddressView() {

		if (city != null) {
			TextView localaddress = (TextView) view.findViewById(R.id.local_address_textView);
			if (localaddress != null) {
				localaddress.setText(city);
			}
		}
	};

	private void setPM25() {
		// A reading of 0, or no reading yet, leaves the view as it is.
		if (pm25 > 0) {
			TextView pmTextView = (TextView) view.findViewById(R.id.pm_textView);
			if (pmTextView != null) {
				pmTextView.setText(String.valueOf(pm25));
			}
		}

	};
    //简单设置天气显示
	private void setWeather() {
		if (weather != null) {
			// Integer average of the two values: "28" and "18" give 23, while "27" and "18" give
			// 45/2 = 22 after truncation.
			int tempNow = ((Integer.valueOf(temp1)).intValue()+(Integer.valueOf(temp2)).intValue())/2;
			TextView temperatureTextview = (TextView) view.findViewById(R.id.temperatureTextview);
            if (temperatureTextview != null) {
				temperatureTextview.setText(String.valueOf(tempNow)+"°");
			}
			
			TextView temperatureTodayTextview = (TextView) view.findViewById(R.id.temperatureTodayTextview);
			
			if (temperatureTodayTextview != null) {
				// Shows the lower value first whichever field holds it: temp1 "28" and temp2 "18"
				// give "18~28℃".
				if ((Integer.valueOf(temp2)).intValue()<(Integer.valueOf(temp1)).intValue()) {
					temperatureTodayTextview.setText(temp2+"~"+temp1+"℃");
				}else {
					temperatureTodayTextview.setText(temp1+"~"+temp2+"℃");
				}
			}
			
			TextView weatherText = (TextView) view.findViewById(R.id.weatherText);
			if (weatherText != null) {
				weatherText.setText(weather);
			}
			ImageView weatherPic = (ImageView) view.findViewById(R.id.device_Filter);
			if (weatherPic != null) {
				// Picks the icon by exact match of the weather text; any text not listed falls to
				// the last branch.
				if (weather.equals("晴")) {
					weatherPic.setImageDrawable(context.getResources().getDrawable(R.drawable.weather1));
				} else if (weather.equals("多云")|| weather.equals("阴转多云")) {
					weatherPic.setImageDrawable(context.getResources().getDrawable(R.drawable.weather3));
				} else if (weather.equals("阴")|| weather.equals("多云转阴")) {
					weatherPic.setImageDrawable(context.getResources().getDrawable(R.drawable.weather2));
				}else {
					weatherPic.setImageDrawable(context.getResources().getDrawable(R.drawable.rain1));
				}
			}
		}
	};

	//依据设置返回设备处理
	private void inputTableView() {
		// Rebuilds all rows from devices each time, so calls from getDevice and handleMessage both
		// give a full, current table.
		deviceTableView.clear();
		// Refills deviceIDS in row order, which CustomClickListener depends on.
		deviceIDS = new String[devices.size()];
		for (int i = 0; i < devices.size(); i++) {
			Map<String, Object> device = devices.get(i);
			String device_id = device.get("device_id").toString();
			deviceIDS[i] = device_id;
			Log.i(TAG, device.toString());

			// use activity's context.
			View device_view = LayoutInflater.from(context).inflate(R.layout.device_list, null);
			device_view.setPadding(0, 10, 0, 10);
			// Tags each row view with its device ID.
			device_view.setTag(device_id);
			TextView device_title = (TextView) device_view.findViewById(R.id.device_title);

			// get device's online info to initial interface
			// false or true
			if ((Boolean) device.get("state")) {
				//get image
				ImageView device_state_imageView=(ImageView) device_view.findViewById(R.id.device_state_image);
				// Online devices get a different state image; offline rows keep the layout's
				// default image.
				device_state_imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.bluebg_button));
			}
			// if null
			if (!devices.get(i).get("alias").equals("null")) {
				// When the alias is the text "null", the layout's default title stays.
				device_title.setText(devices.get(i).get("alias").toString());
			}

			ViewItem vi = new ViewItem(device_view);
			vi.setClickable(true);
			deviceTableView.addViewItem(vi);
		}
		// Changes to the table appear only after commit.
		deviceTableView.commit();
	}

	// send msg to subber
	public void pushMSG(String deviceID, String command) {
		Log.i(TAG, "in deviceID============" + deviceID);
		// Each command goes to "<deviceID>/in", encoded as bytes in the platform default charset.
		MqttServiceDelegate.publish(context, deviceID + "/in", command.getBytes());
	}

	// 定位
	private final LocationListener locationListener = new LocationListener() {
		// Handles the first fix when getLocation found no cached location. It unregisters itself
		// before geocoding, so only one fix triggers getLocal.
		@Override
		public void onLocationChanged(Location location) {
			Log.i(TAG, "====in onLocationChanged====");

			double latitude = location.getLatitude(); // 纬度
			double longitude = location.getLongitude(); // 经度

			Log.i(TAG, String.valueOf(latitude));
			Log.i(TAG, String.valueOf(longitude));

			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
			getLocal(latitude, longitude);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Provider被disable时触发此函数，比如GPS被关闭

		}

		@Override
		public void onProviderEnabled(String provider) {
			// Provider被enable时触发此函数，比如GPS被打开

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Provider的转态在可用、暂时不可用和无服务三个状态直接切换时触发此函数

		}

	};

}

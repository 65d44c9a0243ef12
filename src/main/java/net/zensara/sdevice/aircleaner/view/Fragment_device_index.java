/*
 * Shows and controls one air purifier: a slide-to-toggle power bar, pop-up submenus for mode, fan
 * speed, wind and shutdown timer, and readouts for PM2.5, odor level and filter values. Each user
 * action updates its label at once and sends a JSON command through the hosting DeviceActivity. A
 * Handler loop then re-reads the activity's cached device info on a fixed interval and overwrites
 * the labels with what the device reports. Timer choices are also posted to a web service, and the
 * returned record id, duration in hours and start time are kept in in-memory Storage under keys
 * prefixed with the device id. The refresh loop uses that record to show the time remaining, and
 * the timer-off choice uses it to cancel the record; onCreate must build the keys before any of
 * this runs, and onDestroyView stops both posted runnables.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import net.zensara.sdevice.aircleaner.DeviceActivity;
import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Dialog;
import net.zensara.ugenframework.JsonHelper;
import net.zensara.ugenframework.Storage;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_device_index extends BaseFragment implements
		SeekBar.OnSeekBarChangeListener {

	private static String TAG = "=====Fragment_device_index.class====";

	private SeekBar mSeekBarSelf;
	/**
	 * Mirrors whether the device is on. A completed slide flips it, and setPower overwrites it
	 * whenever the refresh loop reads a "power" value.
	 */
	private Boolean isopen = false;
	private LinearLayout linearlayout_model, linearlayout_speed,
			linearlayout_direction, linearlayout_time;
	private Timer timer;

	private Context context;

	private TextView device_index_onoff_textView;
	private String userToken = null;

	/**
	 * Pixels of label indent per progress step. At progress 50 the label moves (50 - 20) * 13 =
	 * 390 px to the right.
	 */
	private int seekScale = 13;
	/**
	 * The bar's resting and minimum progress. onProgressChanged clamps the thumb between this
	 * value and seekEnd, and every release returns the thumb here.
	 */
	private int seekInitStatr = 20;
	private int seekEnd = 80;
	private DeviceActivity activity;
	private ImageButton model_click_btn, speed_click_btn, direction_click_btn,
			timer_click_btn;
	private TextView speedTextView, modelTextView, windTextView, timerTextView,
			pmTextView, smellTextView;
	private ImageView device_tag_view;
	/**
	 * Two separate handlers, so the periodic refresh and the one-shot dialog timeout can each be
	 * removed in onDestroyView.
	 */
	private Handler updateDeviceHandler = new Handler();
	private Handler closeLodingHandle = new Handler();
	/**
	 * Filter readings copied from the "sieve1" to "sieve3" device info entries and handed to
	 * Fragment_filter. They stay empty strings until a refresh finds them.
	 */
	private String filter_first = "", filter_second = "", filter_third = "";
	private ProgressDialog loading;
	/**
	 * Tracks the wind state so onClickDirection knows which command to send. Both user toggles and
	 * device reports (via setBtnTextView) set it.
	 */
	private boolean isWindOpen = true;

	/**
	 * Keys into the in-memory Storage, made unique per device by the devicd_ID prefix, so timer
	 * records of different devices are kept apart.
	 */
	private String mid_key, closeTime_key, datetime_key;
	private String datetime;
	/**
	 * Hours of the timer just chosen. The setTimer success callback reads this field when it
	 * stores the record.
	 */
	private int closeTime;
	/**
	 * Allows the refresh loop to call getTimer. onCreate resets it to true, and it is cleared only
	 * when the server reports no timer records.
	 */
	private boolean isgetTimer;
	private String devicd_ID;

	public Fragment_device_index() {
		super();
	}

	/**
	 * Puts the device id in the argument bundle rather than only in a field, so onCreate can read
	 * it again when the system re-creates the fragment.
	 */
	public Fragment_device_index(String devicd_ID) {
		super();
		Bundle args = new Bundle();
		args.putString("devicd_ID", devicd_ID);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Precondition: the fragment must carry arguments holding "devicd_ID". An instance made
		// only with the no-argument constructor has no bundle here.
		this.devicd_ID = getArguments().getString("devicd_ID");
		this.mid_key = devicd_ID + "_mid";
		this.closeTime_key = devicd_ID + "_closeTime";
		this.datetime_key = devicd_ID + "_datetime";
		isgetTimer = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, R.layout.device_index,
				container, false);

		context = getActivity();

		setTitle("KJ705-P智能空气净化器");

		activity = (DeviceActivity) getActivity();

		// A drag anywhere on the background collapses every open submenu. Returning true consumes
		// the touch event.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					setOtherLinearLayHide(null, null);
				}
				return true;
			}
		});

		// The saved token goes into the Authorization header of every timer request below.
		userToken = Storage.get4prefs(context, "userToken", String.class)
				.toString();
		// initView must run first, because initDate starts callbacks that use the views and the
		// loading dialog it creates.
		initView(view);
		initDate();
		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.device_index_seek_onoff:
			// Clamps the thumb to 20..80. Calling setProgress re-enters this listener with the
			// clamped value, which then passes both checks.
			if (seekBar.getProgress() > seekEnd) {
				seekBar.setProgress(seekEnd);
			}
			if (seekBar.getProgress() < seekInitStatr) {
				seekBar.setProgress(seekInitStatr);
			}
			Log.i(TAG, String.valueOf(seekBar.getProgress()));
			if (device_index_onoff_textView != null) {
				// Slides the label with the thumb. For example, progress 35 gives (35 - 20) * 13 =
				// 195 px of left padding.
				device_index_onoff_textView.setPadding(
						(seekBar.getProgress() - seekInitStatr) * seekScale, 0,
						0, 0);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.device_index_seek_onoff:
			// A slide counts only when released past the midpoint of 50; shorter drags just snap
			// back. The command sent is the opposite of the current isopen state.
			if (seekBar.getProgress() > 50) {

				if (isopen) {
					seekBar.setProgressDrawable(getResources().getDrawable(
							R.drawable.click_bg_bar));
					seekBar.setThumb(getResources().getDrawable(
							R.drawable.click_thumb_bar));

					isopen = false;
					setPower(isopen);
					activity.pushMSG("{\"action\":\"power\",\"data\":\"close\"}");
				} else {
					seekBar.setProgressDrawable(getResources().getDrawable(
							R.drawable.bg_bar));
					seekBar.setThumb(getResources().getDrawable(
							R.drawable.thumb_bar));
					isopen = true;
					setPower(isopen);

					activity.pushMSG("{\"action\":\"power\",\"data\":\"open\"}");
				}

			}
			// Whatever happened, the thumb returns to its rest position and the label to zero
			// padding.
			seekBar.setProgress(seekInitStatr);
			if (device_index_onoff_textView != null) {
				device_index_onoff_textView.setPadding(0, 0, 0, 0);
			}
			break;

		default:
			break;
		}
	}

	@OnClick(R.id.device_current_temp_textView)
	public void onClickTemp(View v) {
		// Opens the mode submenu and closes the others.
		setOtherLinearLayHide(linearlayout_model, model_click_btn);
	}

	@OnClick(R.id.device_model_textview)
	public void onClickModel(View v) {
		// Each mode choice closes its submenu, shows the mode at once and sets the speed label
		// that goes with it. The refresh loop later replaces both labels with the device's report.
		click_action_btn("mode");
		modelTextView.setText("净烟");
		speedTextView.setText("最高");
		activity.pushMSG("{\"action\":\"mode\",\"data\":\"jingyan\"}");
	}

	@OnClick(R.id.device_model_smart_textview)
	public void onClicksmart(View v) {
		click_action_btn("mode");
		modelTextView.setText("智能");
		activity.pushMSG("{\"action\":\"mode\",\"data\":\"automatic\"}");
	}

	@OnClick(R.id.device_model_mute_textview)
	public void onClickmute(View v) {
		click_action_btn("mode");
		modelTextView.setText("静音");
		speedTextView.setText("最低");
		activity.pushMSG("{\"action\":\"mode\",\"data\":\"silent\"}");
	}

	@OnClick(R.id.device_speed_textview)
	public void onClickSpeed(View v) {
		setOtherLinearLayHide(linearlayout_speed, speed_click_btn);
	}

	@OnClick(R.id.device_speed_height_textview)
	public void onClickHigh(View v) {
		// Choosing a speed switches the mode label to manual.
		click_action_btn("speed");
		speedTextView.setText("高");
		modelTextView.setText("手动");
		activity.pushMSG("{\"action\":\"speed\",\"data\":\"highspeed\"}");
	}

	@OnClick(R.id.device_speed_median_textview)
	public void onClickMid(View v) {
		click_action_btn("speed");
		speedTextView.setText("中");
		modelTextView.setText("手动");
		activity.pushMSG("{\"action\":\"speed\",\"data\":\"midspeed\"}");
	}

	@OnClick(R.id.device_speed_low_textview)
	public void onClickLow(View v) {
		click_action_btn("speed");
		speedTextView.setText("低");
		modelTextView.setText("手动");
		activity.pushMSG("{\"action\":\"speed\",\"data\":\"lowspeed\"}");
	}

	@OnClick(R.id.device_data_textView)
	public void onClickdataPoint(View v) {
		// Opens the data chart for the same device id.
		Fragment newFragment = new Fragment_device_graph(devicd_ID);
		push(newFragment, true);
	}

	@OnClick(R.id.filter_return)
	public void onClickreturn(View v) {
		// Hands over the latest filter readings, which are empty strings if no refresh has found
		// them yet.
		Fragment newFragment = new Fragment_filter(filter_first, filter_second,
				filter_third);
		push(newFragment, true);
	}

	@OnClick(R.id.device_direction_textview)
	public void onClickDirection(View v) {
		// Decides using the locally tracked wind state, not the label text.
		if (!isWindOpen) {
			activity.pushMSG("{\"action\":\"wind\",\"data\":\"open\"}");
			windTextView.setText(Const.windMap.get("open"));
			isWindOpen = true;
		} else {
			activity.pushMSG("{\"action\":\"wind\",\"data\":\"close\"}");
			windTextView.setText(Const.windMap.get("close"));
			isWindOpen = false;
		}
	}

	@OnClick(R.id.device_direction_open_textView)
	public void onClickDirectionOpen(View v) {
		click_action_btn("wind");
		windTextView.setText(Const.windMap.get("open"));
		activity.pushMSG("{\"action\":\"wind\",\"data\":\"open\"}");
	}

	@OnClick(R.id.device_direction_close_textView)
	public void onClickDirectionClose(View v) {
		click_action_btn("wind");
		windTextView.setText("关闭");
		activity.pushMSG("{\"action\":\"wind\",\"data\":\"close\"}");
	}

	@OnClick(R.id.device_timer_textview)
	public void onClickTimer(View v) {
		setOtherLinearLayHide(linearlayout_time, timer_click_btn);
	}

	@OnClick(R.id.device_timer_time6_textview)
	public void onClickTime6(View v) {
		// Each duration closes the timer menu, caches the hours in the activity, posts the timer
		// record to the server and sends the same JSON message to the device.
		click_action_btn("timer");
		timerTextView.setText("8:00");
		activity.setDeviceInfo("timer", "8");
		String time_pushMsg = "{\"action\":\"timer\",\"data\":\"8\"}";
		setTimer(time_pushMsg);
		// setTimer's success callback reads this field when the response arrives and stores it as
		// the duration.
		closeTime = 8;
		activity.pushMSG(time_pushMsg);
	}

	@OnClick(R.id.device_timer_time4_textview)
	public void onClickTime4(View v) {
		click_action_btn("timer");
		activity.setDeviceInfo("timer", "4");
		timerTextView.setText("4:00");
		String time_pushMsg = "{\"action\":\"timer\",\"data\":\"4\"}";
		setTimer(time_pushMsg);
		closeTime = 4;
		activity.pushMSG(time_pushMsg);
	}

	@OnClick(R.id.device_timer_time1_textview)
	public void onClickTime1(View v) {
		click_action_btn("timer");
		activity.setDeviceInfo("timer", "1");
		timerTextView.setText("1:00");
		String time_pushMsg = "{\"action\":\"timer\",\"data\":\"1\"}";
		setTimer(time_pushMsg);
		closeTime = 1;
		activity.pushMSG(time_pushMsg);
	}

	@OnClick(R.id.device_timer_off_textview)
	public void onClickTimeClose(View v) {
		click_action_btn("timer");
		timerTextView.setText("定时关");

		// Cancels the server record only if one is stored for this device. The device is told "0"
		// in every case.
		cancelTimer();
		activity.setDeviceInfo("timer", "0");
		String time_pushMsg = "{\"action\":\"timer\",\"data\":\"0\"}";
		activity.pushMSG(time_pushMsg);
	}

	/**
	 * Looks up all views, starts the power bar in the off style at rest, and creates the loading
	 * dialog that stays up until device info arrives.
	 */
	public void initView(View view) {
		// 默认开关状态
		mSeekBarSelf = (SeekBar) view.findViewById(R.id.device_index_seek_onoff);
		mSeekBarSelf.setOnSeekBarChangeListener(this);
		mSeekBarSelf.setProgressDrawable(getResources().getDrawable(
				R.drawable.click_bg_bar));
		mSeekBarSelf.setThumb(getResources().getDrawable(
				R.drawable.click_thumb_bar));
		mSeekBarSelf.setProgress(seekInitStatr);
		loading = Dialog.showLoadingDialog(context);
		// 二级菜单
		linearlayout_model = (LinearLayout) view
				.findViewById(R.id.linearLayoutModel);
		linearlayout_speed = (LinearLayout) view
				.findViewById(R.id.linearLayoutSpeed);
		linearlayout_direction = (LinearLayout) view
				.findViewById(R.id.linearLayoutDirection);
		linearlayout_time = (LinearLayout) view
				.findViewById(R.id.linearLayoutTimer);
		// 二级菜单主按钮
		model_click_btn = (ImageButton) view.findViewById(R.id.model_click_btn);
		speed_click_btn = (ImageButton) view.findViewById(R.id.speed_click_btn);
		direction_click_btn = (ImageButton) view
				.findViewById(R.id.direction_click_btn);
		timer_click_btn = (ImageButton) view.findViewById(R.id.timer_click_btn);

		device_index_onoff_textView = (TextView) view
				.findViewById(R.id.device_index_onoff_textView);

		speedTextView = (TextView) view.findViewById(R.id.speed_text);
		modelTextView = (TextView) view.findViewById(R.id.model_text);
		windTextView = (TextView) view.findViewById(R.id.direction_text);
		timerTextView = (TextView) view.findViewById(R.id.clock_text);
		device_tag_view = (ImageView) view.findViewById(R.id.device_tag);
		pmTextView = (TextView) view.findViewById(R.id.device_index_pmtextview);
		smellTextView = (TextView) view.findViewById(R.id.device_index_smell);

		if (device_index_onoff_textView != null) {
			// The initial label indent is (20 - 15) * 13 = 65 px, unlike the zero padding set
			// after a slide ends.
			device_index_onoff_textView.setPadding((seekInitStatr - 15)
					* seekScale, 0, 0, 0);
		}
	}

	public void initDate() {
		// Starts the repeating refresh, plus a 15000 ms fallback that closes the loading dialog
		// even if no power state ever arrives.
		updateDeviceHandler.postDelayed(updateDeviceInfoRunnable, Const.DEVICE_INFO_UPDATE_INTERVAL);
		closeLodingHandle.postDelayed(closeLodingRunnable, 15000);

	}

	public void setPM(int pm25) {
		pmTextView.setText(String.valueOf(pm25));
	}

	public void setSmell(int semllLevel) {
		String smellString = "异味等级:";

		// Bands: 0-50 blue, 51-100 and 101-200 share a grade text but use different images,
		// 201-300 orange, 301 and up red. A negative level matches no band, so only the prefix is
		// shown and the image is left unchanged.
		if (semllLevel >= 0 && semllLevel <= 50) {
			device_tag_view.setImageDrawable(getResources().getDrawable(
					R.drawable.target_blue));
			smellString += "优";
		} else if (semllLevel >= 51 && semllLevel <= 100) {
			smellString += "良";
			device_tag_view.setImageDrawable(getResources().getDrawable(
					R.drawable.target));
		} else if (semllLevel >= 101 && semllLevel <= 200) {
			smellString += "良";
			device_tag_view.setImageDrawable(getResources().getDrawable(
					R.drawable.target_yellow));
		} else if (semllLevel >= 201 && semllLevel <= 300) {
			smellString += "差";
			device_tag_view.setImageDrawable(getResources().getDrawable(
					R.drawable.target_orange));
		} else if (semllLevel >= 301) {
			smellString += "差";
			device_tag_view.setImageDrawable(getResources().getDrawable(
					R.drawable.target_red));
		}
		smellTextView.setText(smellString);
	}

	/**
	 * Updates one status label from a raw device value. Mode and speed codes go through the Const
	 * maps, wind also resyncs isWindOpen, and a timer value of "0" shows the timer-off text while
	 * any other timer value is shown as given.
	 */
	public void setBtnTextView(String type, String value) {
		if (type.equals("speed")) {
			speedTextView.setText(Const.speedMap.get(value).toString());
		} else if (type.equals("mode")) {
			modelTextView.setText(Const.modelMap.get(value).toString());
		} else if (type.equals("wind")) {
			System.out.println(value);
			windTextView.setText(Const.windMap.get(value));
			if (value.equals("open")) {
				isWindOpen = true;
			} else {
				isWindOpen = false;
			}
		} else if (type.equals("timer")) {
			String s;
			if (value.equals("0")) {
				s = "定时关";
			} else
				s = value;
			timerTextView.setText(s);
		}
	}

	// 每两秒刷新一次设备状态
	private Runnable updateDeviceInfoRunnable = new Runnable() {

		// Reposts itself after each run, so refreshing continues until onDestroyView removes the
		// callback.
		@Override
		public void run() {
			updateDeviceInfo();
			updateDeviceHandler.postDelayed(this, Const.DEVICE_INFO_UPDATE_INTERVAL);
		}
	};

	private Runnable closeLodingRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs once. updateDeviceInfo may already have dismissed the dialog if power info
			// arrived first.
			loading.dismiss();
		}
	};

	/**
	 * Reads each cached device value from the activity and updates only the views whose value is
	 * present. Keys that never arrive leave their labels as they were.
	 */
	private void updateDeviceInfo() {
		Log.i(TAG,
				"update device info:"
						+ String.valueOf(activity.getDeviceInfo("power") == null));

		// The first known power state ends the loading wait. If PM is still unknown at that point,
		// the readout shows 0.
		if (activity.getDeviceInfo("power") != null) {
			loading.dismiss();
			setPower(activity.getDeviceInfo("power").toString().equals("open"));

			if (activity.getDeviceInfo("pm") == null) {
				int pm25 = 0;
				setPM(pm25);
			}
		}
		if (activity.getDeviceInfo("pm") != null) {
			// The cached values are strings, and parseInt throws NumberFormatException on
			// non-numeric text.
			int pm25 = Integer.parseInt(activity.getDeviceInfo("pm"));
			setPM(pm25);
		}
		if (activity.getDeviceInfo("odor") != null) {
			int semll_level = Integer.parseInt(activity
					.getDeviceInfo("odor"));
			setSmell(semll_level);
		}
		if (activity.getDeviceInfo("mode") != null) {
			String model_value = activity.getDeviceInfo("mode").toString();
			setBtnTextView("mode", model_value);
		}
		if (activity.getDeviceInfo("speed") != null) {
			String speed_value = activity.getDeviceInfo("speed").toString();
			setBtnTextView("speed", speed_value);
		}
		if (activity.getDeviceInfo("timer") != null) {
			String timer_value = activity.getDeviceInfo("timer").toString();
			Log.i(TAG, "timer_value" + timer_value);
			// For a running timer, the remaining time is computed locally when a stored record
			// exists. Otherwise the server list is queried and the hour count is shown meanwhile.
			if (!timer_value.equals("0")) {
				if (Storage.get4mem(mid_key) != null) {
					String dateTime = Storage.get4mem(datetime_key).toString();
					// The stored value is an Integer when set by setTimer and a String when set by
					// getTimer, which is why it goes through toString.
					int closeTime = Integer.valueOf(Storage
							.get4mem(closeTime_key).toString());
					long nowdateTime = new Date().getTime();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					long usecloseTime;
					try {
						usecloseTime = sdf.parse(dateTime).getTime();
						// Example: a 4-hour timer started 1 hour ago gives 4*60*60*1000 -
						// 3,600,000 = 10,800,000 ms, which is passed to formatDuring.
						long difference = nowdateTime - usecloseTime;
						// 剩余时间 = 定时时长 - 已过去的时间
						setBtnTextView("timer",
								ToolUtils.formatDuring(closeTime * 60 * 60
										* 1000 - difference));
					} catch (ParseException e) {
						// If the stored time can't be parsed, the timer label is left unchanged
						// for this round.
						e.printStackTrace();
					}

				} else {
					// Repeats on every refresh until a record is stored or the server reports
					// none, so several list requests may be in flight at once.
					if (isgetTimer)
						getTimer();
					setBtnTextView("timer", timer_value + ":00"
							);
				}

			} else {
				// Passes literal text, which setBtnTextView shows as given because it isn't "0".
				setBtnTextView("timer", "定时关");
			}
		}
		if (activity.getDeviceInfo("wind") != null) {
			String wind_value = activity.getDeviceInfo("wind").toString();
			Log.i(TAG, "wind_value:" + wind_value);
			setBtnTextView("wind", wind_value);
		}
		// Filter values are only stored here; they appear when the filter screen is opened.
		if (activity.getDeviceInfo("sieve1") != null) {
			filter_first = activity.getDeviceInfo("sieve1").toString();
			Log.i(TAG, "sieve1:" + filter_first);
		}
		if (activity.getDeviceInfo("sieve2") != null) {
			filter_second = activity.getDeviceInfo("sieve2").toString();
			Log.i(TAG, "sieve2:" + filter_second);
		}
		if (activity.getDeviceInfo("sieve3") != null) {
			filter_third = activity.getDeviceInfo("sieve3").toString();
			Log.i(TAG, "sieve3:" + filter_third);
		}

	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "====in device_index destroy===");
		// Stops both posted runnables so they no longer update views of a destroyed layout.
		updateDeviceHandler.removeCallbacks(updateDeviceInfoRunnable);
		closeLodingHandle.removeCallbacks(closeLodingRunnable);
		super.onDestroyView();
	}

	/**
	 * Hides all four submenus and shows all four menu buttons. If a layout is given, it then shows
	 * that layout and hides its button. Passing null only collapses everything, and click_imageBtn
	 * must be non-null whenever click_linerLayout is.
	 */
	public void setOtherLinearLayHide(LinearLayout click_linerLayout,
			ImageButton click_imageBtn) {
		linearlayout_model.setVisibility(View.GONE);
		linearlayout_speed.setVisibility(View.GONE);
		linearlayout_direction.setVisibility(View.GONE);
		linearlayout_time.setVisibility(View.GONE);

		model_click_btn.setVisibility(View.VISIBLE);
		speed_click_btn.setVisibility(View.VISIBLE);
		direction_click_btn.setVisibility(View.VISIBLE);
		timer_click_btn.setVisibility(View.VISIBLE);

		if (click_linerLayout != null) {
			click_linerLayout.setVisibility(View.VISIBLE);
			click_imageBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes only the submenu for the given type and restores its button. Unknown types change
	 * nothing.
	 */
	public void click_action_btn(String type) {
		if (type.equals("mode")) {
			linearlayout_model.setVisibility(View.GONE);
			model_click_btn.setVisibility(View.VISIBLE);
		} else if (type.equals("speed")) {
			linearlayout_speed.setVisibility(View.GONE);
			speed_click_btn.setVisibility(View.VISIBLE);
		} else if (type.equals("wind")) {
			linearlayout_direction.setVisibility(View.GONE);
			direction_click_btn.setVisibility(View.VISIBLE);
		} else if (type.equals("timer")) {
			linearlayout_time.setVisibility(View.GONE);
			timer_click_btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the on or off look and label to the power bar, resets it to rest and keeps isopen in
	 * step. It is called both after a user slide and by every refresh that has a power value.
	 */
	public void setPower(Boolean isOn) {
		if (isOn) {
			mSeekBarSelf.setProgressDrawable(getResources().getDrawable(
					R.drawable.bg_bar));
			mSeekBarSelf.setThumb(getResources()
					.getDrawable(R.drawable.thumb_bar));
			mSeekBarSelf.setProgress(seekInitStatr);
			device_index_onoff_textView.setTextColor((context.getResources()
					.getColor(R.color.target_blue)));
			device_index_onoff_textView.setText("滑动关机");
			isopen = isOn;
		} else {
			mSeekBarSelf.setProgressDrawable(getResources().getDrawable(
					R.drawable.click_bg_bar));
			mSeekBarSelf.setThumb(getResources().getDrawable(
					R.drawable.click_thumb_bar));
			mSeekBarSelf.setProgress(seekInitStatr);
			device_index_onoff_textView.setTextColor((context.getResources()
					.getColor(R.color.target_red)));
			device_index_onoff_textView.setText("滑动开机");
			isopen = isOn;
		}
	}

	/**
	 * Posts the timer command with the device id and the current local time as "yyyy-MM-dd
	 * HH:mm:ss". The same time string is stored on success, and updateDeviceInfo later parses it
	 * to compute the remaining time.
	 */
	public void setTimer(String msg) {
		Log.i(TAG, "in setTimer" + msg);
		JSONObject postParam = new JSONObject();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Kept in a field so the success callback stores exactly the time that was sent.
		datetime = df.format(new Date()) ;
		try {
			postParam.put("device_id", devicd_ID);
			postParam.put("msg", msg);
			postParam.put("time", datetime);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		final String url = "https://api.calderio.io/v1/device/in";
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);

		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("Authorization", "token " + userToken);
		params.addHeader("X-Application-Id",
				"YOUR_APPLICATION_ID");
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());

		try {
			params.setBodyEntity(new StringEntity(postParam.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					Log.i(TAG,
							"====insuccess settimer"
									+ responseInfo.result);
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					String mid = JsonHelper.getString(jsonObject, "id");

					// cancelTimer later sends this server id. The three keys are written together
					// so updateDeviceInfo can read all of them once the id is present.
					Storage.put4mem(mid_key, mid);
					Storage.put4mem(closeTime_key, closeTime);
					Storage.put4mem(datetime_key, datetime);
				} catch (JSONException e) {
					Log.i(TAG, "in success error");
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i(TAG, "in setTimer error");
				Log.i(TAG, "message===" + msg);
				Log.i(TAG, "httperror====" + error.toString());
			}
		});

	}

	/**
	 * Asks the server to cancel the stored timer record for this device. If no id is stored, it
	 * returns before building any request.
	 */
	public void cancelTimer() {

		JSONObject postParam = new JSONObject();
		try {
			if (Storage.get4mem(mid_key) == null) {
				return;
			}
			final String mid = Storage.get4mem(mid_key).toString();
			postParam.put("id", mid);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		final String url = "https://api.calderio.io/v1/device/in/cancle";
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);

		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("Authorization", "token " + userToken);
		params.addHeader("X-Application-Id",
				"YOUR_APPLICATION_ID");
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());

		try {
			params.setBodyEntity(new StringEntity(postParam.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// 响应须为合法 JSON 才清除本地定时记录
					new JSONObject(responseInfo.result);
					// Clearing the id stops updateDeviceInfo from computing remaining time, and it
					// queries getTimer again while the device still reports a timer.
					Storage.put4mem(mid_key, null);
					Storage.put4mem(datetime_key, null);
					Storage.put4mem(closeTime_key, null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i(TAG, "cancelTimer ");
				Log.i(TAG, "message===" + msg);
				Log.i(TAG, "httperror====" + error.toString());
			}
		});

	}

	/**
	 * Lists the server's timer records for this device. If any exist, it stores the last one's id,
	 * start time and hours so later refreshes can compute the remaining time.
	 */
	public void getTimer() {
		Log.i(TAG, "in getTimer");
		JSONObject postParam = new JSONObject();
		try {
			postParam.put("device_id", devicd_ID);

		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		final String url = "https://api.calderio.io/v1/device/in/list";
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);

		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("Authorization", "token " + userToken);
		params.addHeader("X-Application-Id",
				"YOUR_APPLICATION_ID");
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());

		try {
			params.setBodyEntity(new StringEntity(postParam.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					Log.i(TAG, " in getTimer onSuccess");
					Log.i(TAG, "====insuccess" + responseInfo.result);
					Log.i(TAG, "1 in getTimer onSuccess end");
					// Compares against the exact text "[]". Any other body is parsed as an array,
					// and text that isn't a JSON array throws JSONException, which is only
					// printed.
					if (!responseInfo.result.equals("[]")) {
						// 取最后一条定时记录
						JSONArray jsonArray = new JSONArray(responseInfo.result);
						JSONObject jsonObject = (JSONObject) jsonArray
								.get(jsonArray.length() - 1);
						String time = JsonHelper.getString(jsonObject, "time");
						String mid = JsonHelper.getString(jsonObject, "id");
						// The record's "message" entry is itself JSON text, and its "data" entry
						// is stored as the duration in hours, matching the data field of the timer
						// command.
						JSONObject message = new JSONObject(JsonHelper
								.getString(jsonObject, "message"));

						Storage.put4mem(mid_key, mid);
						Storage.put4mem(datetime_key, time);
						Storage.put4mem(closeTime_key,
								JsonHelper.getString(message, "data"));
					} else {
						Log.i(TAG, "responseInfo.result is null");
						// Stops further getTimer calls from the refresh loop until the fragment is
						// created again.
						isgetTimer = false;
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
				Log.i(TAG, "getTimer ");
				Log.i(TAG, "message===" + msg);
				Log.i(TAG, "httperror====" + error.toString());
			}
		});

	}
}

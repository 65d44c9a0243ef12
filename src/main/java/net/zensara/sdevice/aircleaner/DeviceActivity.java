/*
 * Controls one device over MQTT, identified by the "deviceID" extra the activity is started with.
 * On creation it registers a broadcast receiver, starts the MQTT service subscribed to
 * "<deviceID>/out", publishes a status request to "<deviceID>/in" and shows the device index
 * fragment. Each incoming message for this device is parsed as JSON, and its data is stored under
 * its action in deviceInfos, which getDeviceInfo reads. onDestroy unregisters the receiver before
 * stopping the service.
 */
package net.zensara.sdevice.aircleaner;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.view.Fragment_device_index;
import net.zensara.sdevice.mqtt.MqttServiceDelegate;
import net.zensara.ugenframework.JsonHelper;
import net.zensara.ugenframework.Storage;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends FragmentActivity implements
		MqttServiceDelegate.MessageHandler {
	private static String TAG = "=====DeviceActivity.class====";
	private String deviceID;
	private MqttServiceDelegate.MessageReceiver msgReceiver;
	/**
	 * Keyed by a message's "action" value (for example "power" or "speed") and holding its "data"
	 * text; a later message for the same action replaces the earlier one.
	 */
	private Map<String, String> deviceInfos = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// get deviceID From last activity
		deviceID = getIntent().getExtras().getString("deviceID");
		// register and start mqtt service
		initMqttConnect();
		Log.i(TAG, "deviceid:" + deviceID);

		// Asks the device for its current status; replies come back through handleMessage and fill
		// deviceInfos. This runs on every creation, including recreation after a configuration
		// change.
		pushMSG(Const.AIR_CLEANER_COMMAND_CURRENT);
		// On recreation the fragment manager restores the existing fragment, so the index fragment
		// is added only on first creation.
		if (savedInstanceState == null) {
			Fragment newFragment = new Fragment_device_index(deviceID);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.content, newFragment);
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first pops fragment back-stack entries; only with an empty stack does the activity
		// itself close.
		int backStackCount = getSupportFragmentManager()
				.getBackStackEntryCount();
		if (backStackCount > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "==stop===");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindMessageReceiver(this);
		MqttServiceDelegate.stopService(this);
	}

	public void bindMessageReceiver(MqttServiceDelegate.MessageHandler handler) {
		this.msgReceiver = new MqttServiceDelegate.MessageReceiver();
		this.msgReceiver.registerHandler(handler);
		// Incoming MQTT messages arrive as broadcasts with this action, and the receiver forwards
		// them to the registered handler, here this activity.
		registerReceiver(this.msgReceiver, new IntentFilter(
				"com.qonect.services.mqtt.MSGRECVD"));
	}

	public void unbindMessageReceiver(MqttServiceDelegate.MessageHandler handler) {
		// The null check and the reset below make further calls do nothing once the receiver is
		// unbound.
		if (this.msgReceiver != null) {
			this.msgReceiver.unregisterHandler(handler);
			unregisterReceiver(this.msgReceiver);
			this.msgReceiver = null;
		}
	}

	public void pushMSG(String command) {
		// Commands go to "<deviceID>/in", while the subscription listens on "<deviceID>/out"; the
		// bytes use the platform default charset.
		MqttServiceDelegate.publish(this, deviceID + "/in", command.getBytes());
	}

	@Override
	public void handleMessage(String topic, byte[] payload) {
		Map<String, Object> msgObj;
		String[] topics_tmp = topic.split("/");
		Log.i(TAG, "inhandleMessage===========" + topic);
		// Only two-part topics whose first part equals deviceID are handled: with deviceID "D1",
		// "D1/out" splits to ["D1","out"] and passes, while "D2/out" or "D1/a/b" is ignored. The
		// second part is not compared.
		if (topics_tmp.length == 2 && topics_tmp[0].equals(deviceID)) {
			String message = new String(payload);
			JSONObject jObject;
			try {
				Log.i(TAG, "topic=" + topic + "  message=" + message);
				// The payload must be a JSON object with "action" and "data" keys; malformed JSON
				// is only printed and the message is dropped.
				jObject = new JSONObject(message);
				msgObj = JsonHelper.getMap(jObject);
				deviceInfos.put(msgObj.get("action").toString(), msgObj.get("data")
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	private void initMqttConnect() {
		// The receiver is bound before the service starts, so broadcasts from the new subscription
		// already have a receiver.
		bindMessageReceiver(this);

		Log.i(TAG, "======initMqttConnect device_ids====" + deviceID);

		String[] topics = { deviceID + "/out" };
		// Both values come from preferences written by a successful login; toString() is called on
		// them, so they must be present. loginName is passed twice to startService.
		String loginName = Storage.get4prefs(DeviceActivity.this, "loginName",
				String.class).toString();
		String loginPwd = Storage.get4prefs(DeviceActivity.this, "userpwd",
				String.class).toString();

		Log.i(TAG, "http://api.calderio.io" + "=====log===" + loginName
				+ "loginName===" + loginName + "topics===" + topics);
		MqttServiceDelegate.startService(DeviceActivity.this,
				"http://api.calderio.io", loginName, loginPwd, loginName,
				topics);
	}

	/**
	 * This method is used for get device info ,such as:status,name,speed
	 */
	public String getDeviceInfo(String action) {
		Log.i(TAG, "getDeviceInfo" + ":" + action);
		// Returns null until a message with this action has arrived.
		return deviceInfos.get(action);
	}

	/**
	 * 
	 * This method is used for set device info ,such as:status,name,speed
	 */
	public String setDeviceInfo(String key, String value) {
		// Returns the value previously stored under the key, or null if there was none.
		return deviceInfos.put(key, value);
	}
}

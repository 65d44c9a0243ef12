/*
 * Entry screen that chooses between automatic and manual login. On a fresh start without extras it
 * shows a splash fragment. If a network is available it waits 1.5 seconds, then uses the handler
 * either to log in with the stored credentials (message 1) or to show the login fragment (message
 * 2). login posts the credentials as JSON. On success it stores the token, login name and password
 * and replaces itself with MainTabActivity; on failure it shows an error and the login fragment.
 * Without a network only an alert is shown.
 */
package net.zensara.sdevice.aircleaner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;

import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.sdevice.aircleaner.view.Fragment_login;
import net.zensara.sdevice.aircleaner.view.SplashScreen;
import net.zensara.ugenframework.Dialog;
import net.zensara.ugenframework.JsonHelper;
import net.zensara.ugenframework.NetworkUtils;
import net.zensara.ugenframework.Storage;

import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	private static String TAG = "=====MainActivity.class====";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The splash is added only on first creation and only when no extras were passed; on
		// recreation the fragment manager restores the existing fragment.
		if (savedInstanceState == null && getIntent().getExtras() == null) {
			Fragment newFragment = new SplashScreen();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.content, newFragment, "loginFlag");
			ft.commit();
		}

		if (!(NetworkUtils.isNetworkAvailable(MainActivity.this))) {
			Dialog.showAlert(Const.MSG_CHECK_WIFI_CONNECTED, MainActivity.this);
		} else {
			// The 1500 ms delay keeps the splash visible. Any stored login name leads to automatic
			// login; no stored name leads to the login form.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (Storage.get4prefs(MainActivity.this, "loginName",
							String.class) != null) {
						Log.i(TAG, "================userToken");
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
				}

			}, 1500);
		}

	}

	/**
	 * Created on the main thread while the activity is constructed, so its messages and the
	 * delayed runnable run on the UI thread, where the fragment transactions happen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Null arguments make login fall back to the stored name and password.
				login(null, null);
				break;

			case 2:
				Fragment newFragment = new Fragment_login();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.content, newFragment, "loginFlag");
				ft.commit();
				break;

			default:
				break;
			}
		}

	};

	@Override
	public void onBackPressed() {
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
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops the pending delayed runnable and any queued messages, so no login or fragment
		// change fires after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void login(String _loginName, String _pwd) {
		Log.i(TAG, "in click");
		// A non-null argument wins over the stored value. With a null argument the stored
		// preference must exist, since toString() is called on it; for example, login(null, null)
		// from the handler sends the saved name and password unchanged.
		final String savedLoginName = (_loginName != null) ? _loginName : Storage
				.get4prefs(MainActivity.this, "loginName", String.class)
				.toString();
		final String savedPwd = (_pwd != null) ? _pwd : Storage.get4prefs(
				MainActivity.this, "userpwd", String.class).toString();

		// The dialog stays up until onSuccess or onFailure dismisses it.
		final ProgressDialog loading = Dialog.showLoadingDialog(MainActivity.this);

		JSONObject postParam = new JSONObject();
		try {
			postParam.put("login_id", savedLoginName);
			postParam.put("password", savedPwd);
		} catch (JSONException e1) {
			// A JSON error here is only printed, and the request is still sent with whatever
			// fields were added.
			e1.printStackTrace();
		}
		// http config
		HttpUtils http = new HttpUtils();
		// Timeout from Const, in milliseconds.
		http.configTimeout(Const.HTTP_TIMEOUT);

		Log.i(TAG, "http timeout"
				+ http.getHttpClient().getParams()
						.getParameter(CoreConnectionPNames.SO_TIMEOUT));

		RequestParams params = new RequestParams();
		// The headers mark the body as JSON and carry the application id and a request signature
		// from ToolUtils.
		params.addHeader("Content-Type", "application/json");
		params.addHeader("X-Application-Id", Const.APP_ID);
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());

		Log.i(TAG, "Request-Sign" + ToolUtils.getRequestSign());

		try {
			params.setBodyEntity(new StringEntity(postParam.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Captured because inside the callback "this" refers to the anonymous RequestCallBack.
		final Activity self = MainActivity.this;
		http.send(HttpRequest.HttpMethod.POST,
				"https://api.calderio.io/v1/user/login.json", params,
				new RequestCallBack<String>() {
					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							String token = JsonHelper.getString(jsonObject,
									"token");

							Log.i(TAG, "====insuccess");
							Log.i(TAG, "loginName==" + savedLoginName);

							// Credentials are saved only after the server accepts them, so a
							// failed attempt leaves earlier stored values as they were; on the
							// next start these values drive the automatic login.
							Storage.put4prefs(self, "userToken",
									token);
							Storage.put4prefs(self, "loginName",
									savedLoginName);
							Storage.put4prefs(self, "userpwd",
									savedPwd);

							loading.dismiss();
							Intent intent = new Intent(self,
									MainTabActivity.class);
							self.startActivity(intent);
							// Finishing removes this screen, so Back from the tab activity does
							// not return here.
							self.finish();
						} catch (JSONException e) {
							e.printStackTrace();
							// A response that is not valid JSON takes the same path as a network
							// failure. onFailure ignores the error argument and logs msg through
							// String.valueOf, so the null is tolerated.
							onFailure(null, e.toString());
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						Log.i(TAG, String.valueOf(msg));

						loading.dismiss();
						Dialog.showAlert(Const.LOGIN_ERROR, self);
						Fragment newFragment = new Fragment_login();
						FragmentTransaction ft = getSupportFragmentManager()
								.beginTransaction();
						ft.replace(R.id.content, newFragment, "loginFlag");
						// Added to the back stack, so onBackPressed pops this login form before
						// the activity closes.
						ft.addToBackStack(null);
						ft.commit();

					}
				});
	}
}

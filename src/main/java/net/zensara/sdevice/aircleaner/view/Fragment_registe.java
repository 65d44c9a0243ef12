/*
 * Runs phone-number sign-up. The user enters a phone, a six-character password, its confirmation
 * and an SMS code. onClickVaildate checks the fields and calls getVailMsg, which POSTs a JSON body
 * and, on success, records the send time and starts a 60-second countdown on the code button
 * through updateThread and updateHandler. onClickTemp repeats the checks, adds a non-empty code
 * check, and calls registe, whose success hands the credentials to MainActivity.login. Each click
 * stores a new dialog in the shared loading field, and the callbacks dismiss whatever it holds.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import net.zensara.sdevice.aircleaner.MainActivity;
import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Dialog;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_registe extends BaseFragment {

	private static String TAG = "=====Fragment_login.class====";
	private Context context;
	private ImageButton registe_btn;
	private Button validate_btn;
	private TextView regist_textView;
	/**
	 * Epoch milliseconds of the last successful code request. A value of 0 means none yet, which
	 * lets the first press pass the 60-second check and keeps it off the re-validate URL.
	 */
	private Long vailDateTime =0L ;
	private EditText registereUsername;
	private EditText registerePassword;
	private EditText registereMatchPassword;
	private EditText registereVailDateTextView;
	private String rmpwd;
	private String registe_phone_str;//用户名(手机号);
	private String rpwd;//密码
	private String registereVail;//验证码
	/**
	 * Set once a code has been sent and never cleared, so every later request in this fragment
	 * goes to the re-validate URL.
	 */
	private boolean isReValidate;//是否重新验证
	private ProgressDialog loading;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, R.layout.fragment_registered,container, false);
		context = getActivity();
		registe_btn = (ImageButton)view.findViewById(R.id.registe_btn);
		validate_btn = (Button)view.findViewById(R.id.validate_btn);
		hideTitlebar();
		
		initView(view);
		return view;

	}
	private void initView(View view){
		registereUsername = (EditText) view.findViewById(R.id.registere_username);
		registerePassword = (EditText) view.findViewById(R.id.registere_password);
		registereMatchPassword = (EditText) view.findViewById(R.id.registere_match_password);
		registereVailDateTextView = (EditText) view.findViewById(R.id.registere_validate_editText);

	}
	/**
	 * Seconds left on the code button. The success callback sets it and updateThread counts it
	 * down on the handler's thread.
	 */
	private int timer ;
	@OnClick(R.id.registe_btn)
	public void onClickTemp(View v){
		registe_phone_str = registereUsername.getText().toString();
		rpwd = registerePassword.getText().toString();
		rmpwd = registereMatchPassword.getText().toString();
		 registereVail = registereVailDateTextView.getText().toString();
		// Checks run in order and stop at the first failure, so only one alert shows. Length is
		// tested first, so the blank test below only catches six whitespace characters.
		if(!ToolUtils.isMobileNO(registe_phone_str)){
			Dialog.showAlert("请填写正确的手机号码！", context);
			return;
		}else if(rpwd.length()!=6){
			Dialog.showAlert("密码只能设为6位", context);
			return;
		}else if(rpwd.trim().equals("")){
			Dialog.showAlert("请先设置密码", context);
			return;
		}else if(!rpwd.equals(rmpwd)){
			Dialog.showAlert("密码验证错误", context);
			return;
		}else if(registereVail.trim().equals("")){
			Dialog.showAlert("请填写正确信息", context);
			return;
		}else{

			loading = Dialog.showLoadingDialog(getActivity());
			registe(registe_phone_str,rpwd , registereVail);
		}
	}

	@OnClick(R.id.validate_btn)
	public void onClickVaildate(View v){
		Log.i(TAG, "===date"+String.valueOf(new Date().getTime()-vailDateTime.longValue()));
		// Example: a code sent at t and a press at t+45000 gives 45000 < 60000, so the alert shows
		// and nothing is sent. On the first press vailDateTime is 0, the difference is the whole
		// clock value, and the check passes.
		if(new Date().getTime()-vailDateTime<60000){
			Dialog.showAlert("60秒内只能获取一次验证码", context);
		}else{
			Log.i(TAG, "in=========click");
			registe_phone_str = registereUsername.getText().toString();
			 rpwd = registerePassword.getText().toString();
			 rmpwd = registereMatchPassword.getText().toString();
			 registereVail = registereVailDateTextView.getText().toString();
			if(!ToolUtils.isMobileNO(registe_phone_str)){
				Dialog.showAlert("请填写正确的手机号码！", context);
				
	            return;
			}else if(rpwd.length()!=6){
				Dialog.showAlert("密码只能设为6位", context);
				return;
			}else if(rpwd.trim().equals("")){
				Dialog.showAlert("请先设置密码", context);
				return;
			}else if(!rpwd.equals(rmpwd)){
				Dialog.showAlert("密码验证错误", context);
				return;
			}
			loading = Dialog.showLoadingDialog(getActivity());
			// A positive send time means an earlier success, so this request switches to the
			// re-validate URL.
			if(vailDateTime>0){
				isReValidate = true;
			}
			getVailMsg(registe_phone_str,rpwd ,isReValidate);
			
		
		}
	}
	@OnClick(R.id.regist_textView)
	public void onClickgotoLogin(View v){
		 ((FragmentActivity)this.context).getSupportFragmentManager().popBackStack();
	}

	/**
	 * Each run lowers timer by one, asks updateHandler to repaint, and reposts itself one second
	 * later. When timer reaches 0, the repost just queued is removed, which ends the loop.
	 * Starting at 60, the first run happens at once and shows 59, and the button returns about 59
	 * seconds later.
	 */
	Runnable updateThread = new Runnable() {
		public void run() {
			Message msg = updateHandler.obtainMessage();
			if(timer>0){
				timer--;
			}
			updateHandler.sendMessage(msg);
			updateHandler.postDelayed(this, 1000);

			if(timer==0){
				updateHandler.removeCallbacks(updateThread);
			}

		}
	};

	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Reads the field rather than the message, so it shows whatever timer holds when the
			// message is handled. At 0 it restores the green, enabled button with no text.
			if(timer==0){
				validate_btn.setText("");
				validate_btn.setBackground(getResources().getDrawable(R.drawable.greenbg_button));
				validate_btn.setEnabled(true);
			}else{
				validate_btn.setText(String.valueOf(timer));
			}

		}
	};


	/**
	 * Both URLs get the same body: login_id, password and need_validate set to true.
	 */
	private void getVailMsg(String loginName,String pwd,boolean isReview){
		Log.i(TAG, "in click");
		String  httpUrl = "https://api.calderio.io/v1/user/join.json";
		if(isReview){
			httpUrl = "https://api.calderio.io/v1/user/revalidate.json";
		}
		JSONObject postParam = new JSONObject();
		try {
			postParam.put("login_id", loginName);
			postParam.put("password", pwd);
			postParam.put("need_validate", true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);
		RequestCallBack<String> callBack = new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "====="+responseInfo.result);
				// Dismissed before the isAdded check, so the dialog closes even if the fragment
				// has left its activity.
				loading.dismiss();
				if (!isAdded()) return;
				// The send time is stored only on success, so a failed request does not start the
				// 60-second limit.
				vailDateTime = new Date().getTime();
				Dialog.showAlert("验证码发送成功！", context);
				timer = 60;
				validate_btn.setBackground(getResources().getDrawable(R.drawable.graybg_btn));
				validate_btn.setEnabled(false);
				validate_btn.setText("60");
				// Posting runs updateThread at once on the handler's thread.
				updateHandler.post(updateThread);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				loading.dismiss();
				Dialog.showAlert("验证码发送失败！", context);
			}

		};
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());
		try {
			params.setBodyEntity(new StringEntity(postParam.toString(),"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		http.send(
				HttpRequest.HttpMethod.POST,
				httpUrl
				,
				params,
				callBack );
	}


	/**
	 * Sends the code as the token field to the same URL getVailMsg uses for a first request,
	 * without need_validate.
	 */
	private void registe(String loginName,String pwd,String vaildate){
		Log.i(TAG, "in click");
		JSONObject postParam = new JSONObject();
		try {
			postParam.put("login_id", loginName);
			postParam.put("password", pwd);
			postParam.put("token", vaildate);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);
		RequestCallBack<String> callBack = new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				loading.dismiss();
				// The activity is cast to MainActivity, so this fragment must be hosted by it. The
				// same phone and password just sent are passed on.
				if (!isAdded()) return;
				((MainActivity)getActivity()).login(loginName, pwd);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				loading.dismiss();
				if (!isAdded()) return;
				Dialog.showAlert("注册失败！", getActivity());
			}

			@Override
			public void onStart() {

			}

		};
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());
		try {
			params.setBodyEntity(new StringEntity(postParam.toString(),"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		http.send(
				HttpRequest.HttpMethod.POST,
				"https://api.calderio.io/v1/user/join.json"
				,
				params,
				callBack );

	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "====in destroy===");
		// Removes any pending run of updateThread so the countdown stops reposting once the
		// fragment is destroyed.
		updateHandler.removeCallbacks(updateThread);
		super.onDestroy();
	}


}

/*
 * Drives a password-reset screen that reuses the registration layout: the user enters a phone
 * number, a six-character new password twice, and a verification code. The validate button posts
 * the phone and password to the apply-reset endpoint. On success it starts a 60-second countdown
 * that disables that button. The confirm button posts phone, password and code to the reset
 * endpoint and pops back on success. Both requests open the shared loading dialog, which their
 * callbacks dismiss. The countdown runs through a Runnable and a Handler sharing the timer field,
 * and onDestroyView stops it.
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

import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Callback.AlertCallBack;
import net.zensara.ugenframework.Dialog;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_forgetPassword extends BaseFragment {
	
	private static String TAG="=====Fragment_login.class====";
	/**
	 * Raw field values copied from the inputs on each click, shared by both click handlers.
	 */
	private String registe_phone_str,registereVail;
	private Context context;
	private ImageButton registe_btn;
	private Button validate_btn;
	private TextView regist_textView;
	
	/** 注册用户名 */
	private EditText registereUsername;
	/** 密码 */
	private EditText registerePassword;
	/** 确认密码 */
	private EditText registereMatchPassword;
	/** 验证码 */
	private EditText registereVailDateTextView;
	/** 输入的密码 */
	private String rpwd;
	/** 输入的确认密码 */
	private String rmpwd;
	private ProgressDialog loading;
	/**
	 * Seconds left on the code cooldown: the Runnable counts it down, the Handler displays it, and
	 * 0 means the validate button is enabled again.
	 */
	private int timer;
	/**
	 * Epoch milliseconds of the last successful code request; starting at 0 lets the very first
	 * click pass the 60-second check.
	 */
	private Long vailDateTime=0L;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		// Inflates the registration layout; initView then relabels its title for password reset.
		View v = super.onCreateView(inflater, R.layout.fragment_registered, container, false);
		context = getActivity();
		registe_btn = (ImageButton) v.findViewById(R.id.registe_btn);
		validate_btn = (Button) v.findViewById(R.id.validate_btn);
		hideTitlebar();
		
		initView(v);
		return v;
	}

	private void initView(View v) {
		
		registereUsername=(EditText)v.findViewById(R.id.registere_username);
		registerePassword=(EditText)v.findViewById(R.id.registere_password);
		registereMatchPassword=(EditText)v.findViewById(R.id.registere_match_password);
		registereVailDateTextView=(EditText)v.findViewById(R.id.registere_validate_editText);
		regist_textView=(TextView)v.findViewById(R.id.regist_textView);
		regist_textView.setText("重置密码");
		
	}
	
	@OnClick(R.id.registe_btn)
	public void onClickTemp(View v) {
		Log.i(TAG, "in=========click");
		
		// Checks run in order and only the first failing one shows its alert; the loading dialog
		// and the reset request start only when all pass.
		registe_phone_str=registereUsername.getText().toString();
		rpwd=registerePassword.getText().toString();
		rmpwd=registereMatchPassword.getText().toString();
		registereVail=registereVailDateTextView.getText().toString();
		
		if (!ToolUtils.isMobileNO(registe_phone_str)){
			Dialog.showAlert("请填写正确的手机号码！", context);
		}else if (rpwd.length() != 6){
			Dialog.showAlert("密码只能设为6位",context);
		}else if(rpwd.trim().equals("")){
			Dialog.showAlert("请先设置密码",context);
		}else if(!rpwd.equals(rmpwd)){
			Dialog.showAlert("密码验证错误",context);
		}else if(registereVail.trim().equals("")){
			Dialog.showAlert("请填写正确信息",context);
		}else{
			// The loading dialog is kept in a field so the resetpassword callbacks can dismiss it
			// on success or failure.
			loading=Dialog.showLoadingDialog(getActivity());
			resetpassword(registe_phone_str,rpwd,registereVail);
		}
		
	}
	
	
	@OnClick(R.id.validate_btn)
	public void onClickVaildate(View v) {
		boolean isReValidate=false;
		Log.i(TAG, "===date"+String.valueOf(new Date().getTime()-vailDateTime));
		// Cooldown example: after a success at time t, a click at t+45000 ms gives 45000 < 60000
		// and shows the wait alert. vailDateTime changes only on success, so a failed request
		// starts no cooldown.
		if(new Date().getTime()-vailDateTime>=60000){
			
			registe_phone_str=registereUsername.getText().toString();
			rpwd=registerePassword.getText().toString();
			rmpwd=registereMatchPassword.getText().toString();
			registereVail=registereVailDateTextView.getText().toString();
			
			registereVail=registereVailDateTextView.getText().toString();
			// Same checks as the reset button except the code, which this request is meant to
			// obtain.
			if (!ToolUtils.isMobileNO(registe_phone_str)){
				Dialog.showAlert("请填写正确的手机号码！", context);
			}else if (rpwd.length() != 6){
				Dialog.showAlert("密码只能设为6位",context);
			}else if(rpwd.trim().equals("")){
				Dialog.showAlert("请先设置密码",context);
			}else if(!rpwd.equals(rmpwd)){
				Dialog.showAlert("密码验证错误",context);
			}else{
				loading=Dialog.showLoadingDialog(getActivity());
				getVailMsg(registe_phone_str,rpwd,isReValidate);
			}
			
		}else{
			Dialog.showAlert("60秒内只能获取一次验证码", context);
		}
			
	}
	
	@OnClick(R.id.back_btn)
	public void onClickgotoLogin(View v) {
		((FragmentActivity) context).getSupportFragmentManager().popBackStack();
		
		
	}
	
	private void getVailMsg(String loginName,String pwd,boolean isReview){
		
		Log.i(TAG, "in click");
		
		String httpUrl="https://api.calderio.io/v1/user/applyResetpassword.json";
		
		JSONObject postParam = new JSONObject();
		// The isReview argument is overwritten here, so need_validate is always sent as true.
		isReview=true;
		try {
			postParam.put("login_id", loginName);
			postParam.put("password", pwd);
			postParam.put("need_validate", isReview);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		HttpUtils http = new HttpUtils();
		
		http.configTimeout(Const.HTTP_TIMEOUT);
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
		// The request signature comes fresh from ToolUtils for each request.
		params.addHeader("X-Request-Sign",ToolUtils.getRequestSign());
		
		try {
			// Sends the JSON text as a UTF-8 body; the caught exception can only come from an
			// unsupported charset name.
			params.setBodyEntity(new StringEntity(postParam.toString(),"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		
		http.send(HttpRequest.HttpMethod.POST, httpUrl,params, new RequestCallBack<String>() {
			

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
						
				Log.i(TAG, "====="+responseInfo.result);
				// Dismisses before the isAdded check so the dialog closes even when the fragment
				// is detached. The rest needs getResources and the views, which need an attached
				// fragment.
				loading.dismiss();
				if (!isAdded()) return;
				vailDateTime=new Date().getTime();
				
				Dialog.showAlert("验证码发送成功！",context);
				// Starts the count at 60 and runs the first tick at once via post, so the label
				// moves to 59 almost immediately.
				timer=60;
				validate_btn.setBackground(getResources().getDrawable(R.drawable.graybg_btn));
				validate_btn.setEnabled(false);
				validate_btn.setText(60+"");
				updateHandler.post(updateThread);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
				loading.dismiss();
				// Failure leaves vailDateTime and the button untouched, so the user can ask again
				// right away.
				Dialog.showAlert("验证码发送失败！", context);
			}
		});
		
	}

	
	private void resetpassword(String loginName,String pwd,final String vaildate)
	{
		Log.i(TAG, "in click");
		
		String httpUrl="https://api.calderio.io/v1/user/resetpassword.json";
		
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
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
		params.addHeader("X-Request-Sign",ToolUtils.getRequestSign());
		
		try {
			params.setBodyEntity(new StringEntity(postParam.toString(),"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		
		http.send(HttpRequest.HttpMethod.POST, httpUrl,params, new RequestCallBack<String>() {
			

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
						
				loading.dismiss();
				
				// Only the OK button acts: it pops this fragment off the back stack, returning to
				// the previous one.
				Dialog.showDialog("提示", "重置密码成功！", R.drawable.alert_dialog_icon, "确定", null, context, new AlertCallBack() {
					
					@Override
					public void onOkClick() {
						((FragmentActivity) context).getSupportFragmentManager().popBackStack();
					}
					
					@Override
					public void onCancelClick() {
						
					}
				});
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				loading.dismiss();
				Log.i(TAG, String.valueOf(msg));
				Dialog.showAlert("操作失败，请重试！", context);
			}

			@Override
			public void onStart() {
			}
		});
	}

	
	/**
	 * One countdown tick: it lowers timer, asks the Handler to redraw, and schedules itself one
	 * second later until timer reaches 0.
	 */
	Runnable updateThread = new Runnable() {  
       public void run(){  
           //更新界面  
           Message msg = updateHandler.obtainMessage();     
           // Clamps at 0 so a tick never drives the counter negative.
           if (timer>0) {  
        	   timer=timer-1;
           }
           // The message carries no data; handleMessage reads timer directly.
           updateHandler.sendMessage(msg);  
           //每1s更新一次  
           updateHandler.postDelayed(updateThread, 1000);  
           
           // The repost happens before this check, so removeCallbacks cancels the tick just
           // scheduled. Example: the tick taking timer from 1 to 0 posts once more, then removes
           // that post.
           if (timer==0) {
        	   updateHandler.removeCallbacks(updateThread);  
		   }
           
       }  
    };  
    
    /**
     * A no-argument Handler is bound to the Looper of the thread constructing the fragment, and
     * handleMessage updates the button on it.
     */
    Handler updateHandler = new Handler() {  
        @Override    
        public void handleMessage(Message msg) {  
			// At 0 the button returns to its green, enabled state with no text; otherwise it shows
			// the remaining seconds.
			if (timer == 0) {
				validate_btn.setText("");
				validate_btn.setBackground(getResources().getDrawable(R.drawable.greenbg_button));
				validate_btn.setEnabled(true);
				
			} else {
				validate_btn.setText(String.valueOf(timer));
				
			}   
        }  
   };  
	 
	 @Override    
	    public void onDestroyView() {  
		 Log.i(TAG, "====in destroy===");
		 if (updateHandler!=null) {
		        // Drops any pending tick so no countdown work touches the destroyed views.
		        updateHandler.removeCallbacks(updateThread);  
			}
		 
	        super.onDestroyView();  
	    } 
	
}

/*
 * Runs the password step of adding an air cleaner: the user enters the device's 4-character
 * password, `caldeRioApi.pairing` contacts the device at the stored IP, and its JSON reply arrives
 * in `easyApiPairingHandler`. On code 200 or 300 a `Timer` repeatedly calls `Authorize`, which
 * posts an MD5 activation token to the cloud's authorize endpoint. The first successful HTTP reply
 * stops the timer and opens `MainTabActivity`. If none succeeds within 20 seconds, a failure alert
 * is shown instead. The `timer` and `loading` fields are shared between the handler, the timer
 * tasks, the HTTP callbacks and `onDestroyView`.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calderio.android.CaldeRioApi;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import net.zensara.sdevice.aircleaner.FindDeviceActivity;
import net.zensara.sdevice.aircleaner.MainTabActivity;
import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Dialog;
import net.zensara.ugenframework.Storage;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_device_setPassword extends BaseFragment{

		private static String TAG = "=====Fragment_device_setPassword.class====";
		private Context context;
		private View view;
		private String ip =null;
		private String bssid =null;
		private String loginName = null;
		private String userToken =null;
		private ProgressDialog loading = null;
		private CaldeRioApi caldeRioApi;
		private Timer timer;
		
		
		String device_pwd = null;
		
	    public Fragment_device_setPassword(){
	    }

	    /**
	     * Copies ip and bssid into the argument bundle as well as the fields, so `onCreateView`
	     * can read them back from the arguments when the system recreates the fragment through the
	     * empty constructor.
	     */
	    public Fragment_device_setPassword(String ip , String bssid){
	    	this.ip = ip;
	    	this.bssid = bssid;
	    	Bundle args = new Bundle();
	    	args.putString("ip", ip);
	    	args.putString("bssid", bssid);
	    	setArguments(args);
	    }
		 
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
				// The layout is inflated through BaseFragment's four-argument `onCreateView`, so
				// the click handlers bound by `@OnClick` refer to views inside this layout.
				view = super.onCreateView(inflater , R.layout.device_set_password, container, false);
				context=getActivity();
				ip = getArguments().getString("ip");
				bssid = getArguments().getString("bssid");
				setTitle("添加设备");
				
				loginName = Storage.get4prefs(context, "loginName", String.class).toString();
				userToken = Storage.get4prefs(context, "userToken", String.class).toString();
		
				// The host activity must be a `FindDeviceActivity`, otherwise this cast throws.
				// The pairing API object is shared with that activity, not created here.
				caldeRioApi = ((FindDeviceActivity)context).getCaldeRioApi();
				return view;
		}
		
		@OnClick(R.id.set_password_button)
		public void onClickTemp(View v)
		{
			
			EditText device_pwd_EditText = (EditText) view.findViewById(R.id.device_pwd_EditText);
			// Stored in a field because `Authorize` later needs the same password to build the
			// activation token for code 200.
			device_pwd =  device_pwd_EditText.getText().toString();
			
			// Only an exact length of 4 is accepted. For example, "123" or "12345" shows the alert
			// and sends no pairing call.
			if(device_pwd.length() == 4)
			{
				//显示加载框
				loading = Dialog.showLoadingDialog(context) ;
				caldeRioApi.pairing(ip, loginName, device_pwd, easyApiPairingHandler);
			}else{
				Dialog.showAlert("设备密码不能大于或小于4位！", context);
			}
		
			
			
		}
		
		@OnClick(R.id.add_set_password_back)
		public void onClickBack(View v)
		{
			Log.i(TAG, "in=========");
			getActivity().onBackPressed();
			
		}
	
		
		/**
		 * Receives the pairing result; `msg.obj` must be a JSON string with a "code" field. Any
		 * JSON parse failure ends in the same retry alert as an unknown code.
		 */
		private Handler easyApiPairingHandler= new Handler(){
			public void handleMessage(final Message msg){
				String  result = msg.obj.toString();
				JSONObject obj;
				String code;
				try {
					obj = new JSONObject(result);
					code =  obj.get("code").toString();
					
					Log.i(TAG,"paring result : "+code);
					
					if(code.equals("300") || code.equals("200") )
					{
						// Cancels a timer left by an earlier pairing result, so a second result
						// does not leave two polling loops running.
						if (timer != null) timer.cancel();
						timer = new Timer();
				        // `Authorize` first runs after 5 ms and then every 3000 ms on the timer's
				        // background thread. That gives attempts at about 5, 3005, … 18005 ms,
				        // roughly seven, before the 20-second deadline task runs.
				        timer.schedule(new TimerTask() {
				            @Override
				            public void run() {
				            	//authorize 请求  激活设备
						    	Authorize(code);
				            }
				        },5,3000);
				    
				        //20秒后提示激活失败
				        timer.schedule(new TimerTask() {
				            @Override
				            public void run() {
				                // The deadline task runs on the timer thread, so it posts the
				                // dismiss and alert to this handler's thread. It then cancels the
				                // timer, which also stops further `Authorize` attempts.
				                easyApiPairingHandler.post(new Runnable() { public void run() {
				    			//关闭提示
				                loading.dismiss();
				            	Dialog.showAlert("激活失败，请重试！", context);
				                }});
				                
				                timer.cancel();
				            }
				        },20000);
				    	
					}else if(code.equals("201")){
						//关闭提示
			            loading.dismiss();
						//显示提示设备密码错误
			            Dialog.showAlert("该设备已被激活，请输入正确的设备密码！", getActivity());  
					}else{
			            loading.dismiss();
			            Dialog.showAlert("激活失败，请重试！", context);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					loading.dismiss();
					Dialog.showAlert("激活失败，请重试！", context);
				}
					
			}
	    };
	    
	    
	    
	    /**
	     * Builds the activation token from the pairing code and sends one asynchronous authorize
	     * POST. Repeated calls come only from the timer, and success is handled in the callback
	     * below.
	     */
	    private void Authorize(final String code)
	    {
	    	Log.i(TAG,"in Aauthorize");
	    	JSONObject  postParam  = new JSONObject ();
			try {
				
				
				Log.i(TAG,"loginName"+loginName+"=====bssid" +bssid);
		    	
				String active_token ;
				
				// For code 200 the token hashes bssid, login name and device password
				// concatenated. For example, bssid "aa:bb", loginName "u" and password "1234" give
				// `markMd5("aa:bbu1234")`. Any other code, here 300, hashes the bssid alone.
				if(code.equals("200"))
				{
					 active_token = ToolUtils.markMd5(bssid+loginName+device_pwd);
				}else
				{
					 active_token = ToolUtils.markMd5(bssid);
				}
				
				postParam.put("active_token",active_token);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpUtils http = new HttpUtils();
			http.configTimeout(Const.HTTP_TIMEOUT);
			RequestParams params = new RequestParams();   
			
			params.addHeader("Content-Type", "application/json");
			// The user token read from preferences in `onCreateView` authorises the request to the
			// cloud API.
			params.addHeader("Authorization", "token "+userToken);
			params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
			params.addHeader("X-Request-Sign",ToolUtils.getRequestSign());
			 
			try {
				params.setBodyEntity(new StringEntity(postParam.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
	        http.send(HttpRequest.HttpMethod.POST,
	        		
	                "https://api.calderio.io/v1/key/authorize.json",
	                params,
	    	            new RequestCallBack<String>() {
	    	                @Override
	    	                public void onStart() {
	    	                }
	    	                
	    	                @Override
	    	                public void onSuccess(ResponseInfo<String> responseInfo) {

	    	                	
	    	                	try {
		    						
	    	                		// Skips all handling once the host activity is finishing, for
	    	                		// example after an earlier success has already called
	    	                		// `finish()`.
	    	                		if (((Activity) context).isFinishing()) return;
	    	                		Log.i(TAG , " in testAauthorize onSuccess");
	    	                		Log.i(TAG , "===="+"insuccess"+responseInfo.result);
	    	                        //关闭提示
				                    loading.dismiss();
				                    
				                    // The dialog is dismissed and the timer cancelled before the
				                    // body is parsed. A reply that is not JSON therefore stops
				                    // polling but skips only the navigation below.
				                    timer.cancel();
	    	                		new JSONObject (responseInfo.result);
		                        
	    	                		Intent screen = new Intent(context, MainTabActivity.class); 
	    	                		context.startActivity(screen);
	    	    		    		((Activity) context).finish();
			                        
		    					} catch (JSONException e) {
		    						e.printStackTrace();
		    					}
	    	            
	    	                }
	    	                
	    	                @Override
	    	                public void onFailure(HttpException error, String msg) {
	    	                		
		    	                	// A failed request only logs here; the timer keeps retrying
		    	                	// until a success or the 20-second deadline.
		    	                	Log.i(TAG , " in  testAauthorize onFailure");
		       	             		Log.i(TAG ,"message==="+ msg);
		       	             		Log.i(TAG ,"httperror====" +error.toString());
		       	         	
	    	                }

	    	                @Override
	    	                public void onLoading(long total, long current, boolean isUploading) 
	    	                {
	    	                	
	    	                }
	    	                
	    	            });
	    }
	
		@Override
		public void onDestroyView() {
			// Stops the polling and deadline tasks when the view goes away, so they stop calling
			// `Authorize` and touching the loading dialog after the fragment's view is destroyed.
			if (timer != null) timer.cancel();
			super.onDestroyView();
		}
	
}

/*
 * Collects free-text feedback and sends it as a JSON body `{"content": ...}` in an authorised POST
 * to the app feedback endpoint. A loading dialog covers the request and is dismissed in both the
 * success and failure callbacks, each of which then shows a result alert.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Dialog;
import net.zensara.ugenframework.Storage;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_feedback extends BaseFragment {

	private static String TAG = "=====Fragment_feedback.class====";
	private Context context;
	private EditText feedbackEditView;
	private ProgressDialog loading;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater , R.layout.fragment_feedback, container, false);
		context=getActivity();
		setTitle("意见反馈");
		initView(view);
		return view;
	}
	
	private void initView(View view) {
		
		feedbackEditView = (EditText)view.findViewById(R.id.feedback_editView);
	}
	
	
	
	
	 @OnClick(R.id.feedback_button)
	 public void onClickTemp(View v)
	 {
	    	String content = feedbackEditView.getText().toString();	

			// Whitespace-only input is rejected, but accepted text is sent exactly as typed,
			// without trimming. The loading dialog is created before `feedback` so both HTTP
			// callbacks have a dialog to dismiss.
			if(!content.trim().equals(""))
			{
				
				loading = Dialog.showLoadingDialog(context);
				
				feedback(content);
				
			}else{
				
				Dialog.showAlert("意见反馈不能为空", context);
			}

			
	 }
	 
	 private void feedback(String content){
			
		 	// The user token is read from preferences at send time rather than cached, so it
		 	// reflects the stored value at each submission.
		 	String userToken = Storage.get4prefs(context, "userToken", String.class).toString();
		 
			// If `put` fails, the exception is only printed and an empty JSON object would be
			// sent.
			JSONObject  postParam  = new JSONObject ();
			try {
				postParam.put("content" , content);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpUtils http = new HttpUtils();
			
			http.configTimeout(Const.HTTP_TIMEOUT);
			RequestParams params = new RequestParams();   
			
			params.addHeader("Content-Type", "application/json");
			params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
			params.addHeader("X-Request-Sign",ToolUtils.getRequestSign());
			// Same header set as the device authorize request: JSON content type, application id,
			// per-request signature from `ToolUtils` and the user token.
			params.addHeader("Authorization", "token "+userToken);
			
			try {
				// The body is encoded as UTF-8 so Chinese feedback text is sent intact. An
				// encoding failure is only printed, leaving the request without a body.
				params.setBodyEntity(new StringEntity(postParam.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
	        http.send(HttpRequest.HttpMethod.POST,
	                "https://api.calderio.io/v1/app/feedback.json",
	                params,
    	            new RequestCallBack<String>() {
    	                @Override
    	                public void onStart() {
    	                }
    	                
    	                @Override
    	                public void onSuccess(ResponseInfo<String> responseInfo) {

    	                					//关闭提示
    	                    				loading.dismiss();
    	                    				
    	                    				Dialog.showAlert("你的意见已经成功提交", context);
    			                        
    					            
    	                }
    	                
    	                @Override
    	                public void onFailure(HttpException error, String msg) {
    	                	//关闭提示
		     				loading.dismiss();
		     				
		     				Dialog.showAlert("提交失败，请重试！", context);
    	                	
    	                }

    	            });
	}
	
}

/*
 * Changes the signed-in user's password. onClickTemp trims and checks the three fields, then
 * resetPassword POSTs the stored login name with the old and new passwords as JSON. Both callbacks
 * dismiss the loading dialog that the click stored. On success a confirmation dialog appears, and
 * its button pops this fragment off the back stack. On failure a retry alert is shown.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

public class Fragment_resetpassword extends BaseFragment {

	private static String TAG = "=====Fragment_setpassword.class====";
	private Context context;
	private EditText oldpassword;
	private EditText newpassword;
	private EditText new_commit_password;
	private ProgressDialog loading;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, R.layout.fragment_setpassword,container, false);
		context = getActivity();

		setTitle("修改密码");
		initView(view);

		return view;

	}
	private void initView(View view){
		oldpassword = (EditText) view.findViewById(R.id.old_password_editText);
		newpassword = (EditText) view.findViewById(R.id.new_password_editText);
		new_commit_password = (EditText) view.findViewById(R.id.new_commit_password_editText);
	}


	@OnClick(R.id.registgert_save_button)
	public void onClickTemp(View v){
		// Values are trimmed before they are checked and sent, so leading or trailing spaces never
		// become part of a password.
		String oldpasswordStr = oldpassword.getText().toString().trim();
		String newpasswordStr = newpassword.getText().toString().trim();
		String new_commit_passwordStr = new_commit_password.getText().toString().trim();
		// Checks stop at the first failure. Only the new password must be exactly six characters;
		// the old one only has to be non-blank, so "12" passes here.
		if(oldpasswordStr.equals("")){
			Dialog.showAlert("密码不能为空！", context);
			return;
		}else if(newpasswordStr.length()!=6){
			Dialog.showAlert("密码只能设为6位", context);
			return;
		}else if(!newpasswordStr.equals(new_commit_passwordStr)){
			Dialog.showAlert("确认密码错误", context);
			return;
		}else{
			loading = Dialog.showLoadingDialog(getActivity());
			// The login name is read from the preference key loginName, and toString() is called
			// directly on the stored value.
			String loginname = Storage.get4prefs(context,"loginName", String.class).toString();
			resetPassword(loginname, oldpasswordStr, newpasswordStr);
		}


	}


	private void resetPassword(String loginname,String oldpassword,String newpassword){
		// The body keys are login_id, oldpassword and newpassword. The header and entity setup
		// below matches the registration requests.
		JSONObject postParam = new JSONObject();
		try {
			postParam.put("login_id", loginname);
			postParam.put("oldpassword", oldpassword);
			postParam.put("newpassword", newpassword);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpUtils http = new HttpUtils();
		http.configTimeout(Const.HTTP_TIMEOUT);
		RequestCallBack<String> callBack = new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				loading.dismiss();

				// Built on the activity saved in onCreateView. The back-stack pop waits for the
				// user to press confirm, not just for the network result.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("密码修改成功！");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((FragmentActivity)context).getSupportFragmentManager().popBackStack();
					}
				});
				builder.create().show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				loading.dismiss();
				Dialog.showAlert("操作失败，请重试！", getActivity());
			}

			@Override
			public void onStart() {

			}

		};
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
		// A fresh request sign is computed for each call, just before sending.
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());
		try {
			params.setBodyEntity(new StringEntity(postParam.toString(),"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		http.send(
				HttpRequest.HttpMethod.POST,
				"https://api.calderio.io/v1/user/changepassword.json"
				,
				params,
				callBack );

	}


}

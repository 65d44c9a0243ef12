/*
 * Login screen: it checks that the entered name is a mobile number and the password is not empty,
 * then hands both to MainActivity.login. Two other buttons push the registration fragment or the
 * password-reset fragment.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lidroid.xutils.view.annotation.event.OnClick;

import net.zensara.sdevice.aircleaner.MainActivity;
import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Dialog;

public class Fragment_login extends BaseFragment {

	private static String TAG = "=====Fragment_login.class====";
	private EditText loginNameEdit, loginPassword;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, R.layout.fragment_login,
				container, false);
		context = getActivity();
		hideTitlebar();

		loginNameEdit = (EditText) view.findViewById(R.id.login_loginName);
		loginPassword = (EditText) view.findViewById(R.id.login_loginpassword);
		return view;
	}

	/**
	 * Only the first failing check alerts. On success the host activity is cast to MainActivity,
	 * so this fragment must be hosted by it.
	 */
	@OnClick(R.id.login)
	public void onClickTemp(View v) {

		String loginNameEditString = loginNameEdit.getText().toString();
		String loginPasswordString = loginPassword.getText().toString();

		if (!ToolUtils.isMobileNO(loginNameEditString)) {
			Dialog.showAlert("请填写正确的手机号码！", context);
		} else if (loginPasswordString.equals("")) {
			Dialog.showAlert("密码不能为空！", context);
		} else {

			((MainActivity) getActivity()).login(loginNameEditString,
					loginPasswordString);
		}

	}

	@OnClick(R.id.gotoRegist)
	public void onClick(View v) {
		Log.i(TAG, "in=========click");
		Fragment newFragment = new Fragment_registe();
		push(newFragment, true);

	}

	@OnClick(R.id.forget)
	public void onClickforget(View v) {
		Log.i(TAG, "in=========click");
		Fragment newFragment = new Fragment_forgetPassword();
		push(newFragment, true);

	}

}

/*
 * Collects Wi-Fi credentials for adding a device. It pre-fills a read-only SSID when one is
 * connected, lets the user toggle password visibility, and on next pushes
 * Fragment_device_searchList with the SSID, password and an empty device name.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calderio.android.CaldeRioApi;
import com.calderio.android.utils.CaldeRioWifiManager;
import com.lidroid.xutils.view.annotation.event.OnClick;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.ugenframework.Dialog;

/**
 * 登录设备配置网络wifi 界面
 */
public class Fragment_device_login extends BaseFragment {
	private static String TAG = "=====Fragment_login.class====";

	private Context context;
	private CaldeRioWifiManager mWifiManager = null;
	private EditText mSSIDInputField = null;
    private EditText mPasswordInputField = null;
    /**
     * true means the next click reveals the password; each click flips it.
     */
    private Boolean showpassword = true;
    private Button showpwdBtn = null;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, R.layout.device_login,
				container, false);
		context=getActivity();
		mWifiManager = CaldeRioApi.getWiFiManagerInstance(context);
        // Only warns; the screen is still set up when Wi-Fi is off.
        if (!mWifiManager.isWifiConnected()) {
            Dialog.showAlert("请检查网络状态..", context);
        }
        setTitle("添加设备");
        // initViews must run before initData, which writes into mSSIDInputField.
        initViews(view);
        initData();
		return view;
	}

    @OnClick(R.id.device_login_next_btn)
    public void onClickTemp(View v) {
    	// The third argument, the device name, is always empty from this screen.
    	push(new Fragment_device_searchList(mSSIDInputField.getText().toString(),
    			mPasswordInputField.getText().toString(), ""), true);
    }
    
    @OnClick(R.id.device_login_showpwd_btn)
    public void onClickShowPwd(View v) {
    	if (showpassword) {
    		// HideReturnsTransformationMethod shows the text in plain form.
    		mPasswordInputField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    		showpassword = false;
    	}
    	else{
    		mPasswordInputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    		showpassword = true;
    	}
    }
    
    private void initViews(View view) {
    	mSSIDInputField = (EditText) view.findViewById(R.id.device_login_wifi_ssid_input);
        mPasswordInputField = (EditText) view.findViewById(R.id.device_login_wifi_pwd_input);
        // Clicks arrive through the OnClick annotation, not through this field.
        showpwdBtn = (Button) view.findViewById(R.id.device_login_showpwd_btn);
    }
    
	private void initData() {
        // A known SSID is locked read-only; without one the user types it in.
        if ((mWifiManager.getCurrentSSID() != null) && mWifiManager.getCurrentSSID().length() > 0) {
            mSSIDInputField.setText(mWifiManager.getCurrentSSID());
            mSSIDInputField.setEnabled(false);
            mSSIDInputField.setFocusable(false); // 只读
            mSSIDInputField.setFocusableInTouchMode(false);
        }

	}
}

/*
 * Builds the Wi-Fi setup screen, pre-filling the SSID from the current connection and the gateway
 * IP from the CaldeRio Wi-Fi manager. On btn2 it passes the SSID, password and device name the
 * user entered to a pushed Fragment_device_search.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calderio.android.CaldeRioApi;
import com.calderio.android.utils.CaldeRioWifiManager;
import com.lidroid.xutils.view.annotation.event.OnClick;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.ugenframework.Dialog;

/**
 * wifi配置页面
 */
public class Fragment_device_config extends BaseFragment {
	private static String TAG = "=====Fragment_device_config.class====";

	private Context context;
	private CaldeRioWifiManager mWifiManager = null;
	private EditText mSSIDInputField = null;
    private EditText mPasswordInputField = null;
    private TextView mGateWayIPInputField = null;
    /**
     * Public, unlike the other inputs; read here as the third argument of the pushed search
     * fragment.
     */
    public EditText mDeviceNameInputField = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, R.layout.air_config,
				container, false);
		
		context=getActivity();
		mWifiManager = CaldeRioApi.getWiFiManagerInstance(context);
        // Only warns; the screen is still built and filled when Wi-Fi is off.
        if (!mWifiManager.isWifiConnected()) {
            Dialog.showAlert("请检查网络状态..", context);
        }
        // initViews must run before initData, which writes into the fields it assigns.
        initViews(view);
        initData();
		return view;
	}

	private void initData() {
        // When an SSID is known it is locked read-only; otherwise the field stays editable for
        // manual entry.
        if ((mWifiManager.getCurrentSSID() != null) && mWifiManager.getCurrentSSID().length() > 0) {
            mSSIDInputField.setText(mWifiManager.getCurrentSSID());
            mSSIDInputField.setEnabled(false);
            mSSIDInputField.setFocusable(false); // 只读
            mSSIDInputField.setFocusableInTouchMode(false);
        }
        
		// Set whether or not an SSID was found.
		mGateWayIPInputField.setText(mWifiManager.getGatewayIpAddress());

	}

	private void initViews(View view) {
		mSSIDInputField = (EditText) view.findViewById(R.id.config_ssid_input);
        mPasswordInputField = (EditText) view.findViewById(R.id.config_passwd_input);
        mGateWayIPInputField = (TextView) view.findViewById(R.id.config_gateway_input);
        mDeviceNameInputField = (EditText) view.findViewById(R.id.config_device_name_input);
	}
	
	
	@OnClick(R.id.btn2)
	public void onBtn2Click(View v) {
		//ssid, pwd, name
		push(new Fragment_device_search(mSSIDInputField.getText().toString(),
				mPasswordInputField.getText().toString(), mDeviceNameInputField.getText().toString()), true);
	}
}

/*
 * Shows the signed-in user's devices in a list and lets the user rename or delete one.
 * onCreateView reads the stored token, opens a loading dialog and calls getDevice, which posts to
 * the device-list endpoint and, on a JSON array reply, replaces devices and rebuilds the rows
 * through inputListView. Tapping a row stores its position in device_index and opens an action
 * sheet; rename calls setDeviceName and a confirmed delete calls delDevice, each posting the
 * device_id at that index and calling getDevice again on success. All three requests send the same
 * headers: JSON content type, the token, an application id and a request sign.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Callback;
import net.zensara.ugenframework.Dialog;
import net.zensara.ugenframework.JsonHelper;
import net.zensara.ugenframework.Storage;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_device_mangage extends BaseFragment implements
		ActionSheet.ActionSheetListener {
	private Context context;
	private static String TAG = "=====Fragment_userinfo.class====";
	/**
	 * Replaced by the list of each getDevice reply once it is read whole, just before the rows are
	 * built from it, so the rows always match it.
	 */
	private List<Map<String, Object>> devices = new ArrayList<Map<String, Object>>();;
	private String userToken;
	/**
	 * Position of the last tapped row, set by inputListView's item listener and read by delDevice
	 * and setDeviceName to pick the entry of devices; it is valid because rows are built one per
	 * entry, in the order of devices.
	 */
	private int device_index;
	String loginName;
	private int atcion_btn_index;
	private EditText dialogEditText;
	private ListView list;
	/**
	 * Shared progress dialog: each request path dismisses it when it ends, and the rename button
	 * replaces it with a new one before sending.
	 */
	private ProgressDialog loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater,
				R.layout.device_manage_list, container, false);
		context = this.getActivity();
		setTitle("我的设备");
		list = (ListView) view.findViewById(R.id.device_listView);

		// 获取userToken
		userToken = Storage.get4prefs(context, "userToken", String.class)
				.toString();

		// Opened before the first request so that getDevice's callbacks have a dialog to dismiss.
		loading = Dialog.showLoadingDialog(context);

		getDevice();

		return view;

	}

	/**
	 * onOtherButtonClick treats index 0 as rename and 1 as delete, matching the order of the
	 * titles given here.
	 */
	public void showActionSheet() {
		ActionSheet.createBuilder(context,
				((FragmentActivity) context).getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("重命名", "删除").setCancelableOnTouchOutside(true)
				.setListener(this).show();
	}

	@Override
	public void onDestroyView() {
		setTitleBarRightBtn("", null);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	}

	/**
	 * Index 0 opens a text dialog for the new name, index 1 asks for confirmation before deleting;
	 * any other index does nothing.
	 */
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {

		if (index == 0) {

			new AlertDialog.Builder(context)
					.setTitle("请输入")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(dialogEditText = new EditText(context))
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// This dialog stays up through the rename: setDeviceName's
									// failure callback dismisses it, and on success getDevice
									// dismisses it once the reloaded list is handled.
									loading = Dialog.showLoadingDialog(context);
									String device_name = dialogEditText
											.getText().toString();

									setDeviceName(device_name);

								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									loading.dismiss();
								}
							}).show();

		} else if (index == 1) {

			Dialog.showDialog("提醒", "确认是否删除设备！",
					R.drawable.alert_dialog_icon, "确定", "取消", context,
					new Callback.AlertCallBack() {

						public void onOkClick() {

							// No new loading dialog is opened here; delDevice's callbacks dismiss
							// whatever the loading field holds.
							delDevice();
						}

						public void onCancelClick() {

							loading.dismiss();
						}
					});

		}

	}

	/**
	 * Posts the device_id of the entry at device_index to the delete endpoint; on success it shows
	 * an alert and reloads through getDevice, on failure it only dismisses loading and logs the
	 * message. devices.get throws IndexOutOfBoundsException if device_index is not a valid
	 * position.
	 */
	protected void delDevice() {

		HttpUtils http = new HttpUtils();

		// 设置超时
		http.configTimeout(Const.HTTP_TIMEOUT);

		// 设置POST表单值
		JSONObject postParam = new JSONObject();
		try {
			postParam.put("device_id", devices.get(device_index).get("device_id")
					.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 设置请求头部
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("Authorization", "token " + userToken);
		params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
		// A sign is requested from ToolUtils for each request rather than kept in a field.
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());
		try {
			// The body is the JSON text in UTF-8, e.g. {"device_id":"42"} for a device whose id is
			// 42.
			params.setBodyEntity(new StringEntity(postParam.toString(),
					"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		http.send(HttpRequest.HttpMethod.POST,
				"https://api.calderio.io/v1/device/delete.json", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(TAG, "in insuccess");

						Dialog.showAlert("设备删除成功！",context);

						// getDevice only starts its request, so loading is dismissed here before
						// the reloaded list arrives.
						getDevice();
						loading.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						loading.dismiss();
						Log.i(TAG, "in error");
						Log.i(TAG, String.valueOf(msg));
					}
				});
	}

	/**
	 * Builds the same request as delDevice plus an alias field and sends it to the modify
	 * endpoint; device_id 42 renamed to Bedroom gives the fields device_id "42" and alias
	 * "Bedroom".
	 */
	protected void setDeviceName(String device_name) {

		HttpUtils http = new HttpUtils();

		// 设置超时
		http.configTimeout(Const.HTTP_TIMEOUT);

		// 设置POST表单值
		JSONObject postParam = new JSONObject();
		try {
			postParam.put("device_id", devices.get(device_index).get("device_id")
					.toString());
			postParam.put("alias", device_name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i(TAG, devices.get(device_index).get("device_id").toString());
		Log.i(TAG, "device_name====" + device_name);

		// 设置请求头部
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("Authorization", "token " + userToken);
		params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());
		try {
			params.setBodyEntity(new StringEntity(postParam.toString(),
					"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		http.send(HttpRequest.HttpMethod.POST,
				"https://api.calderio.io/v1/device/modify.json", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(TAG, "in insuccess");

						// Leaves loading open; getDevice dismisses it when its reply or failure
						// arrives.
						getDevice();
						Dialog.showAlert("设备名字修改成功",context);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						loading.dismiss();
						Log.i(TAG, "in error");
						Log.i(TAG, String.valueOf(msg));
					}
				});
	}

	// 获取设备
	private void getDevice() {

		// Asks for the whole device list with no body; every outcome of the reply, including a
		// parse error, dismisses loading.
		HttpUtils http = new HttpUtils();

		// 设置超时
		http.configTimeout(Const.HTTP_TIMEOUT);

		// 设置请求头部
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		params.addHeader("Authorization", "token " + userToken);
		params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
		params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());

		http.send(HttpRequest.HttpMethod.POST,
				"https://api.calderio.io/v1/device/devices.json", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {

			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					Log.i(TAG, "in insuccess");

					// Expects the response body to be a bare JSON array of device objects;
					// anything else throws JSONException, which keeps the list as it was.
					JSONArray jsonArray = new JSONArray(
							responseInfo.result);
					// 声明一个设备列表
					List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
					// Every element must be a JSON object: one that isn't throws JSONException and
					// the whole reply is dropped, since devices is replaced only after the loop.
					for (int i = 0; i < jsonArray.length(); i++) {

						Map<String, Object> device = new ArrayMap<String, Object>();
						
						JSONObject deviceJsonObject = jsonArray.getJSONObject(i);
						
						String device_id = JsonHelper.getString(
								deviceJsonObject, "id");

						String alias = JsonHelper.getString(deviceJsonObject,
								"alias");

						// 放入设备信息
						device.put("device_id", device_id);
						device.put("alias", alias);
						device.put("state", false);

						// 添加到设备列表
						loaded.add(device);

						Log.i(TAG, "=======device_id" + device_id + "=======alias"
								+ alias);

					}
					devices = loaded;
					// inputListView reads devices, so it must run after the assignment above.
					inputListView();

					loading.dismiss();

				} catch (JSONException e) {
					e.printStackTrace();
					loading.dismiss();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				loading.dismiss();
				Log.i(TAG, "in error");
				Log.i(TAG, String.valueOf(msg));
				
			}

		});

	}

	/**
	 * Builds one row per entry of devices, in the same order, so a row's position is the index
	 * stored in device_index. Each row gets the purifier icon and the alias, bound to the icon and
	 * title views by the matching order of the key and id arrays. Every reload sets a new adapter
	 * and listener.
	 */
	private void inputListView() {
		
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();  
		for(int i = 0; i < devices.size(); i++){
		    HashMap<String, Object> map = new HashMap<String, Object>();  
		    map.put("device_item_icon", R.drawable.purifier_icon);  
		    String devicesName = devices.get(i).get("alias").toString();
		    // An alias that is the text "null" is shown as the fixed default product name instead.
		    if ( devicesName.equals("null") ) {
		    	devicesName = "KJ705-P空气净化器";
		    }
		    map.put("device_item_title", devicesName);  
		    listItem.add(map);  
		    
		}  
			
		//创建SimpleAdapter以封装List  
		SimpleAdapter listItemAdapter = new SimpleAdapter(context,listItem,R.layout.device_list_item  
	    		,new String[] {"device_item_icon","device_item_title"},   
	    		new int[] {R.id.device_item_icon,R.id.device_item_title}  
	    );  
		  
		list.setAdapter(listItemAdapter); 
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				device_index = position;
				// The action sheet style is applied to the activity's theme before the sheet is
				// built.
				context.setTheme(R.style.ActionSheetStyleIOS6);
				showActionSheet();
			}
		});
	}

}

/*
 * Runs a device discovery screen inside FindDeviceActivity: onCreateView restores ssid, password
 * and deviceName from the arguments, takes the activity's CaldeRioApi, draws a placeholder row and
 * posts runSearchDevice, which registers easyApiSearchHandler and calls discover. Each search
 * message carries one device map; an online one is appended to devices and the table is rebuilt
 * from the whole list, while one that isn't online stops the search. clickListener uses the row
 * index to pick the IP to pair with, and easyApiPairingHandler only logs the reply code.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.calderio.android.CaldeRioApi;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zensara.sdevice.aircleaner.FindDeviceActivity;
import net.zensara.sdevice.aircleaner.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts CaldeRio discovery when the view is created and lists each device reported online;
 * tapping an entry starts pairing with it.
 */
public class Fragment_device_search extends BaseFragment {

    private static String TAG = "=====Fragment_device_search.class====";
    private Context context;
    private CaldeRioApi caldeRioApi;
    private UITableView tableView;
    private String ssid;
    private String password;
    private String deviceName;
    /**
     * Grows by one for each online report and is not cleared here, so a device reported twice gets
     * two rows.
     */
    private List<Map<String, Object>> devices = new ArrayList<Map<String, Object>>();

    public Fragment_device_search() {
    }

    /**
     * Android recreates fragments through the no-argument constructor, so these values are kept
     * in the arguments too.
     */
    public Fragment_device_search(String ssid, String password,
            String deviceName) {
        this.ssid = ssid;
        this.password = password;
        this.deviceName = deviceName;
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putString("password", password);
        args.putString("deviceName", deviceName);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, R.layout.air_search,
                container, false);

        context = this.getActivity();
        ssid = getArguments().getString("ssid");
        password = getArguments().getString("password");
        deviceName = getArguments().getString("deviceName");

        // The host must be an FindDeviceActivity, which owns the shared CaldeRioApi.
        caldeRioApi = ((FindDeviceActivity) context).getCaldeRioApi();

        // tableView is set up here, before any search message can reach easyApiSearchHandler.
        renderView(view);
        searchDevice();
        return view;

    }

    private void renderView(View view) {
        tableView = (UITableView) view.findViewById(R.id.tableView);

        // Placeholder row shown until the first online device clears the table; no click listener
        // is set on the table yet.
        BasicItem item = new BasicItem("device name", "device ip...");
        tableView.addBasicItem(item);

        tableView.commit();
    }

    private UITableView.ClickListener clickListener = new UITableView.ClickListener() {
        @Override
        public void onClick(int index) {
            caldeRioApi.stopSearchDevice();

            // The index matches devices because the rows are rebuilt from devices in order.
            Map<String, Object> device = devices.get(index);
            String ip = device.get("ip").toString();

            Log.i(TAG, "paring : " + ip);
            caldeRioApi.pairing(ip, "10000000000", "111111",
                    easyApiPairingHandler);

            Log.i(TAG, "in=========click");
        }
    };

    private Handler easyApiPairingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is read as JSON text with a code field; text that isn't a JSON object, or
            // one without code, throws JSONException and only prints the stack trace.
            String result = msg.obj.toString();

            try {
                JSONObject resJson = new JSONObject(result);
                Log.i(TAG, "paring result : " + resJson.get("code").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Handler easyApiSearchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message holds one device map with state, name and ip; a false state stops the
            // whole search.
            Map<String, Object> device = (Map<String, Object>) msg.obj;

            if ((Boolean) device.get("state")) {
                // The table is cleared and refilled from all of devices so rows keep the list's
                // order and count; e.g. after a third online report, three rows are drawn.
                tableView.clear();
                devices.add(device);

                for (int i = 0; i < devices.size(); i++) {
                    Map<String, Object> _device = devices.get(i);

                    Log.i(TAG, _device.toString());

                    BasicItem item = new BasicItem(_device.get("name")
                            .toString(), _device.get("ip").toString());
                    tableView.addBasicItem(item);
                }

                tableView.setClickListener(clickListener);
                tableView.commit();

            } else {
                stopSearch();
            }
        }
    };

    private Runnable runSearchDevice = new Runnable() {
        public void run() {
            Log.i(TAG, "ssid:" + ssid + " deviceName:" + deviceName);

            caldeRioApi.setApiSearchListener(easyApiSearchHandler);
            caldeRioApi.discover();
        }
    };

    /**
     * Posting to a Handler made on this thread runs discovery after onCreateView returns rather
     * than inside it.
     */
    private void searchDevice() {
        Handler handlr = new Handler();
        handlr.post(runSearchDevice);
    }

    private void stopSearch() {
        caldeRioApi.stopSearchDevice();
    }

    @OnClick(R.id.air_search_stop)
    public void on_air_search_stop(View v) {
        stopSearch();
    }

    @Override
    public void onDestroyView() {
        // The search is stopped when the view is torn down as well as from the stop button.
        stopSearch();
        super.onDestroyView();
    }

}

/*
 * onCreateView restores the Wi‑Fi values from the arguments, takes the activity's CaldeRioApi,
 * starts the icon animation thread and schedules runSearchDevice one second later, which registers
 * easyApiSearchHandler and starts the search with those values. Each search message brings one
 * device map: an online device whose MAC is not yet listed is appended and every row is rebuilt,
 * an online repeat is ignored, and a report that isn't online stops the search. Tapping a row
 * stops the search and pushes Fragment_device_setPassword with that device's IP and MAC.
 * onDestroyView stops the search, drops a start still pending and interrupts the animation thread.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.calderio.android.CaldeRioApi;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zensara.sdevice.aircleaner.FindDeviceActivity;
import net.zensara.sdevice.aircleaner.R;

/**
 * Runs the CaldeRio search with the given Wi‑Fi credentials, shows unique devices by MAC and opens
 * the password screen for the chosen one, while an icon animates.
 */
public class Fragment_device_searchList extends BaseFragment {

    private static String TAG = "=====Fragment_device_searchList.class====";
    private Context context;
    private CaldeRioApi caldeRioApi;
    private UITableView tableView;
    private String ssid;
    private String password;
    private String deviceName;
    /**
     * Created anew in onCreateView, so each new view starts with an empty list.
     */
    private List<Map<String, Object>> devices = null;
    private Handler searchHandel;
    private ImageView find_logo_view = null;
    private Thread animation;

    /**
     * 切换旋转动画
     */
    private int change = 0;

    /**
     * The four frames cycle in this order; change picks the pair to fade between, e.g. change 3
     * fades from the last frame back to the first.
     */
    private int[] ids = { R.drawable.find_device, R.drawable.find_device_signal,
            R.drawable.find_device_signal1, R.drawable.find_device_signal2 };

    private Drawable[] drawables;

    public Fragment_device_searchList() {
    }

    public Fragment_device_searchList(String ssid, String password, String deviceName) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "===in createView==");
        View view = super.onCreateView(inflater, R.layout.device_search_list, container, false);
        context = this.getActivity();
        ssid = getArguments().getString("ssid");
        password = getArguments().getString("password");
        deviceName = getArguments().getString("deviceName");
        caldeRioApi = ((FindDeviceActivity) context).getCaldeRioApi();
        devices = new ArrayList<Map<String, Object>>();
        setTitle("添加设备");
        renderView(view);
        searchDevice();
        return view;

    }

    private void renderView(View view) {
        tableView = (UITableView) view.findViewById(R.id.searchDeviceTableView);
        tableView.commit();

        find_logo_view = (ImageView) view.findViewById(R.id.device_list_title);

        drawables = new Drawable[ids.length];
        try {

            for (int i = 0; i < ids.length; i++) {
                // If loading one drawable throws, the loop stops there and the later slots stay
                // null.
                drawables[i] = getResources().getDrawable(ids[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The animation thread runs until onDestroyView interrupts it.
        animation = new Thread(new MyRunnable());
        animation.start();
    }

    private UITableView.ClickListener clickListener = new UITableView.ClickListener() {
        @Override
        public void onClick(int index) {
            // 停止搜索设备
            stopSearch();

            // Row positions match devices, since every rebuild adds rows from devices in order.
            Map<String, Object> device = devices.get(index);
            String ip = device.get("ip").toString();
            // The mac value is handed to Fragment_device_setPassword as its second argument.
            String bssid = device.get("mac").toString();

            Log.i(TAG, "paring : " + ip);

            Fragment newFragment = new Fragment_device_setPassword(ip, bssid);

            push(newFragment,false);

        }
    };

    private Handler easyApiSearchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Map<String, Object> device = (Map<String, Object>) msg.obj;
            // Set when an already listed entry has the same mac; equals is called on the stored
            // entry's value.
            boolean isMultiple = false;
            for (int i = 0; i < devices.size(); i++) {
                Map<String, Object> _device = devices.get(i);
                if (_device.get("mac").equals(device.get("mac"))) {
                    isMultiple = true;
                    break;
                }
            }
            // An online repeat changes nothing; a report that isn't online stops the search
            // whether or not its MAC is listed.
            if ((Boolean) device.get("state")) {
                if (!isMultiple) {
                    // Rows are cleared and rebuilt from all of devices; e.g. after a second new
                    // MAC there are two rows, the first device then the second.
                    tableView.clear();
                    devices.add(device);

                    for (int i = 0; i < devices.size(); i++) {
                        Map<String, Object> _device = devices.get(i);
                        Log.i(TAG, _device.toString());

                            // Every row uses the same layout, with the device's IP added to its text.
                        View device_view = LayoutInflater.from(context).inflate(
                                R.layout.find_device_list, null);
                        ((TextView) device_view).append("\n" + _device.get("ip"));

                        ViewItem vi = new ViewItem(device_view);
                        vi.setClickable(true);
                        tableView.addViewItem(vi);

                    }

                    tableView.setClickListener(clickListener);
                    tableView.commit();

                }

            } else {
                stopSearch();
            }
        }
    };

    private Runnable runSearchDevice = new Runnable() {
        public void run() {
            Log.i(TAG, "ssid:" + ssid + " deviceName:" + deviceName);

            caldeRioApi.setApiSearchListener(easyApiSearchHandler);
            caldeRioApi.searchDevice(ssid, password, "127.0.0.1", deviceName);

        }
    };

    /**
     * 搜索设备
     */
    private void searchDevice() {
        searchHandel = new Handler();
        // The search starts 1000 ms after the view is created; onDestroyView removes the pending
        // start if the view goes before then.
        searchHandel.postDelayed(runSearchDevice, 1000);
    }

    /**
     * 停止搜索设备
     */
    private void stopSearch() {
        caldeRioApi.stopSearchDevice();
    }

    /**
     * 停止设备搜索
     */
    @OnClick(R.id.air_search_stop)
    public void on_air_search_stop(View v) {
        stopSearch();
    }

    @Override
    public void onDestroyView() {

        stopSearch();
        if (searchHandel != null) {
            searchHandel.removeCallbacks(runSearchDevice);
        }
        // The interrupt makes Thread.sleep in MyRunnable throw, even if it arrives between sleeps,
        // so the loop returns and the thread ends.
        animation.interrupt();

        super.onDestroyView();
    }

    /**
     * Runs on the thread that created the fragment; each message replaces the icon with a fade
     * from the current frame to the next and moves change on by one. Returning false lets
     * Handler's own handleMessage run too, which does nothing here.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // 接收到消息后更新显示的图片
            int duration = msg.arg1;
            TransitionDrawable transitionDrawable = new TransitionDrawable(
                    new Drawable[] { drawables[change % ids.length],
                            drawables[(change + 1) % ids.length] });
            change++;
            find_logo_view.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(duration);

            return false;
        }
    });

    /**
     * 更新图片线程
     */
    private class MyRunnable implements Runnable {

        @Override
        public void run() {
            // 不断的向Handler发送消息
            while (true) {
                // Each message asks for a 500 ms fade and the thread sleeps just as long, so a new
                // fade starts as the last one ends, about two per second.
                int duration = 500;
                Message message = handler.obtainMessage();
                message.arg1 = duration;
                handler.sendMessage(message);

                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

}

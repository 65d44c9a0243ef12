/*
 * Shows a PM reading taken from the in-memory Storage in a text view, refreshing it on a repeating
 * Handler loop while the fragment is started, and turns power switch changes into a confirmation
 * dialog. onStart schedules the runnable, each run updates the text and re-posts itself, and
 * onStop cancels whatever run is pending. Confirming the dialog sends a JSON power command through
 * the hosting DeviceActivity.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import net.zensara.sdevice.aircleaner.DeviceActivity;
import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.ugenframework.Callback;
import net.zensara.ugenframework.Dialog;
import net.zensara.ugenframework.Storage;

/**
 * 空气净化器
 */
public class Fragment_aircleaner  extends BaseFragment{
	private static  String TAG="=====Fragment_aircleaner.class====";
	private TextView textView;
	private Context context;
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that constructs
	 * the fragment, and the runnable runs there.
	 */
	private Handler handler = new Handler();
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=super.onCreateView(inflater, R.layout.aircleaner_control, container, false);
		
		textView = (TextView)view.findViewById(R.id.device_index_pmtextview);
		// Kept for the dialog and its callback; the callback casts it to DeviceActivity.
		context=getActivity();
		return view;
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Starts the refresh loop two seconds after the fragment starts; the runnable re-posts
		// itself until onStop removes it.
		handler.postDelayed(runnable, Const.AIR_CLEANER_UI_UPDATE_INTERVAL);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		
		Log.d(TAG, "onStop");
		// Removing the pending callback is the only thing that ends the self-reposting loop.
		handler.removeCallbacks(runnable);
	}
	
	/**
	 * The run method re-posts this same object through the field.
	 */
	private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Do something here on the main thread
            updateUI();

            // Repeat this the same runnable code block again another 2 seconds
            handler.postDelayed(runnable, Const.AIR_CLEANER_UI_UPDATE_INTERVAL);
        }
    };
    
    private void updateUI()
    {
    	// When the "test" entry is null the text view keeps its previous contents.
    	if(Storage.get4mem("test")!=null){
			
			String str=Storage.get4mem("test").toString();
			
			textView.setText(str);
		}
    }
	 
    @OnCompoundButtonCheckedChange(R.id.device_index_power)
	public void onPowerChecked(View v, final boolean isChecked) {
    	
    	String power;
    	
    	if(isChecked) {
    		power = "on";
    	}
    	else
    	{
    		power = "off";
    	}
    	
		// The dialog shows "on" or "off", but the device gets "open" or "close", and only after
		// OK; cancel sends nothing and leaves the switch as toggled.
		Dialog.showDialog("电源", power, R.drawable.alert_dialog_icon,
				"ok", null, context, new Callback.AlertCallBack() {

					@Override
					public void onOkClick() {
						// isChecked is final so this anonymous callback can read it, and the host
						// activity must be a DeviceActivity for the cast.
						if(isChecked)
							((DeviceActivity) context).pushMSG("{\"action\":\"power\",\"data\":\"open\"}");
						else
							((DeviceActivity) context).pushMSG("{\"action\":\"power\",\"data\":\"close\"}");
						
					}

					@Override
					public void onCancelClick() {
						
					}

				});
		
	}
	
}

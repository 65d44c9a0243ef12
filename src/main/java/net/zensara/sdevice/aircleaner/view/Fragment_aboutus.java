/*
 * Shows the about page with three rows. Feedback and rating each create a new fragment and pass it
 * to push with true. The update row shows a fixed dialog that says the app is already the latest
 * version; both of its buttons do nothing beyond closing it.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.ugenframework.Callback;
import net.zensara.ugenframework.Dialog;

/**
 * @Description:  关于我们
 */
public class Fragment_aboutus extends BaseFragment {

	private static String TAG = "=====Fragment_mine.class====";
	private Context context;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, R.layout.fragment_aboutus, container, false);
		// context is kept for the update dialog, which is built later inside the click handler.
		context = this.getActivity();
		setTitle("关于我们");
		//Feedback
		View feedbackRelativeLayout = view.findViewById(R.id.feedbackRelativeLayout);
		feedbackRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment_feedback fragment = new Fragment_feedback();
				push(fragment, true);
			}
		});
        //Score
		View evaluationRelativeLayout = view.findViewById(R.id.evaluationRelativeLayout);
		evaluationRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Fragment_evaluation fragment = new Fragment_evaluation();
				push(fragment, true);
			}
		});
		//Update
		View updateRelativeLayout  = view.findViewById(R.id.updateRelativeLayout);
		updateRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both callbacks are empty, so neither button runs any code.
				Callback.AlertCallBack caCallBack = new Callback.AlertCallBack() {
					
					@Override
					public void onOkClick() {
					}
					
					@Override
					public void onCancelClick() {
						
					}
				};
				Dialog.showDialog("提示", "现在已经是最新版本", R.drawable.alert_dialog_icon, "确定", "取消", context, caCallBack);
				
			}
		});
		

		
		return view;
	}

	

}

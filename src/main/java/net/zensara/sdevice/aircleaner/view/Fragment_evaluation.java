/*
 * Shows the rating screen, reusing the feedback layout under its own title. Its button only checks
 * that the text is not blank, and non-blank text triggers no further action here.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lidroid.xutils.view.annotation.event.OnClick;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.ugenframework.Dialog;

public class Fragment_evaluation extends BaseFragment {

	private static String TAG = "=====Fragment_evaluation.class====";
	private Context context;
	private EditText feedbackEditView;
	private ProgressDialog loading;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater , R.layout.fragment_feedback, container, false);
		context=getActivity();
		setTitle("给我们评价");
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

			// Input that is empty or only whitespace, such as "   ", is rejected with an alert.
			if(content.trim().equals(""))
			{
				
				Dialog.showAlert("意见反馈不能为空", context);
			}

			
	 }
}

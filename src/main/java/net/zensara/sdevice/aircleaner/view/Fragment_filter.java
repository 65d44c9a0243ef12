/*
 * Shows the replacement state of three air-filter stages, passed in as strings through the
 * fragment arguments. `onCreate` unpacks them and `initView` turns each stage whose value is "yes"
 * red, labelled as needing replacement. Any other value leaves that stage as the layout draws it.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.zensara.sdevice.aircleaner.R;

public class Fragment_filter extends BaseFragment{

		private static String TAG = "=====Fragment_login.class====";
		private Context context;
		
		private String first =null;
		private String second =null;
		private String third = null;
	 
		private Long vailDateTime = 0L; 
		private  ImageView first_icon , second_icon , third_icon;
		private  TextView first_textView , second_textView , third_textView;
		
	    public Fragment_filter() {
		}

	    /**
	     * Packs the three values into one string array in the arguments so they survive fragment
	     * recreation. The fragment must be given these arguments, since `onCreate` reads them
	     * unconditionally.
	     */
	    public Fragment_filter(String first , String second , String third) {
	    	Bundle args = new Bundle();
	    	args.putStringArray("filters", new String[] { first, second, third });
	    	setArguments(args);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Expects an array of at least three entries, in the order first, second, third.
			String[] filters = getArguments().getStringArray("filters");
	    	this.first = filters[0];
	    	this.second = filters[1];
	    	this.third = filters[2];
		}
		 
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
				View view = super.onCreateView(inflater , R.layout.filter_list, container, false);
				context=getActivity();
				setTitle("过滤网信息");
				
				initView(view);
					
				return view;
		}
		
		private void initView(View view){
			
			first_icon =(ImageView) view.findViewById(R.id.filter_first_icon);
			first_textView =(TextView) view.findViewById(R.id.filter_first_textview);
			
			second_icon =(ImageView) view.findViewById(R.id.filter_second_icon);
			second_textView =(TextView) view.findViewById(R.id.filter_second_textview);
			
			third_icon =(ImageView) view.findViewById(R.id.filter_third_icon);
			third_textView =(TextView) view.findViewById(R.id.filter_third_textview);
			
			
			// Compares as `first.equals("yes")`, so a null value would throw here. For example,
			// ("yes", "no", "yes") turns the first and third stages red and leaves the second
			// unchanged.
			if(first.equals("yes")) 
			{
				first_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.rosebox_red_icon1));
				first_textView.setText("需更换");
			}
			
			if(second.equals("yes"))
			{
				second_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.rosebox_red_icon2));
				second_textView.setText("需更换");
			}
			
			if(third.equals("yes")) 
			{
				third_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.rosebox_red_icon3));
				third_textView.setText("需更换");
			}
				
		}
	
}

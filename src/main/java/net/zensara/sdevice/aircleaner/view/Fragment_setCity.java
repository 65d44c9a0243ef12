/*
 * Lets the user pick a region with two linked wheels, one for provinces and one for cities, and
 * saves the choice as "province,city". onCreateView fills countries and cities from
 * ToolUtils.parserCity. Changing the province swaps the city wheel's list and selects its middle
 * entry, and changing the city updates the label. The title-bar button stores the pair in memory
 * and pops back.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Storage;

public class Fragment_setCity extends BaseFragment {

	private static String TAG = "=====Fragment_setpassword.class====";
	private Context context;
	private EditText oldpassword;
	private EditText newpassword;
	private EditText new_commit_password;
	private ProgressDialog loading;
	private String province;
	private String province_city;
	private TextView setcity_text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, R.layout.fragment_setcity,container, false);
		context = getActivity();
		setTitle("地区设置");
		WheelView country = (WheelView) view.findViewById(R.id.country);

		setcity_text = (TextView) view.findViewById(R.id.setcity_text);
		List<Map<String, Object>> area = ToolUtils.parserCity(context);
		countries = new String[area.size()];
		cities = new String[area.size()][];
		// Each parsed entry gives a name under "state" and a String array under "citys". Index i
		// of countries matches row i of cities.
		for(int i=0;i<area.size();i++){
			Map<String, Object> city = area.get(i);
			Log.i(TAG, "==int ="+i);
			Log.i(TAG, "==state="+city.get("state"));
			countries [i] = city.get("state").toString();
			cities[i] = (String[]) city.get("citys");
		}

		// 设置可见条目数量
		country.setVisibleItems(5);
		final WheelView city;
		country.setCyclic(true);
		country.setAdapter(new ArrayWheelAdapter<String>(countries));

		city = (WheelView) view.findViewById(R.id.city);
		city.setVisibleItems(5);

		country.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Saved so the city listener indexes the row of cities that belongs to this
				// province.
				province_oldValue = newValue;
				city.setAdapter(new ArrayWheelAdapter<String>(cities[newValue]));
				// Picks the middle entry by integer division: 5 cities gives index 2, 4 gives 2,
				// and 1 gives 0.
				city.setCurrentItem(cities[newValue].length / 2);
				province = countries[newValue];
				province_city = cities[newValue][cities[newValue].length / 2];
				setcity_text.setText(province+","+province_city);
			}
		});
		city.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				province_city = cities[province_oldValue][newValue];
				setcity_text.setText(province+","+province_city);

			}
		});

		// Set after both listeners are added, so a change event from this call reaches them and
		// fills the label.
		country.setCurrentItem(1);

		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Stores the pair under the key "city" in memory storage rather than in
				// preferences.
				Storage.put4mem("city", province+","+province_city);
				((FragmentActivity)context).getSupportFragmentManager().popBackStack();
			}
		};
		setTitleBarRightBtn("完成", clickListener );
		return view;

	}
	private String[] countries;
	private String[][] cities;
	/**
	 * Static, so the selected province index is shared by every instance of this fragment and kept
	 * for as long as the process lives.
	 */
	static int province_oldValue =0;
	static int province_newValue =0;

}

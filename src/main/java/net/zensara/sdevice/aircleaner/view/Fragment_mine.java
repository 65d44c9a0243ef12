/*
 * Builds the personal page. Four rows each open UserinfoActivity with a different type extra:
 * userinfo, device, questions or aboutus. A label shows the stored nickname, or the stored login
 * name when no nickname is saved. The label is filled when the view is created and again on every
 * resume, from the same preference keys. Logout clears those keys, finishes the current activity
 * and starts MainActivity.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.event.OnClick;

import net.zensara.sdevice.aircleaner.MainActivity;
import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.UserinfoActivity;
import net.zensara.ugenframework.Storage;

public class Fragment_mine extends BaseFragment {

	private static String TAG = "=====Fragment_mine.class====";

	private Context context;

	private TextView nickName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "in onCreateView");
		View view = super.onCreateView(inflater, R.layout.fragment_mine,
				container, false);
		context = getActivity();
		setTitle("我的");

		View mine = view.findViewById(R.id.mineRelativeLayout);
		mine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The four row listeners differ only in the type extra passed to UserinfoActivity.
				Intent intent = new Intent(getActivity(),
						UserinfoActivity.class);
				intent.putExtra("type", "userinfo");
				startActivity(intent);
			}
		});

		View deviceRelativeLayout = view.findViewById(R.id.deviceRelativeLayout);
		deviceRelativeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						UserinfoActivity.class);
				intent.putExtra("type", "device");
				startActivity(intent);
			}
		});
		View questionsRelativeLayout = view
				.findViewById(R.id.questionsRelativeLayout);
		questionsRelativeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						UserinfoActivity.class);
				intent.putExtra("type", "questions");
				startActivity(intent);
			}
		});

		View aboutusRelativeLayout = view.findViewById(R.id.aboutusRelativeLayout);
		aboutusRelativeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						UserinfoActivity.class);
				intent.putExtra("type", "aboutus");
				startActivity(intent);
			}
		});

		nickName = (TextView) view.findViewById(R.id.nickName);

		// nickName is preferred; loginName is shown only when no nickname is stored.
		String nickNameText = (String) Storage.get4prefs(getActivity(), "nickName",
				String.class);
		String loginNameText = Storage.get4prefs(getActivity(),
				"loginName", String.class).toString();

		if (nickNameText != null) {
			nickName.setText(nickNameText);

		} else {
			nickName.setText(loginNameText);
		}

		return view;
	}

	@OnClick(R.id.logout)
	public void onClickLogout(View v) {
		Storage.put4prefs(context, "loginName", null);

		// Restarts MainActivity with sign set to true and FLAG_ACTIVITY_CLEAR_TOP, which clears
		// activities above an existing MainActivity instance in the task.
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("sign", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Storage.put4prefs(context, "loginName", null);
		Storage.put4prefs(context, "nickName", null);
		((Activity) context).finish();
		context.startActivity(intent);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "in onResume");

		// Re-reads both keys on every resume so the label follows the stored values, for example
		// after returning from UserinfoActivity.
		String nickNameText = (String) Storage.get4prefs(getActivity(), "nickName",
				String.class);
		String loginNameText = Storage.get4prefs(getActivity(),
				"loginName", String.class).toString();

		if (nickNameText != null) {
			// nickName is assigned only in onCreateView, so these checks skip the update when no
			// view has been created.
			if (nickName != null) {
				nickName.setText(nickNameText);
			}
		} else {
			if (nickName != null) {
				nickName.setText(loginNameText);
			}

		}
		// The superclass call comes after the label refresh.
		super.onResume();
	}

}

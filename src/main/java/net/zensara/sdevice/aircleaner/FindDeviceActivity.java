package net.zensara.sdevice.aircleaner;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.calderio.android.CaldeRioApi;

import net.zensara.sdevice.aircleaner.view.Fragment_device_login;

/**
 * Adds an air cleaner over Wi-Fi. It owns the one CaldeRioApi that its fragments share and opens
 * on the Wi-Fi form.
 */
public class FindDeviceActivity extends FragmentActivity {
	private CaldeRioApi caldeRioApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A new instance on every create, including a recreate. Fragments reach it through
		// getCaldeRioApi().
		caldeRioApi = new CaldeRioApi(this);

		// After a recreate the restored form is kept. Replacing it would lose what was typed.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, new Fragment_device_login()).commit();
		}
	}

	public CaldeRioApi getCaldeRioApi() {
		return caldeRioApi;
	}
}

/*
 * Picks one page fragment from the launching intent's "type" extra and places it in R.id.content;
 * a missing or unrecognised type, null included, falls back to the user info page.
 */
package net.zensara.sdevice.aircleaner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import net.zensara.sdevice.aircleaner.view.Fragment_aboutus;
import net.zensara.sdevice.aircleaner.view.Fragment_device_mangage;
import net.zensara.sdevice.aircleaner.view.Fragment_feedback;
import net.zensara.sdevice.aircleaner.view.Fragment_userinfo;

/**
 * Opens the mine tab's pages; the extra "type" picks one: userinfo, device, questions or aboutus.
 */
public class UserinfoActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// When recreated, the fragment manager restores the page already shown, so a page is
		// chosen only on the first start.
		if (savedInstanceState == null) {
			String type = getIntent().getStringExtra("type");
			Fragment page;
			// The constant comes first in each equals call, so a null extra compares as false
			// without a NullPointerException.
			if ("device".equals(type)) {
				page = new Fragment_device_mangage();
			} else if ("questions".equals(type)) {
				page = new Fragment_feedback();
			} else if ("aboutus".equals(type)) {
				page = new Fragment_aboutus();
			} else {
				page = new Fragment_userinfo();
			}
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, page).commit();
		}
	}
}

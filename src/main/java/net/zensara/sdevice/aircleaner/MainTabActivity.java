/*
 * Builds the two-tab screen by hand: each child of android.R.id.tabs gets a click listener that
 * passes its position to showTab. showTab puts a fresh fragment in R.id.realtabcontent and marks
 * only the clicked child as selected.
 */
package net.zensara.sdevice.aircleaner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import net.zensara.sdevice.aircleaner.view.FragmentIndex;
import net.zensara.sdevice.aircleaner.view.Fragment_mine;

/**
 * The screen after a login: the title bar over two tabs, home and mine, shown in
 * R.id.realtabcontent and switched by the tab bar.
 */
public class MainTabActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_layout);

		final ViewGroup tabs = (ViewGroup) findViewById(android.R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			final int index = i;
			tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tabs, index);
				}
			});
		}
		// On recreation the fragment manager restores the fragment already shown, so tab 0 is
		// forced only on a first start.
		if (savedInstanceState == null) {
			showTab(tabs, 0);
		}
	}

	private void showTab(ViewGroup tabs, int index) {
		// Position 0 is home; any other position, not just 1, gets the mine fragment, and each
		// click builds a new fragment instead of reusing one.
		Fragment tab = index == 0 ? new FragmentIndex() : new Fragment_mine();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, tab).commit();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setSelected(i == index);
		}
	}
}

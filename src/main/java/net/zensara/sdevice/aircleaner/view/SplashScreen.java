/*
 * Shows the splash layout with the title bar hidden and logs whether the fragment is being
 * restored from saved state.
 */
package net.zensara.sdevice.aircleaner.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.ugenframework.Storage;

public class SplashScreen extends BaseFragment{
	
	private Context context;
	
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = super.onCreateView(inflater, R.layout.splash, container, false);
	    context = getActivity();
	    hideTitlebar();
	    // The value read from the "test" preference is discarded.
	    Storage.get4prefs(context, "test", String.class);
	    Log.i("TestFragment", "onCreateView:" + (savedInstanceState != null));
	    return view;
	  }


}

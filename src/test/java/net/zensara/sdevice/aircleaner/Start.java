package net.zensara.sdevice.aircleaner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command: runs MainActivity in Robolectric and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		System.out.println("== MainActivity");
		print(activity.getWindow().getDecorView(), "");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		System.out.println("== after 1.5 s");
		print(activity.getWindow().getDecorView(), "");
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + " \"" + text.getText()
					+ "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
			}
		}
	}
}

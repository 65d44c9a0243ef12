package net.zensara.sdevice.aircleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.zensara.sdevice.aircleaner.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: runs MainActivity in Robolectric, the phone, and prints what the screen shows
 * after each step of the property "steps" (see README): type ID TEXT, code ID PHONE, tap ID, slide
 * ID N, pick ID N, date Y-M-D, wifi SSID, locate LAT LNG, open NAME, shot FILE, back, wait MS. An ID
 * may also be the text a view shows, and "field" is the edit field of the showing dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** The activities started and not finished, the one showing on top. */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Set by the wifi and locate steps, null until then. Every activity launched later gets them
	 * too.
	 */
	private String ssid;
	private double[] place;

	@Test
	public void start() throws Exception {
		launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		show("start");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		show("after 1.5 s");
		// An empty property gives one empty step, which falls to default and is skipped.
		for (String step : System.getProperty("steps", "").split(";")) {
			// A limit of 3 keeps the spaces inside the TEXT of a type step.
			String[] words = step.trim().split(" ", 3);
			// This is null once every activity has finished; steps that need an activity then
			// throw.
			Activity activity = stack.isEmpty() ? null : stack.peek().get();
			switch (words[0]) {
			case "type":
			case "code":
				// A type step without text clears the field. A code step fetches the code for the
				// given phone.
				String text = words.length < 3 ? "" : words[0].equals("code") ? TestSupport.smsCode(words[2]) : words[2];
				((TextView) find(words[1])).setText(text);
				break;
			case "tap":
				find(words[1]).performClick();
				break;
			case "slide":
				SeekBar bar = (SeekBar) find(words[1]);
				int left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
				// The x of progress p is left + width * p / max. For example, padding 10, width
				// 200, max 100 and progress 25 give 60. The float keeps fractions.
				TestSupport.touch(bar, MotionEvent.ACTION_DOWN, left + width * bar.getProgress() / (float) bar.getMax());
				TestSupport.touch(bar, MotionEvent.ACTION_MOVE, left + width * Integer.parseInt(words[2]) / (float) bar.getMax());
				TestSupport.touch(bar, MotionEvent.ACTION_UP, left + width * Integer.parseInt(words[2]) / (float) bar.getMax());
				break;
			case "pick":
				pick(find(words[1]), Integer.parseInt(words[2]));
				break;
			case "date":
				String[] date = words[1].split("-");
				for (Dialog dialog : dialogs()) {
					if (dialog instanceof DatePickerDialog) {
						((DatePickerDialog) dialog).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
								Integer.parseInt(date[2]));
						((DatePickerDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
					}
				}
				break;
			case "wifi":
				ssid = words[1];
				phone(activity);
				break;
			case "locate":
				place = new double[] { Double.parseDouble(words[1]), Double.parseDouble(words[2]) };
				phone(activity);
				break;
			case "open":
				open(activity, words[1]);
				break;
			case "shot":
				shot(activity, words[1]);
				break;
			case "back":
				activity.onBackPressed();
				break;
			case "wait":
				// Advances the looper clock and real time together in 50 ms steps, so replies from
				// background threads are handled. follow() starts whatever they launched.
				for (long waited = 0; waited < Long.parseLong(words[1]); waited += 50) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					Thread.sleep(50);
					follow();
				}
				break;
			default:
				// An unknown step skips the idle and print.
				continue;
			}
			shadowOf(Looper.getMainLooper()).idle();
			follow();
			show(step.trim());
		}
	}

	/** Starts the activity of this intent on top, as Android does, with the phone's Wi-Fi and place. */
	private void launch(Intent intent) throws Exception {
		ActivityController<? extends Activity> next = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		// Wi-Fi and place are set before setup, so onCreate already sees them.
		phone(next.get());
		// This keeps Android's order: pause the old top, create and resume the new one, then stop
		// the old one.
		if (!stack.isEmpty()) {
			stack.peek().pause();
		}
		next.setup();
		if (!stack.isEmpty()) {
			stack.peek().stop();
		}
		stack.push(next);
	}

	/** Goes on with the activity the top one started, or with the one below once it finishes. */
	private void follow() throws Exception {
		while (!stack.isEmpty()) {
			Activity top = stack.peek().get();
			// A started intent is handled before finishing. An activity that starts another and
			// finishes launches the next first; the loop below then removes it.
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				launch(next);
			} else if (top.isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.peek().restart().resume();
				}
			} else {
				break;
			}
			shadowOf(Looper.getMainLooper()).idle();
			// A finished activity under the new top leaves the stack.
			for (ActivityController<? extends Activity> below : new ArrayList<>(stack)) {
				// Only controllers below the top are checked; the top is handled by the next pass
				// of the while loop.
				if (below != stack.peek() && below.get().isFinishing()) {
					stack.remove(below.destroy());
				}
			}
		}
	}

	/** Shows the phone's Wi-Fi and place, when set, to this context and the app. */
	private void phone(Context context) {
		for (Context c : new Context[] { RuntimeEnvironment.getApplication(), context }) {
			if (ssid != null && c != null) {
				TestSupport.wifi(c, ssid);
			}
			if (place != null && c != null) {
				TestSupport.locate(c, place[0], place[1]);
			}
		}
	}

	/** An activity starts as the launcher does; a fragment of the app shows in the activity's content. */
	private void open(Activity activity, String name) throws Exception {
		// A name ending in "Activity" is looked up in the app package, anything else in its view
		// package.
		Class<?> type = Class.forName(Start.class.getPackage().getName() + (name.endsWith("Activity") ? "." : ".view.") + name);
		if (Activity.class.isAssignableFrom(type)) {
			launch(new Intent(RuntimeEnvironment.getApplication(), type));
		} else {
			((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, (Fragment) type.getConstructor().newInstance()).addToBackStack(null).commit();
		}
	}

	/** Row n: an item click on a list, the wheel turned to item n, or a tap on a table's row. */
	private static void pick(View view, int n) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			// getChildAt counts only the children on screen, so the first visible position is
			// subtracted. A row off screen gives a null view.
			list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
		} else if (view instanceof WheelView) {
			((WheelView) view).setCurrentItem(n);
		} else {
			((ViewGroup) view).getChildAt(n).performClick();
		}
	}

	/** The dialogs showing over the top activity. */
	private List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context owner = dialog.getContext();
			// Unwraps wrapper contexts until the owning activity is reached.
			while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (dialog.isShowing() && !stack.isEmpty() && owner == stack.peek().get()) {
				// Inserting at the front reverses the order of getShownDialogs.
				shown.add(0, dialog);
			}
		}
		return shown;
	}

	/** The shown view with this id or showing this text, in the newest dialog first. */
	private View find(String name) {
		List<View> roots = new ArrayList<>();
		for (Dialog dialog : dialogs()) {
			roots.add(dialog.getWindow().getDecorView());
		}
		roots.add(stack.peek().get().getWindow().getDecorView());
		// getIdentifier gives 0 when no id has this name. The name is then matched as shown text,
		// or "field" matches an EditText.
		int id = roots.get(0).getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
		for (View root : roots) {
			View found = find(root, name, id);
			if (found != null) {
				return found;
			}
		}
		throw new IllegalArgumentException("nothing shown is " + name);
	}

	private static View find(View view, String name, int id) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A nonzero id wins, so a name that is both an id and a shown text matches by id only.
		if (id != 0 ? view.getId() == id : name.equals("field") ? view instanceof EditText
				: view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), name, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Saves the screen, the showing dialogs dimmed over it, as a PNG. */
	private void shot(Activity activity, String file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		for (Dialog dialog : dialogs()) {
			View view = dialog.getWindow().getDecorView();
			// Each dialog dims everything drawn so far, so a second dialog also darkens the first
			// one.
			canvas.drawColor(0x99000000);
			// Centers the dialog on the screen; the translate after the draw undoes this.
			canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.translate((view.getWidth() - screen.getWidth()) / 2f, (view.getHeight() - screen.getHeight()) / 2f);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void show(String title) {
		if (stack.isEmpty()) {
			System.out.println("== no activity left, " + title);
			return;
		}
		Activity activity = stack.peek().get();
		System.out.println("== " + activity.getClass().getSimpleName() + ", " + title);
		print(activity.getWindow().getDecorView(), "");
		for (Dialog dialog : dialogs()) {
			System.out.println("   dialog:");
			print(dialog.getWindow().getDecorView(), "     ");
		}
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + " \"" + text.getText()
					+ "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : "")
					+ (view instanceof Checkable && ((Checkable) view).isChecked() ? " checked" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Indents only under views that have an id, so unnamed layout nesting adds no
				// depth.
				print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
			}
		} else if (!id.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id
					+ (view instanceof ProgressBar ? " " + ((ProgressBar) view).getProgress() : ""));
		}
	}
}

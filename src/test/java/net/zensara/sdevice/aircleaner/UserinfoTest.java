/*
 * Drives UserinfoActivity under Robolectric, with the "type" extra choosing the screen (userinfo,
 * device, aboutus or questions), and checks both what it shows and what the cloud then holds. Each
 * test registers a fresh phone number through TestSupport, stores that login in the prefs, may
 * bind the air cleaner device, and only then builds the activity. Replies arrive later on the main
 * looper, so tests poll with waitFor or waitForAlert, while plain clicks only need idle().
 * Afterwards the test asks the cloud directly with cloud(), which throws on a non-2xx reply, so a
 * change that never reached the server fails the test.
 */
package net.zensara.sdevice.aircleaner;

import static net.zensara.sdevice.aircleaner.TestSupport.alert;
import static net.zensara.sdevice.aircleaner.TestSupport.cloud;
import static net.zensara.sdevice.aircleaner.TestSupport.waitFor;
import static net.zensara.sdevice.aircleaner.TestSupport.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.view.Fragment_feedback;
import net.zensara.sdevice.aircleaner.view.Fragment_userinfo;
import net.zensara.ugenframework.Storage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserinfoTest {
	/**
	 * Set by signIn() and start(); JUnit makes a new instance for each test, so nothing carries
	 * over between tests.
	 */
	private String phone;
	private String token;
	private UserinfoActivity activity;

	/**
	 * Registers a new user with password 123456 and stores its token the way the app stores a
	 * login; it must run before start() so the activity finds a signed-in user.
	 */
	private void signIn() throws Exception {
		phone = TestSupport.newPhone();
		token = TestSupport.register(phone, "123456");
		TestSupport.signIn(RuntimeEnvironment.getApplication(), phone, "123456", token);
	}

	/**
	 * setup() runs create, start and resume, and idle() then runs what those steps posted; network
	 * replies come later and still need waitFor.
	 */
	private void start(String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserinfoActivity.class);
		activity = Robolectric.buildActivity(UserinfoActivity.class, intent.putExtra("type", type)).setup().get();
		idle();
	}

	/**
	 * The device is bound before the activity starts, so the list the activity loads when it opens
	 * already contains it.
	 */
	private void open(String type, boolean withDevice) throws Exception {
		signIn();
		if (withDevice) {
			TestSupport.bindDevice(token);
		}
		start(type);
	}

	/**
	 * Runs only the main-looper tasks that are already due and returns at once, without waiting
	 * for replies still in flight.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void type(int id, String s) {
		((EditText) activity.findViewById(id)).setText(s);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Acts on whatever dialog was shown last, so it has to be called while the intended dialog is
	 * still the newest one.
	 */
	private static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/**
	 * An empty nickname field means the profile has not loaded yet; once it loads, a user with no
	 * nickname shows the phone number there.
	 */
	private void openUserinfo() throws Exception {
		open("userinfo", false);
		waitFor(() -> !text(R.id.nickname_edittext).isEmpty());
	}

	@Test
	public void userInfoShowsNullsEmptyAndSavesTheForm() throws Exception {
		signIn();
		// Sets the fields to the literal text "(null)" to check that the form shows such values as
		// empty.
		cloud("/v1/userinfo/update.json", "{\"location\":\"(null)\",\"address\":\"(null)\",\"email\":\"(null)\"}", token);
		start("userinfo");
		waitFor(() -> !text(R.id.nickname_edittext).isEmpty());
		assertEquals(phone, text(R.id.nickname_edittext));
		assertEquals(phone, text(R.id.mobile_edittext));
		assertFalse(activity.findViewById(R.id.mobile_edittext).isEnabled());
		assertEquals("", text(R.id.city_edittext) + text(R.id.address_edittext) + text(R.id.email_edittext)
				+ text(R.id.birthday_inputText));

		click(R.id.birthday_inputText);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 4 is May and the field reads "1990-5-3".
		picker.updateDate(1990, 4, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1990-5-3", text(R.id.birthday_inputText));
		assertPickerOn(1990, 4, 3);
		// Toggling the switch is what makes the cloud report sex "1" further down.
		click(R.id.sex_switch);
		type(R.id.nickname_edittext, "小明");
		type(R.id.email_edittext, "ming@example.com");
		assertEquals("完成", text(R.id.titleBar_right_btn));
		click(R.id.titleBar_right_btn);
		waitForAlert("修改成功");
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the success alert closes the screen.
		assertTrue(activity.isFinishing());

		JSONObject info = new JSONObject(cloud("/v1/userinfo/get.json", "{}", token));
		assertEquals("小明", info.getString("nickname"));
		assertEquals("1", info.getString("sex"));
		assertEquals("1990-5-3", info.getString("birthday"));
		assertEquals("ming@example.com", info.getString("email"));
		assertEquals("小明", Storage.get4prefs(activity, "nickName", String.class));
		// A new activity loads the saved profile again, and the picker must open on the stored
		// date parsed back from "1990-5-3".
		start("userinfo");
		waitFor(() -> "1990-5-3".equals(text(R.id.birthday_inputText)));
		assertPickerOn(1990, 4, 3);
	}

	/**
	 * Joins year, zero-based month and day into one string so a single assert shows all three; the
	 * picker is then dismissed so later presses do not hit it.
	 */
	private void assertPickerOn(int year, int month, int day) {
		click(R.id.birthday_inputText);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(year + "-" + month + "-" + day, picker.getDatePicker().getYear() + "-"
				+ picker.getDatePicker().getMonth() + "-" + picker.getDatePicker().getDayOfMonth());
		picker.dismiss();
	}

	@Test
	public void cityPickedAfterAFailedLoadLoadsAgain() throws Exception {
		// The cloud never issued the token "expired", so loading the profile fails.
		TestSupport.signIn(RuntimeEnvironment.getApplication(), "13900000000", "123456", "expired");
		start("userinfo");
		waitForAlert("获取个人信息失败");
		press(DialogInterface.BUTTON_POSITIVE);
		// Picking a city and confirming loads the profile again, which fails the same way, while
		// the mobile field keeps the stored login name.
		click(R.id.cityRelativeLayout);
		click(R.id.titleBar_right_btn);
		waitForAlert("获取个人信息失败");
		assertEquals("13900000000", text(R.id.mobile_edittext));
	}

	/**
	 * Down, move by dy, then up, with event times 50 and 60 ms after the down; a negative dy drags
	 * upward.
	 */
	private void drag(int id, float dy) {
		View wheel = activity.findViewById(id);
		long now = SystemClock.uptimeMillis();
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
		idle();
	}

	@Test
	public void cityPickerWheelsFillTheCityField() throws Exception {
		openUserinfo();
		click(R.id.cityRelativeLayout);
		assertEquals("上海,上海", text(R.id.setcity_text));
		// A fifth of the wheel's height is taken as one row; a drag of 1.2 rows (for example 120
		// px when the wheel is 500 px tall) should move the wheel by exactly one item.
		float item = activity.findViewById(R.id.country).getHeight() / 5f;
		drag(R.id.country, -item * 1.2f);
		assertEquals("广东,惠州", text(R.id.setcity_text));
		drag(R.id.city, item * 1.2f);
		assertEquals("广东,肇庆", text(R.id.setcity_text));
		click(R.id.titleBar_right_btn);
		assertEquals("广东,肇庆", text(R.id.city_edittext));
		// Choosing a city must not reset the rest of the form that was already loaded.
		assertEquals(phone, text(R.id.nickname_edittext));
	}

	@Test
	public void changePasswordChecksInOrderThenTheNewOneLogsIn() throws Exception {
		openUserinfo();
		click(R.id.setpasswordRelativeLayout);
		type(R.id.new_password_editText, "12");
		type(R.id.new_commit_password_editText, "x");
		click(R.id.registgert_save_button);
		assertEquals("密码不能为空！", alert());
		type(R.id.old_password_editText, "123456");
		click(R.id.registgert_save_button);
		assertEquals("密码只能设为6位", alert());
		type(R.id.new_password_editText, "654321");
		click(R.id.registgert_save_button);
		assertEquals("确认密码错误", alert());
		type(R.id.new_commit_password_editText, "654321");
		click(R.id.registgert_save_button);
		waitForAlert("密码修改成功！");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Fragment_userinfo);
		assertNotNull(activity.findViewById(R.id.nickname_edittext));
		// cloud() throws unless the login succeeds, so this line proves the new password was
		// stored on the server.
		cloud("/v1/user/login.json", new JSONObject().put("login_id", phone).put("password", "654321").toString(), null);
	}

	/**
	 * Reads only the first row; null means the list has no rows yet.
	 */
	private TextView row() {
		ListView list = (ListView) activity.findViewById(R.id.device_listView);
		return list.getChildCount() == 0 ? null : (TextView) list.getChildAt(0).findViewById(R.id.device_item_title);
	}

	/**
	 * The item click opens a sheet fragment; running its pending transaction puts the sheet's
	 * buttons into the window, where they are searched for by their text.
	 */
	private void sheetButton(String title) {
		ListView list = (ListView) activity.findViewById(R.id.device_listView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		activity.getSupportFragmentManager().executePendingTransactions();
		Button button = find((ViewGroup) activity.getWindow().getDecorView(), title);
		assertNotNull(title, button);
		button.performClick();
	}

	/**
	 * Depth-first search that returns the first Button whose text matches, in child order.
	 */
	private static Button find(ViewGroup group, String title) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof Button && title.equals(((Button) v).getText().toString())) {
				return (Button) v;
			}
			Button inside = v instanceof ViewGroup ? find((ViewGroup) v, title) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	@Test
	public void manageDevicesRenameAndDeleteReachTheCloud() throws Exception {
		open("device", true);
		waitFor(() -> row() != null);
		assertEquals(Const.AIR_CLEAN_DEFALUT_NAME, row().getText().toString());
		sheetButton("重命名");
		((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("客厅");
		press(DialogInterface.BUTTON_POSITIVE);
		waitForAlert("设备名字修改成功");
		waitFor(() -> row() != null && "客厅".equals(row().getText().toString()));
		// devices.json returns an array; this device is its only entry.
		assertEquals("客厅", new JSONArray(cloud("/v1/device/devices.json", "", token)).getJSONObject(0).getString("alias"));

		sheetButton("删除");
		assertEquals("确认是否删除设备！", alert());
		press(DialogInterface.BUTTON_POSITIVE);
		waitForAlert("设备删除成功！");
		waitFor(() -> row() == null);
		assertEquals("[]", cloud("/v1/device/devices.json", "", token));
	}

	/** Opens the rename dialog of the first row and types the name; the main looper does not run. */
	private AlertDialog renaming(String name) {
		sheetButton("重命名");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		return dialog;
	}

	/**
	 * Counts every success alert shown so far in the test, including dismissed ones, so the count
	 * goes up by one with each finished rename.
	 */
	private static long renamed() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "设备名字修改成功".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	/** Each dialog is made ready first and confirmed just after a rename made the list reload. */
	@Test
	public void renameAndDeleteWhileTheListReloadsActOnTheShownRow() throws Exception {
		open("device", true);
		waitFor(() -> row() != null);
		renaming("客厅");
		press(DialogInterface.BUTTON_POSITIVE);
		// The second rename dialog is opened before the first rename's reply arrives, and it is
		// confirmed only after that reply has reloaded the list.
		AlertDialog again = renaming("卧室");
		waitFor(() -> renamed() == 1);
		// Clicked directly instead of with press(), because the newest dialog may now be the first
		// rename's success alert.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		sheetButton("删除");
		// The delete confirmation is kept before the second rename finishes, and it is confirmed
		// only after the list has reloaded again.
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> renamed() == 2);
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForAlert("设备删除成功！");
		waitFor(() -> row() == null);
		assertEquals("[]", cloud("/v1/device/devices.json", "", token));
	}

	@Test
	public void aboutUsRowsOpenUpdateFeedbackAndEvaluation() throws Exception {
		open("aboutus", false);
		click(R.id.updateRelativeLayout);
		// The result of the update check is shown straight away on the click, with no wait.
		assertEquals("现在已经是最新版本", alert());
		press(DialogInterface.BUTTON_POSITIVE);
		click(R.id.evaluationRelativeLayout);
		assertEquals("给我们评价", text(R.id.titleBar_title));
		click(R.id.feedback_button);
		assertEquals("意见反馈不能为空", alert());
		press(DialogInterface.BUTTON_POSITIVE);
		// Going back returns from the evaluation page to the about-us rows.
		activity.onBackPressed();
		idle();
		click(R.id.feedbackRelativeLayout);
		assertEquals("意见反馈", text(R.id.titleBar_title));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Fragment_feedback);
	}

	@Test
	public void feedbackChecksEmptyTextThenReachesTheCloud() throws Exception {
		open("questions", false);
		click(R.id.feedback_button);
		assertEquals("意见反馈不能为空", alert());
		press(DialogInterface.BUTTON_POSITIVE);
		// Adding the phone number keeps this feedback line unique in the log across runs.
		String words = "滤网提醒太晚了 " + phone;
		type(R.id.feedback_editView, words);
		click(R.id.feedback_button);
		waitForAlert("你的意见已经成功提交");
		// The cloud writes the feedback to its log after it has replied, so the log is polled.
		waitFor(() -> log().contains("Feedback from " + phone + ": " + words));
	}

	/**
	 * Read errors become an AssertionError, so the lambda passed to waitFor needs no throws
	 * clause.
	 */
	private static String log() {
		try {
			return new String(Files.readAllBytes(Paths.get(TestSupport.STANDINS, "cloud.log")), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

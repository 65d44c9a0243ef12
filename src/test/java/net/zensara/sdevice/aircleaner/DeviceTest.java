/*
 * Robolectric tests that drive DeviceActivity for the device DEVICE_ID and check what it sends and
 * shows. Each test registers a new phone, binds the device, signs in, clears the in-memory
 * countdown record and starts the activity. Each click or drag runs on the main looper. The test
 * then waits for device.log to show the matching MQTT command after the moving mark, and for the
 * activity's device info to echo the new value. Chart tests compare the drawn series with the
 * cloud's own stat replies. The fields token, controller, a and mark are shared by the helpers and
 * reset by open, start and recreate.
 */
package net.zensara.sdevice.aircleaner;

import static net.zensara.sdevice.aircleaner.TestSupport.DEVICE_ID;
import static net.zensara.sdevice.aircleaner.TestSupport.cloud;
import static net.zensara.sdevice.aircleaner.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.view.Fragment_aircleaner;
import net.zensara.sdevice.aircleaner.view.Fragment_device_index;
import net.zensara.ugenframework.Storage;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Against the stand-ins. The empty chart test needs a cloud not yet fed datapoints: it runs first by name. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTest {
	/**
	 * Session token from register; countdowns and points need it for their cloud calls.
	 */
	private String token;
	private ActivityController<DeviceActivity> controller;
	private DeviceActivity a;
	/**
	 * Character offset into device.log; received only searches past it, so a command logged
	 * earlier cannot satisfy a later wait.
	 */
	private int mark;

	/**
	 * Order matters: register yields the token that bindDevice needs, and signIn must come before
	 * start so the new activity sees a signed-in user.
	 */
	private void open() throws Exception {
		String phone = TestSupport.newPhone();
		token = TestSupport.register(phone, "123456");
		TestSupport.bindDevice(token);
		TestSupport.signIn(RuntimeEnvironment.getApplication(), phone, "123456", token);
		forget();
		start();
	}

	/** As in a new process: the countdown record lives in process memory. */
	private void forget() {
		// Storage.put4mem with a null value removes the key.
		Storage.put4mem(DEVICE_ID + "_mid", null);
	}

	/**
	 * Ends the old activity and starts a fresh one with the record cleared, so the new screen
	 * cannot read the countdown from memory.
	 */
	private void comeBack() {
		controller.pause().stop().destroy();
		forget();
		start();
	}

	/**
	 * The mark is taken before the build so the status request matched next is the one this
	 * activity sends; waiting for "sieve3" means the device's report has arrived.
	 */
	private void start() {
		mark = log("device.log").length();
		controller = Robolectric.buildActivity(DeviceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("deviceID", DEVICE_ID)).setup();
		a = controller.get();
		received(cmd("status", "current"));
		waitFor(() -> a.getDeviceInfo("sieve3") != null);
	}

	/**
	 * Reads the whole file on every call; failures become AssertionError so the waitFor lambdas
	 * need no checked exceptions.
	 */
	private static String log(String name) {
		try {
			return new String(Files.readAllBytes(Paths.get(TestSupport.STANDINS, name)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the device to log this command after the mark; moves the mark past it. */
	private void received(String command) {
		// For cmd("power", "open") the line is "mqtt in: " + DEVICE_ID + "/in
		// {"action":"power","data":"open"}" plus a newline.
		String line = "mqtt in: " + DEVICE_ID + "/in " + command + "\n";
		waitFor(() -> log("device.log").indexOf(line, mark) >= 0);
		// The mark moves to the end of the matched line. The same command sent twice, such as
		// "close" in the wind loop, must therefore be logged twice to match twice.
		mark = log("device.log").indexOf(line, mark) + line.length();
	}

	/**
	 * Joins the words into JSON without escaping, so action and data must hold no quotes or
	 * backslashes.
	 */
	private static String cmd(String action, String data) {
		return "{\"action\":\"" + action + "\",\"data\":\"" + data + "\"}";
	}

	/** Waits for the activity to hold these reported key/value pairs, then lets the screen poll. */
	private void echoed(String... kv) {
		// kv holds key, value, key, value; an odd count makes kv[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			String k = kv[i], v = kv[i + 1];
			waitFor(() -> v.equals(a.getDeviceInfo(k)));
		}
		poll();
	}

	private static Object record() {
		return Storage.get4mem(DEVICE_ID + "_mid");
	}

	/**
	 * Advances the main looper's clock by two seconds and runs every task posted for that span,
	 * including ones posted with a delay.
	 */
	private static void poll() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Asserting shown and enabled first makes a click on a hidden or disabled view fail the test
	 * instead of doing nothing; idle then runs what the click posted.
	 */
	private void click(int id) {
		assertTrue(a.findViewById(id).isShown() && a.findViewById(id).isEnabled());
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Resource id the ImageView's current drawable was created from, read through its Robolectric
	 * shadow.
	 */
	private int icon(int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Presses the thumb at the start, drags it to "to" where it is held at "held", lets go. */
	private void slide(SeekBar s, int to, int held, int label) {
		// Touch x positions fall inside the padded track. With to = 50 the move lands at left +
		// width / 2.
		int left = s.getPaddingLeft(), width = s.getWidth() - left - s.getPaddingRight();
		TestSupport.touch(s, MotionEvent.ACTION_DOWN, left + width * 0.2f);
		TestSupport.touch(s, MotionEvent.ACTION_MOVE, left + width * to / 100f);
		// Example: slide(s, 95, 80, 60 * 13) drags to 95% of the track, but the bar must hold at
		// 80 while the label's left padding reads 780.
		assertEquals(held, s.getProgress());
		assertEquals(label, a.findViewById(R.id.device_index_onoff_textView).getPaddingLeft());
		TestSupport.touch(s, MotionEvent.ACTION_UP, left + width * to / 100f);
		// On release the bar always springs back to 20 and the label padding to 0, whatever
		// position it reached.
		assertEquals(20, s.getProgress());
		assertEquals(0, a.findViewById(R.id.device_index_onoff_textView).getPaddingLeft());
	}

	private static boolean loading() {
		// True while any shown ProgressDialog is still showing.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	private JSONArray countdowns() throws Exception {
		// The cloud's list of scheduled messages for the device; the timer test expects the timer
		// command in it while a countdown is set, and none after "off".
		return new JSONArray(cloud("/v1/device/in/list", "{\"device_id\":\"" + DEVICE_ID + "\"}", token));
	}

	private static int listCalls() {
		// Splitting with limit -1 keeps trailing empty pieces, so the count is calls plus one; two
		// calls give 3. Only differences between counts are used.
		return log("cloud.log").split("POST /v1/device/in/list ", -1).length;
	}

	@Test
	public void statusShowsWhatTheDeviceReportedInOdorBands() throws Exception {
		// The 35 and the "良" band with a yellow tag come from the device's status report; mode,
		// speed and wind texts are checked through the Const maps.
		open();
		// The loading dialog is up right after start and gone once a poll has run.
		assertTrue(loading());
		poll();
		assertFalse(loading());
		assertEquals("35", text(R.id.device_index_pmtextview));
		assertEquals("异味等级:良", text(R.id.device_index_smell));
		assertEquals(R.drawable.target_yellow, icon(R.id.device_tag));
		assertEquals(Const.modelMap.get(a.getDeviceInfo("mode")), text(R.id.model_text));
		assertEquals(Const.speedMap.get(a.getDeviceInfo("speed")), text(R.id.speed_text));
		assertEquals(Const.windMap.get(a.getDeviceInfo("wind")), text(R.id.direction_text));
		look(a.getDeviceInfo("power"));

		Fragment_device_index f = (Fragment_device_index) a.getSupportFragmentManager().findFragmentById(R.id.content);
		// Each row holds the value passed to setSmell, the expected band word and the tag
		// drawable. The rows check the band edges: 50 reads 优, 51 and 100 read 良, and 201 and 301
		// read 差.
		Object[][] bands = { { 50, "优", R.drawable.target_blue }, { 51, "良", R.drawable.target }, { 100, "良", R.drawable.target },
				{ 201, "差", R.drawable.target_orange }, { 301, "差", R.drawable.target_red } };
		for (Object[] b : bands) {
			f.setSmell((Integer) b[0]);
			assertEquals("异味等级:" + b[1], text(R.id.device_index_smell));
			assertEquals(b[2], icon(R.id.device_tag));
		}
	}

	private void look(String power) {
		// Any power value other than "open" counts as off.
		boolean on = power.equals("open");
		SeekBar s = a.findViewById(R.id.device_index_seek_onoff);
		assertEquals(on ? "滑动关机" : "滑动开机", text(R.id.device_index_onoff_textView));
		assertEquals(on ? R.drawable.bg_bar : R.drawable.click_bg_bar, shadowOf(s.getProgressDrawable()).getCreatedFromResId());
		assertEquals(on ? R.drawable.thumb_bar : R.drawable.click_thumb_bar, shadowOf(s.getThumb()).getCreatedFromResId());
	}

	@Test
	public void powerSliderSwitchesPastTheMiddleAndSpringsBack() throws Exception {
		open();
		poll();
		SeekBar s = a.findViewById(R.id.device_index_seek_onoff);
		String was = a.getDeviceInfo("power");
		// A drag to the middle holds at 50 and is not far enough to switch, so the look stays as
		// it was.
		slide(s, 50, 50, 30 * 13);
		look(was);
		// Switches to the other state and back again, so the device ends where it started. Each
		// drag to 95 must send a power command, which is then echoed.
		for (String to : new String[] { was.equals("open") ? "close" : "open", was }) {
			slide(s, 95, 80, 60 * 13);
			received(cmd("power", to));
			echoed("power", to);
			look(to);
		}
	}

	@Test
	public void chartEmptyReplyShowsItsAlert() throws Exception {
		open();
		poll();
		click(R.id.device_data_textView);
		assertEquals("数据分析", text(R.id.titleBar_title));
		TestSupport.waitForAlert("现在没有pm2.5数据，请稍后再试");
		assertFalse(loading());
		// On an empty reply no chart view is added to the box.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.pm_graph)).getChildCount());
	}

	@Test
	public void menusSendModeSpeedAndWindAndADragClosesThem() throws Exception {
		open();
		poll();
		// Choosing "open" from the direction menu closes the menu and shows 开启 before the device
		// replies.
		click(R.id.device_direction_open_textView);
		assertFalse(shown(R.id.linearLayoutDirection));
		assertEquals("开启", text(R.id.direction_text));
		received(cmd("wind", "open"));
		echoed("wind", "open");
		// Wind starts at "open", so each tap on the direction text flips it: close, open, close.
		// The replies are not awaited, but received matches each command in order.
		for (String w : new String[] { "close", "open", "close" }) {
			click(R.id.device_direction_textview);
			assertEquals(Const.windMap.get(w), text(R.id.direction_text));
			received(cmd("wind", w));
		}

		click(R.id.device_current_temp_textView);
		assertTrue(shown(R.id.linearLayoutModel) && !shown(R.id.model_click_btn));
		// Opening the speed menu closes the mode menu, so at most one of the two is open at a
		// time.
		click(R.id.device_speed_textview);
		assertTrue(shown(R.id.linearLayoutSpeed) && !shown(R.id.speed_click_btn));
		assertTrue(!shown(R.id.linearLayoutModel) && shown(R.id.model_click_btn));
		// Columns: item id, command action, command data, expected "mode speed" text, and the
		// speed the device then reports. A mode item sets its own speed, while a speed item makes
		// the device report mode "manual".
		Object[][] rows = { { R.id.device_model_textview, "mode", "jingyan", "净烟 最高", "vhighspeed" },
				{ R.id.device_model_mute_textview, "mode", "silent", "静音 最低", "slowspeed" },
				{ R.id.device_model_smart_textview, "mode", "automatic", "智能 最低", "slowspeed" },
				{ R.id.device_speed_height_textview, "speed", "highspeed", "手动 高", "highspeed" },
				{ R.id.device_speed_low_textview, "speed", "lowspeed", "手动 低", "lowspeed" },
				{ R.id.device_speed_median_textview, "speed", "midspeed", "手动 中", "midspeed" } };
		for (Object[] r : rows) {
			boolean mode = r[1].equals("mode");
			int menu = mode ? R.id.linearLayoutModel : R.id.linearLayoutSpeed;
			// Picking an item closes its menu, so the menu is reopened when needed before each
			// row.
			if (!shown(menu)) {
				click(mode ? R.id.device_current_temp_textView : R.id.device_speed_textview);
			}
			click((Integer) r[0]);
			assertFalse(shown(menu));
			// The text is checked right after the click and again after the device's echo; both
			// times it must match.
			assertEquals(r[3], text(R.id.model_text) + " " + text(R.id.speed_text));
			received(cmd((String) r[1], (String) r[2]));
			echoed("mode", mode ? (String) r[2] : "manual", "speed", (String) r[4]);
			assertEquals(r[3], text(R.id.model_text) + " " + text(R.id.speed_text));
		}

		click(R.id.device_timer_textview);
		assertTrue(shown(R.id.linearLayoutTimer) && !shown(R.id.timer_click_btn));
		// A down then a move on the page's root view is a drag; it must close all four menus and
		// show the timer button again.
		View page = ((ViewGroup) a.findViewById(R.id.content)).getChildAt(0);
		TestSupport.touch(page, MotionEvent.ACTION_DOWN, 1);
		TestSupport.touch(page, MotionEvent.ACTION_MOVE, 2);
		for (int id : new int[] { R.id.linearLayoutModel, R.id.linearLayoutSpeed, R.id.linearLayoutDirection, R.id.linearLayoutTimer }) {
			assertFalse(shown(id));
		}
		assertTrue(shown(R.id.timer_click_btn));
	}

	@Test
	public void timerCountsDownIsRecoveredCancelsOrShowsRawHours() throws Exception {
		open();
		poll();
		click(R.id.device_timer_textview);
		click(R.id.device_timer_time1_textview);
		// A one-hour timer shows 1:00 at once; after the device echoes and a poll runs, it reads
		// 0:59.
		assertEquals("1:00", text(R.id.clock_text));
		received(cmd("timer", "1"));
		// The record appears once the countdown is stored on the cloud, whose list then holds the
		// timer command as its message.
		waitFor(() -> record() != null);
		assertEquals(cmd("timer", "1"), countdowns().getJSONObject(0).getString("message"));
		echoed("timer", "1");
		assertEquals("0:59", text(R.id.clock_text));

		// With memory cleared the new screen first shows 1:00, then recovers the record from the
		// cloud's list and counts down again.
		comeBack();
		poll();
		assertEquals("1:00", text(R.id.clock_text));
		waitFor(() -> record() != null);
		poll();
		assertEquals("0:59", text(R.id.clock_text));

		click(R.id.device_timer_textview);
		click(R.id.device_timer_off_textview);
		// Off shows 定时关, removes the record and empties the cloud's list.
		assertEquals("定时关", text(R.id.clock_text));
		received(cmd("timer", "0"));
		waitFor(() -> record() == null);
		assertEquals(0, countdowns().length());
		echoed("timer", "0");
		assertEquals("定时关", text(R.id.clock_text));

		click(R.id.device_timer_textview);
		click(R.id.device_timer_time1_textview);
		waitFor(() -> record() != null);
		// Cancels the countdown on the cloud directly, by the id held in the record, so the new
		// screen finds no entry when it asks.
		cloud("/v1/device/in/cancle", "{\"id\":\"" + record() + "\"}", token);
		comeBack();
		// The count is read before polling, so the wait can only pass on a list request sent by
		// the new screen.
		int calls = listCalls();
		poll();
		waitFor(() -> listCalls() > calls);
		// Three polls span six seconds of looper time, and the clock must stay at 1:00 the whole
		// time without counting down.
		for (int i = 0; i < 3; i++) {
			poll();
			assertEquals("1:00", text(R.id.clock_text));
		}
		click(R.id.device_timer_textview);
		// Turns the timer off so the device is left without one for the tests that follow.
		click(R.id.device_timer_off_textview);
		received(cmd("timer", "0"));
	}

	@Test
	public void filtersShowWhichNeedChanging() throws Exception {
		open();
		poll();
		click(R.id.filter_return);
		// The filter page's states come from the device's report: the first filter is fine and the
		// third needs changing, with the red icon.
		assertEquals("过滤网信息", text(R.id.titleBar_title));
		assertEquals("正常", text(R.id.filter_first_textview));
		assertEquals("需更换", text(R.id.filter_third_textview));
		assertEquals(R.drawable.rosebox_red_icon3, icon(R.id.filter_third_icon));
	}

	@Test
	public void aircleanerSwitchSendsPowerAfterOk() throws Exception {
		open();
		// Puts Fragment_aircleaner in the content area in place of the device page; idle runs the
		// pending commit.
		a.getSupportFragmentManager().beginTransaction().replace(R.id.content, new Fragment_aircleaner()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.device_index_power);
		// The power button asks first ("on") and sends power "open" only after the positive button
		// is pressed.
		assertEquals("on", TestSupport.alert());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		received(cmd("power", "open"));
		Storage.put4mem("test", "41");
		poll();
		assertEquals("41", text(R.id.device_index_pmtextview));
		controller.pause().stop().start().resume();
		Storage.put4mem("test", "42");
		poll();
		assertEquals("42", text(R.id.device_index_pmtextview));
	}

	/** Rotation: the device page, the filters and the charts (the old page's late reply too) come back, and the reports. */
	@Test
	public void recreatedScreenKeepsItsPageAndTheDeviceReports() throws Exception {
		// Each recreate re-sends the status request and must show the page that was open before:
		// device page, filter page, then the data page.
		open();
		poll();
		recreate();
		assertEquals("35", text(R.id.device_index_pmtextview));
		click(R.id.filter_return);
		recreate();
		assertEquals("需更换", text(R.id.filter_third_textview));
		a.onBackPressed();
		poll();
		// Datapoints are fed only now, so the data page has something to draw once it is
		// recreated.
		feed("pm2.5", 40, LocalDateTime.now());
		feed("powertime", 6, LocalDateTime.now());
		click(R.id.device_data_textView);
		recreate();
		assertEquals("数据分析", text(R.id.titleBar_title));
		waitFor(() -> ((ViewGroup) a.findViewById(R.id.runtime_graph)).getChildCount() > 0);
	}

	/**
	 * Like start, but recreate keeps the same controller; the new activity again asks for status,
	 * and that request must be found after the fresh mark.
	 */
	private void recreate() {
		mark = log("device.log").length();
		a = controller.recreate().get();
		received(cmd("status", "current"));
		waitFor(() -> a.getDeviceInfo("sieve3") != null);
		poll();
	}

	@Test
	public void chartsDrawPmByHourThenRunTimeByWeekday() throws Exception {
		// Feeds two pm points (now and midnight today) and two run-time points (today and two days
		// ago) before opening the data page.
		open();
		LocalDateTime now = LocalDateTime.now();
		feed("pm2.5", 40, now);
		feed("pm2.5", 90, now.withHour(0));
		feed("powertime", 6, now);
		feed("powertime", 9, now.minusDays(2));
		poll();
		click(R.id.device_data_textView);
		// The run-time chart is waited for; a poll then lets both charts finish drawing before
		// they are compared.
		waitFor(() -> ((ViewGroup) a.findViewById(R.id.runtime_graph)).getChildCount() > 0);
		poll();
		assertEquals(points("pm2.5", "day"), chart(R.id.pm_graph));
		List<String> week = points("powertime", "week"), month = points("powertime", "month");
		assertEquals(week, chart(R.id.runtime_graph));
		assertFalse(loading());
		click(R.id.month_graph_btn);
		waitFor(() -> chart(R.id.runtime_graph).equals(month));
		// The button of the interval on show is disabled, so pressing it again is not possible.
		assertFalse(a.findViewById(R.id.month_graph_btn).isEnabled());
		click(R.id.week_graph_btn);
		waitFor(() -> chart(R.id.runtime_graph).equals(week));
		assertFalse(a.findViewById(R.id.week_graph_btn).isEnabled());
	}

	@Test
	public void chartsShowValuesAndPanToLaterHours() throws Exception {
		open();
		// Twenty-four hourly points valued 100 to 123, one for each hour of today.
		for (int h = 0; h < 24; h++) {
			feed("pm2.5", 100 + h, LocalDateTime.now().withHour(h));
		}
		poll();
		click(R.id.device_data_textView);
		waitFor(() -> ((ViewGroup) a.findViewById(R.id.pm_graph)).getChildCount() > 0);
		GraphicalView v = (GraphicalView) ((ViewGroup) a.findViewById(R.id.pm_graph)).getChildAt(0);
		XYSeries s = v.getDataset().getSeriesAt(0);
		String first = "" + (int) s.getY(0), last = "" + (int) s.getY(23);
		// Before panning, only the earliest hours fit in the view: the first value is drawn and
		// the last is not.
		assertTrue(drawn(v).contains(first) && !drawn(v).contains(last));
		TestSupport.touch(v, MotionEvent.ACTION_DOWN, v.getWidth());
		// Dragging from the right edge to ten widths left pans to the latest hours, so the last
		// value shows and the first is gone.
		TestSupport.touch(v, MotionEvent.ACTION_MOVE, -10 * v.getWidth());
		assertTrue(drawn(v).contains(last) && !drawn(v).contains(first));
	}

	/** The texts the view draws within its width. */
	private static List<String> drawn(View v) {
		List<String> out = new ArrayList<>();
		// Bitmap.createBitmap throws on a zero width or height, so the view must be laid out
		// first. drawText is overridden to collect text whose x lies within 0 to the view's width.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (x >= 0 && x <= v.getWidth()) {
					out.add(text);
				}
			}
		});
		return out;
	}

	/**
	 * Posts a datapoint without a token. The value goes as a string and the time in local
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	private void feed(String stream, int val, LocalDateTime at) throws Exception {
		cloud("/admin/datapoints", new JSONObject().put("device", DEVICE_ID).put("stream", stream).put("val", "" + val)
				.put("at", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).toString(), null);
	}

	/** "label=value" per key of the cloud's reply, in its order: "HH:00" by day, weekday by week, date by month. */
	private List<String> points(String point, String interval) throws Exception {
		JSONObject stat = new JSONObject(cloud("/v1/datapoints/stat.json", new JSONObject().put("device_id", DEVICE_ID)
				.put("point", point).put("interval", interval).toString(), token));
		// Starts with "drawn true" to match the first entry chart gives for a view with a height,
		// so the lists compare whole.
		List<String> out = new ArrayList<>(List.of("drawn true"));
		for (int i = 0; i < stat.length(); i++) {
			// Keys come in the reply's names() order, and the charts must draw points in that
			// order.
			String k = stat.names().getString(i), at = stat.getJSONObject(k).getString("at");
			// Day key "9" gives "9:00". A week label is the short weekday name of the point's "at"
			// time in the default locale. A month key is kept as it is.
			String label = interval.equals("day") ? k + ":00" : interval.equals("week")
					? new SimpleDateFormat("EE").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(at)) : k;
			// The value is parsed as a double and cut to an int, so "40.7" becomes 40, the same
			// cut chart applies to getY.
			out.add(label + "=" + (int) Double.parseDouble(stat.getJSONObject(k).getString("val")));
		}
		return out;
	}

	private List<String> chart(int box) {
		GraphicalView v = (GraphicalView) ((ViewGroup) a.findViewById(box)).getChildAt(0);
		XYSeries s = v.getDataset().getSeriesAt(0);
		// First entry is "drawn true" or "drawn false", by whether the view got a height; then one
		// "annotation=value" per point.
		List<String> out = new ArrayList<>(List.of("drawn " + (v.getHeight() > 0)));
		for (int i = 0; i < s.getItemCount(); i++) {
			out.add(s.getAnnotationAt(i) + "=" + (int) s.getY(i));
		}
		return out;
	}
}

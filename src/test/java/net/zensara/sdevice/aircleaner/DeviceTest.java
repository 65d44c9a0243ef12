package net.zensara.sdevice.aircleaner;

import static net.zensara.sdevice.aircleaner.TestSupport.DEVICE_ID;
import static net.zensara.sdevice.aircleaner.TestSupport.alert;
import static net.zensara.sdevice.aircleaner.TestSupport.cloud;
import static net.zensara.sdevice.aircleaner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.view.Fragment_aircleaner;
import net.zensara.sdevice.aircleaner.view.Fragment_device_index;
import net.zensara.ugenframework.Storage;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** DeviceActivity against the air cleaner and cloud stand-ins. The empty chart test runs first: it needs a cloud with no datapoints yet. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTest {
	private String token;
	private ActivityController<DeviceActivity> controller;
	private DeviceActivity a;
	private int mark;

	private void open() throws Exception {
		String phone = TestSupport.newPhone();
		token = TestSupport.register(phone, "123456");
		TestSupport.bindDevice(token);
		TestSupport.signIn(RuntimeEnvironment.getApplication(), phone, "123456", token);
		start();
	}

	private void start() {
		mark = deviceLog().length();
		controller = Robolectric.buildActivity(DeviceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("deviceID", DEVICE_ID)).setup();
		a = controller.get();
		received("{\"action\":\"status\",\"data\":\"current\"}");
		waitFor(() -> a.getDeviceInfo("sieve3") != null);
	}

	private static String deviceLog() {
		try {
			return new String(Files.readAllBytes(Paths.get(TestSupport.STANDINS, "device.log")), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the device logged this command since the mark, and moves the mark past it. */
	private void received(String command) {
		String line = "mqtt in: " + DEVICE_ID + "/in " + command + "\n";
		waitFor(() -> deviceLog().indexOf(line, mark) >= 0);
		mark = deviceLog().indexOf(line, mark) + line.length();
	}

	private void echoed(String key, String value) {
		waitFor(() -> value.equals(a.getDeviceInfo(key)));
		poll();
	}

	private static void poll() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		assertTrue(a.findViewById(id).isShown());
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int res(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void touch(View v, int action, float x) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
	}

	private static float at(SeekBar s, int progress) {
		return s.getPaddingLeft() + (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight()) * progress / 100f;
	}

	private String countdowns() throws Exception {
		return cloud("/v1/device/in/list", "{\"device_id\":\"" + DEVICE_ID + "\"}", token);
	}

	@Test
	public void statusShowsWhatTheDeviceReportedAndClosesLoading() throws Exception {
		open();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		poll();
		assertFalse(loading.isShowing());
		assertEquals("35", text(R.id.device_index_pmtextview));
		assertEquals("异味等级:良", text(R.id.device_index_smell));
		assertEquals(R.drawable.target_yellow, res(((ImageView) a.findViewById(R.id.device_tag)).getDrawable()));
		assertEquals(Const.modelMap.get(a.getDeviceInfo("mode")), text(R.id.model_text));
		assertEquals(Const.speedMap.get(a.getDeviceInfo("speed")), text(R.id.speed_text));
		assertEquals(Const.windMap.get(a.getDeviceInfo("wind")), text(R.id.direction_text));
		boolean on = a.getDeviceInfo("power").equals("open");
		assertEquals(on ? "滑动关机" : "滑动开机", text(R.id.device_index_onoff_textView));
		assertEquals(on ? R.drawable.bg_bar : R.drawable.click_bg_bar,
				res(((SeekBar) a.findViewById(R.id.device_index_seek_onoff)).getProgressDrawable()));
	}

	@Test
	public void odorBandsPickLabelAndIcon() throws Exception {
		open();
		Fragment_device_index f = (Fragment_device_index) a.getSupportFragmentManager().findFragmentById(R.id.content);
		Object[][] bands = { { 0, "优", R.drawable.target_blue }, { 50, "优", R.drawable.target_blue },
				{ 51, "良", R.drawable.target }, { 101, "良", R.drawable.target_yellow },
				{ 200, "良", R.drawable.target_yellow }, { 201, "差", R.drawable.target_orange },
				{ 301, "差", R.drawable.target_red } };
		for (Object[] b : bands) {
			f.setSmell((Integer) b[0]);
			assertEquals("异味等级:" + b[1], text(R.id.device_index_smell));
			assertEquals(b[2], res(((ImageView) a.findViewById(R.id.device_tag)).getDrawable()));
		}
	}

	@Test
	public void powerSliderSwitchesPastTheMiddleAndSpringsBack() throws Exception {
		open();
		poll();
		SeekBar s = a.findViewById(R.id.device_index_seek_onoff);
		TextView label = a.findViewById(R.id.device_index_onoff_textView);
		String was = a.getDeviceInfo("power"), other = was.equals("open") ? "close" : "open";
		String wasLabel = label.getText().toString();
		touch(s, MotionEvent.ACTION_DOWN, at(s, 20));
		touch(s, MotionEvent.ACTION_MOVE, at(s, 50));
		assertEquals(50, s.getProgress());
		assertEquals(30 * 13, label.getPaddingLeft());
		touch(s, MotionEvent.ACTION_UP, at(s, 50));
		assertEquals(20, s.getProgress());
		assertEquals(0, label.getPaddingLeft());
		assertEquals(wasLabel, label.getText().toString());

		for (String to : new String[] { other, was }) {
			touch(s, MotionEvent.ACTION_DOWN, at(s, 20));
			touch(s, MotionEvent.ACTION_MOVE, at(s, 95));
			assertEquals(80, s.getProgress());
			touch(s, MotionEvent.ACTION_UP, at(s, 95));
			assertEquals(20, s.getProgress());
			received("{\"action\":\"power\",\"data\":\"" + to + "\"}");
			echoed("power", to);
			boolean on = to.equals("open");
			assertEquals(on ? "滑动关机" : "滑动开机", label.getText().toString());
			assertEquals(on ? R.drawable.bg_bar : R.drawable.click_bg_bar, res(s.getProgressDrawable()));
			assertEquals(on ? R.drawable.thumb_bar : R.drawable.click_thumb_bar, res(s.getThumb()));
		}
	}

	@Test
	public void chartEmptyReplyShowsItsAlert() throws Exception {
		open();
		poll();
		click(R.id.device_data_textView);
		assertEquals("数据分析", text(R.id.titleBar_title));
		TestSupport.waitForAlert("现在没有pm2.5数据，请稍后再试");
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.pm_graph)).getChildCount());
	}
}

package net.zensara.sdevice.aircleaner;

import static net.zensara.sdevice.aircleaner.TestSupport.alert;
import static net.zensara.sdevice.aircleaner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dina.ui.widget.UITableView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zensara.sdevice.aircleaner.view.Fragment_device_config;
import net.zensara.sdevice.aircleaner.view.Fragment_device_searchList;
import net.zensara.sdevice.aircleaner.view.Fragment_device_setPassword;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Names sort the activation codes test first: it needs the device not yet activated. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FindDeviceTest {
	/**
	 * Four-character device password used to activate; the form rejects three and five characters.
	 */
	private static final String PIN = "1234";
	private ActivityController<FindDeviceActivity> controller;
	private FindDeviceActivity activity;
	private String phone;
	private String token;

	@After
	public void stopSearch() {
		if (activity != null) {
			activity.getCaldeRioApi().stopSearchDevice();
			waitFor(() -> free(4002) && free(4003));
		}
	}

	private static boolean free(int port) {
		// A bind succeeds only when no other socket holds the port; try-with-resources closes the
		// test socket right away.
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Signs a new user in and opens the screen as home's add-device image does. */
	private void open(boolean withWifi) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		phone = TestSupport.newPhone();
		token = TestSupport.register(phone, "123456");
		TestSupport.signIn(app, phone, "123456", token);
		if (withWifi) {
			TestSupport.wifi(app, "HomeNet");
		}
		controller = Robolectric.buildActivity(FindDeviceActivity.class, new Intent(app, FindDeviceActivity.class)).setup();
		activity = controller.get();
		if (withWifi) {
			TestSupport.wifi(activity, "HomeNet");
		}
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs what falls due; with 0 it runs only what
		// is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Next on the form, then the two one-second delays before the broadcast; waits for a row. */
	private UITableView search() {
		type(R.id.device_login_wifi_pwd_input, "wifi-pass");
		click(R.id.device_login_next_btn);
		idle(1000);
		idle(1000);
		UITableView table = (UITableView) activity.findViewById(R.id.searchDeviceTableView);
		// A row appears only after the device's discovery reply has arrived and been handled.
		waitFor(() -> table.getChildCount() > 0);
		return table;
	}

	private void toPassword() throws Exception {
		// Each call registers a new phone, so every activation is for a different user on the same
		// device.
		open(true);
		search().getChildAt(0).performClick();
		idle(0);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Fragment_device_setPassword);
	}

	private static String log(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get(TestSupport.STANDINS, name)), StandardCharsets.UTF_8);
	}

	/** Waits until the device has logged text after mark; returns what it logged since. */
	private static String deviceLog(int mark, String text) {
		// A one-element array lets the lambda hand back the text it last read; the text starts at
		// mark, so callers can search only the newer lines.
		String[] since = new String[1];
		waitFor(() -> {
			try {
				since[0] = log("device.log").substring(mark);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return since[0].contains(text);
		});
		return since[0];
	}

	/** Types the device password, activates and waits for the tabs; returns the device's replies. */
	private String activate(String pin) throws Exception {
		// The mark is taken before typing, so only replies to this activation are returned.
		int mark = log("device.log").length();
		type(R.id.device_pwd_EditText, pin);
		click(R.id.set_password_button);
		// On success the activity finishes and starts MainTabActivity; the device's reply on 4003
		// is then awaited in the log.
		waitFor(() -> activity.isFinishing());
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		return deviceLog(mark, "reply to 10.213.71.1:4003");
	}

	private static void send(int port, String text) {
		try (DatagramSocket s = new DatagramSocket()) {
			// The character count is used as the byte count, which matches only for single-byte
			// text such as the ASCII messages sent here.
			s.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), port));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Threads of the search list's icon animation, or of a timer stuck in a message loop. */
	private static Set<Thread> threads(String... frames) {
		Set<Thread> found = new HashSet<>();
		// Each thread's stack is turned to one string, and the thread is kept only if every
		// fragment appears in it; with no fragments, every thread matches.
		Thread.getAllStackTraces().forEach((t, st) -> {
			if (Arrays.stream(frames).allMatch(Arrays.toString(st)::contains)) {
				found.add(t);
			}
		});
		return found;
	}

	private String bound(String how) {
		// The line cloud.log holds when the device is bound to this phone; how names the key used.
		return "bound to " + phone + " (" + how + ")";
	}

	@Test
	public void activationCodes200Then300Then201() throws Exception {
		// First activation answers 200 and binds with md5 of mac, login and the PIN.
		toPassword();
		String replies = activate(PIN);
		assertTrue(replies, replies.contains("reply to 10.213.71.1:4003: {\"code\":\"200\""));
		assertTrue(log("cloud.log").contains(bound("md5(mac+login+device password " + PIN + ")")));

		// A second user on the now active device gets 300 and is bound by md5 of the mac alone.
		toPassword();
		replies = activate(PIN);
		assertTrue(replies, replies.contains("reply to 10.213.71.1:4003: {\"code\":\"300\""));
		assertTrue(log("cloud.log").contains(bound("md5(mac)")));

		// A wrong password on the active device shows an alert, and the activity neither finishes
		// nor starts another.
		toPassword();
		type(R.id.device_pwd_EditText, "4321");
		click(R.id.set_password_button);
		TestSupport.waitForAlert("该设备已被激活，请输入正确的设备密码！");
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void activationOpensTabsWithTheDeviceListed() throws Exception {
		toPassword();
		String replies = activate(PIN);
		// Allows 200 or 300 because an earlier test may already have activated the device.
		assertTrue(replies, replies.contains("{\"code\":\"200\"") || replies.contains("{\"code\":\"300\""));
		MainTabActivity home = Robolectric.setupActivity(MainTabActivity.class);
		idle(500);
		android.view.ViewGroup rows = (android.view.ViewGroup) home.findViewById(R.id.tableView);
		// The home tab must list exactly one device, the one just bound to this user.
		waitFor(() -> rows.getChildCount() == 1);
		assertTrue(rows.getChildAt(0).findViewById(R.id.device_title).isShown());
	}

	@Test
	public void configScreenAndOldSearchPairTheDevice() throws Exception {
		open(true);
		// The config screen takes the SSID from Wi-Fi and locks it, and fills the gateway
		// 10.213.71.1.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, new Fragment_device_config()).commit();
		idle(0);
		EditText ssid = (EditText) activity.findViewById(R.id.config_ssid_input);
		assertEquals("HomeNet", ssid.getText().toString());
		assertFalse(ssid.isEnabled());
		assertEquals("10.213.71.1", ((TextView) activity.findViewById(R.id.config_gateway_input)).getText().toString());

		click(R.id.btn2);
		UITableView table = (UITableView) activity.findViewById(R.id.tableView);
		idle(1000);
		waitFor(() -> table.getChildCount() > 0
				&& "10.213.71.2".equals(((TextView) ((android.view.ViewGroup) table.getChildAt(0)).getChildAt(1)).getText().toString()));
		assertEquals(1, table.getChildCount());
		int mark = log("device.log").length();
		table.getChildAt(0).performClick();
		// Tapping the row pairs the device, whose reply on 4003 must carry these login and pass
		// fields.
		assertTrue(deviceLog(mark, "reply to 10.213.71.1:4003").contains("\"login_id\": \"10000000000\",\"pass\": \"111111\""));
	}

	@Test
	public void devicePasswordNeedsFourCharactersAndBackReturns() throws Exception {
		toPassword();
		int mark = log("device.log").length();
		// Both lengths are rejected with the same alert, and the alert is dismissed before the
		// next try.
		for (String pin : new String[] { "123", "12345" }) {
			type(R.id.device_pwd_EditText, pin);
			click(R.id.set_password_button);
			assertEquals("设备密码不能大于或小于4位！", alert());
			ShadowDialog.getLatestDialog().dismiss();
		}
		// No UDP traffic on 4003 is logged, so a rejected password never reaches the device.
		assertFalse(log("device.log").substring(mark).contains("udp 4003"));
		click(R.id.add_set_password_back);
		assertTrue(activity.findViewById(R.id.device_login_next_btn).isShown());
	}

	@Test
	public void searchListsTheDeviceOnceCyclesTheIconStopsAndOpensThePassword() throws Exception {
		open(true);
		int mark = log("device.log").length();
		UITableView table = search();
		Set<Integer> frames = new HashSet<>();
		ImageView icon = (ImageView) activity.findViewById(R.id.device_list_title);
		// Collects the first layer of each TransitionDrawable the icon shows, until four different
		// images have been seen.
		waitFor(() -> {
			if (icon.getDrawable() instanceof TransitionDrawable) {
				frames.add(shadowOf(((TransitionDrawable) icon.getDrawable()).getDrawable(0)).getCreatedFromResId());
			}
			return frames.size() == 4;
		});
		assertEquals(Set.of(R.drawable.find_device, R.drawable.find_device_signal, R.drawable.find_device_signal1,
				R.drawable.find_device_signal2), frames);
		// Waits for a discovery reply, then for a second one logged after the first; the list must
		// still hold one row.
		String replies = deviceLog(mark, "reply to 10.213.71.1:4002");
		deviceLog(mark + replies.indexOf("reply to 10.213.71.1:4002") + 1, "reply to 10.213.71.1:4002");
		idle(0);
		assertEquals(1, table.getChildCount());
		// Stop must release port 4002, and the listed row still opens the password screen.
		click(R.id.air_search_stop);
		waitFor(() -> free(4002));
		table.getChildAt(0).performClick();
		idle(0);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Fragment_device_setPassword);
	}

	@Test
	public void transmissionTimeoutEndsTheSearch() throws Exception {
		open(true);
		UITableView table = search();
		// Listens where the Wi-Fi settings are sent; the first packet must come within a second of
		// the search.
		try (DatagramSocket config = new DatagramSocket(4001, InetAddress.getLoopbackAddress())) {
			config.setSoTimeout(1000);
			config.receive(new DatagramPacket(new byte[512], 512));
			// After 60 seconds of looper time, each further packet is counted until a one-second
			// receive times out. Fewer than 15 means sending has stopped.
			idle(60000);
			int late = 0;
			try {
				for (; late < 15; late++) {
					config.receive(new DatagramPacket(new byte[512], 512));
				}
			} catch (SocketTimeoutException stopped) {
			}
			assertTrue(late < 15);
		}
		// The timeout also releases 4002, and the row found earlier stays listed.
		waitFor(() -> free(4002));
		assertEquals(1, table.getChildCount());
	}

	@Test
	public void wifiFormLocksTheSsidShowsThePasswordAndSearchesWithThem() throws Exception {
		open(true);
		EditText ssid = (EditText) activity.findViewById(R.id.device_login_wifi_ssid_input);
		EditText pwd = (EditText) activity.findViewById(R.id.device_login_wifi_pwd_input);
		assertEquals("HomeNet", ssid.getText().toString());
		assertFalse(ssid.isEnabled());
		assertNull(alert());
		// The show-password button toggles between plain and hidden text on each click.
		click(R.id.device_login_showpwd_btn);
		assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		click(R.id.device_login_showpwd_btn);
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

		type(R.id.device_login_wifi_pwd_input, "wifi-pass");
		click(R.id.device_login_next_btn);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Fragment_device_searchList);
		try (DatagramSocket config = new DatagramSocket(4001, InetAddress.getLoopbackAddress())) {
			config.setSoTimeout(5000);
			idle(1000);
			DatagramPacket packet = new DatagramPacket(new byte[512], 512);
			config.receive(packet);
			// The settings packet is three lines: ssid, password and name.
			assertEquals("ssid=HomeNet\npassword=wifi-pass\nname=EMW3161",
					new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void withoutWifiTheFormWarnsAndTheSsidStaysEditable() throws Exception {
		open(false);
		// Without Wi-Fi the form warns, and the SSID stays empty and editable.
		assertEquals("请检查网络状态..", alert());
		EditText ssid = (EditText) activity.findViewById(R.id.device_login_wifi_ssid_input);
		assertTrue(ssid.isEnabled());
		assertEquals("", ssid.getText().toString());
	}

	@Test
	public void passwordScreenSurvivesRecreationAndTheIconThreadEnds() throws Exception {
		// Threads running MyRunnable before the test; after reaching the password screen, none of
		// the new ones may remain.
		Set<Thread> before = threads("MyRunnable");
		toPassword();
		waitFor(() -> before.containsAll(threads("MyRunnable")));
		// After recreation the password screen must still be showing and activation must still
		// work.
		activity = controller.recreate().get();
		idle(0);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Fragment_device_setPassword);
		activate(PIN);
	}

	@Test
	public void secondDeviceShowsItsAddressAndFailedActivationsAlert() throws Exception {
		open(true);
		UITableView table = search();
		// Sends a discovery reply as "mac,ip" for a second device on every try, until the list
		// holds two rows.
		waitFor(() -> {
			send(4002, "02:00:00:00:00:09,10.213.71.9");
			return table.getChildCount() == 2;
		});
		// Rows keep discovery order, and each row's text ends with its device's IP address.
		assertTrue(((TextView) table.getChildAt(0)).getText().toString().endsWith("10.213.71.2"));
		assertTrue(((TextView) table.getChildAt(1)).getText().toString().endsWith("10.213.71.9"));
		table.getChildAt(1).performClick();
		idle(0);
		type(R.id.device_pwd_EditText, PIN);
		// For each code, the code keeps being sent to 4003 every 100 ms, for up to 30 seconds of
		// real time, until the failure alert shows. For this device both 500 and 300 must end in
		// that alert with no loading dialog left.
		for (String code : new String[] { "500", "300" }) {
			click(R.id.set_password_button);
			long end = System.currentTimeMillis() + 30000;
			while (!"激活失败，请重试！".equals(alert()) && System.currentTimeMillis() < end) {
				send(4003, "{\"code\":\"" + code + "\"}");
				waitFor(() -> true);
				Thread.sleep(100);
			}
			assertEquals("激活失败，请重试！", alert());
			assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
			ShadowDialog.getLatestDialog().dismiss();
		}
		// No thread may be left with TimerThread in its stack inside Looper.loop.
		assertTrue(threads("TimerThread", "Looper.loop").isEmpty());
	}

	@Test
	public void searchWithoutWifiAndRepeatedDiscoveryDoNotCrash() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		// Collects exceptions thrown on any thread in place of the default handler; the finally
		// block always puts the old one back.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			open(false);
			// With no Wi-Fi the SSID is typed by hand before Next starts the search.
			type(R.id.device_login_wifi_ssid_input, "HomeNet");
			type(R.id.device_login_wifi_pwd_input, "wifi-pass");
			click(R.id.device_login_next_btn);
			idle(1000);
			// Runs discovery a second time on top of the running search; the real one-second sleep
			// gives background threads time to fail.
			activity.getCaldeRioApi().discover();
			idle(1000);
			Thread.sleep(1000);
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}
}

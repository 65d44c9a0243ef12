/*
 * Robolectric tests of MainTabActivity after sign-in. The home tab's device list, place, PM value
 * and weather are checked, then the mine tab's pages, then logout. Each test first creates and
 * signs in a fresh user through the cloud, optionally with a bound device. Where needed, it places
 * the phone somewhere and waits for the delayed lookups and remote replies to fill the views. Some
 * checks depend on timing, so they run main-looper tasks one at a time, or remove the cached
 * location fix or the city row, to force one particular path.
 */
package net.zensara.sdevice.aircleaner;

import static android.os.Looper.getMainLooper;
import static net.zensara.sdevice.aircleaner.TestSupport.DEVICE_ID;
import static net.zensara.sdevice.aircleaner.TestSupport.alert;
import static net.zensara.sdevice.aircleaner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import net.zensara.sdevice.aircleaner.core.CityCode;
import net.zensara.ugenframework.Storage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
	private static final String PWD = "123456";

	/**
	 * Registers a new phone, binds TestSupport's device to it if asked, and saves the sign-in with
	 * the returned token. The phone number is returned.
	 */
	private static String user(boolean device) throws Exception {
		String phone = TestSupport.newPhone();
		String token = TestSupport.register(phone, PWD);
		if (device) {
			TestSupport.bindDevice(token);
		}
		TestSupport.signIn(RuntimeEnvironment.getApplication(), phone, PWD, token);
		return phone;
	}

	/** The phone is at lat,lng; then the clock moves past FragmentIndex's 500 ms delay. */
	private static void locate(Activity a, double lat, double lng) {
		TestSupport.locate(a, lat, lng);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id that the image's drawable was created from, so tests compare it with
	 * R.drawable values.
	 */
	private static int picture(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The container that gets one row for each device in the list.
	 */
	private static ViewGroup rows(Activity a) {
		return (ViewGroup) a.findViewById(R.id.tableView);
	}

	/**
	 * Counts the online queries sent to the device in its log. A count taken before and after
	 * shows whether a new query went out.
	 */
	private static long onlineAsked() throws Exception {
		return Files.readAllLines(Paths.get(TestSupport.STANDINS, "device.log")).stream()
				.filter(s -> s.contains("mqtt in: " + DEVICE_ID + "/in is online")).count();
	}

	/**
	 * Takes the next started intent off the queue, so each call sees a newer start, and checks its
	 * target class.
	 */
	private static Intent started(Activity a, Class<?> expected) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void homeTabAfterLoginShowsDevicesPlaceAndWeather() throws Exception {
		user(true);
		// The token saved at sign-in is used to give the bound device an alias on the cloud before
		// the app loads the list.
		String token = Storage.get4prefs(RuntimeEnvironment.getApplication(), "userToken", String.class).toString();
		TestSupport.cloud("/v1/device/modify.json",
				new JSONObject().put("device_id", DEVICE_ID).put("alias", "客厅").toString(), token);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Peeks so the intent stays queued and started can consume it below.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class, started(main, MainTabActivity.class))
				.setup().get();
		LocalDate today = LocalDate.now();
		// The header begins with a zero-padded month and day, so 5 March gives 03月05日.
		assertTrue(text(a, R.id.index_datetime).startsWith(
				String.format("%02d月%02d日", today.getMonthValue(), today.getDayOfMonth())));
		locate(a, 39.9042, 116.4074);
		// "--" is what the PM view shows before a value arrives.
		waitFor(() -> rows(a).getChildCount() == 1 && !text(a, R.id.weatherText).isEmpty()
				&& !text(a, R.id.pm_textView).equals("--"));
		assertEquals("客厅", ((TextView) rows(a).getChildAt(0).findViewById(R.id.device_title)).getText());
		assertEquals("北京", text(a, R.id.local_address_textView));
		assertEquals("75", text(a, R.id.pm_textView));
		assertEquals("1°", text(a, R.id.temperatureTextview));
		assertEquals("-3~5℃", text(a, R.id.temperatureTodayTextview));
		assertEquals("晴", text(a, R.id.weatherText));
		assertEquals(R.drawable.weather1, picture(a.findViewById(R.id.device_Filter)));
		assertNull(alert());

		rows(a).getChildAt(0).performClick();
		assertEquals(DEVICE_ID, started(a, DeviceActivity.class).getStringExtra("deviceID"));
		a.findViewById(R.id.device_manage_image).performClick();
		started(a, FindDeviceActivity.class);
	}

	@Test
	public void deviceWithoutAliasKeepsDefaultTitleAndIsMarkedOnlineOnlyWhenItAnswers() throws Exception {
		user(true);
		// The count is taken before the activity is built, so only queries from this screen raise
		// it.
		long asked = onlineAsked();
		MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		// Stepping one task at a time catches the row right after it appears, before a later
		// online reply can turn its state image blue.
		stepUntil(() -> rows(a).getChildCount() == 1);
		View row = rows(a).getChildAt(0);
		assertEquals("空气净化器", ((TextView) row.findViewById(R.id.device_title)).getText());
		assertEquals(R.drawable.graybg_button, picture(row.findViewById(R.id.device_state_image)));

		waitFor(() -> picture(rows(a).getChildAt(0).findViewById(R.id.device_state_image)) == R.drawable.bluebg_button);
		assertTrue(onlineAsked() > asked);
	}

	/** Runs the main looper's due tasks one at a time until the condition holds. */
	private static void stepUntil(BooleanSupplier condition) throws Exception {
		ShadowLooper looper = shadowOf(getMainLooper());
		// The limit is 20 s of wall-clock time. The condition may depend on background threads,
		// which run outside the looper.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// With no due task, a short sleep lets other threads post work. Without it the loop
			// would spin.
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
	}

	@Test
	public void eachWeatherHasItsPicture() throws Exception {
		user(true);
		Object[][] cities = {
				{ 31.2304, 121.4737, "上海", "多云", R.drawable.weather3 },
				{ 23.1291, 113.2644, "广州", "阴", R.drawable.weather2 },
				{ 22.5431, 114.0579, "深圳", "小雨", R.drawable.rain1 } };
		// Each city gets its own activity, which is torn down before the next one is built.
		for (Object[] c : cities) {
			ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
			MainTabActivity a = controller.get();
			locate(a, (Double) c[0], (Double) c[1]);
			waitFor(() -> rows(a).getChildCount() == 1 && !text(a, R.id.weatherText).isEmpty());
			assertEquals(c[2], text(a, R.id.local_address_textView));
			assertEquals(c[3], text(a, R.id.weatherText));
			assertEquals(c[4], picture(a.findViewById(R.id.device_Filter)));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void placeComesWithoutACachedFixAndWithoutARowInTheCityTable() throws Exception {
		user(false);
		MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		TestSupport.locate(a, 39.9042, 116.4074);
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// The fix that TestSupport.locate set is kept aside and the cached one is cleared. The
		// lookup after the 500 ms delay then finds no last known location and must wait for the
		// update simulated below.
		Location fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		shadowOf(lm).simulateLocation(fix);
		waitFor(() -> !text(a, R.id.weatherText).isEmpty() && !text(a, R.id.pm_textView).equals("--")
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("北京", text(a, R.id.local_address_textView));
		assertEquals("75", text(a, R.id.pm_textView));
		assertEquals("晴", text(a, R.id.weatherText));

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(a.getDatabasePath(CityCode.DATABASE_NAME), null);
		// With Beijing's row gone from citydb, the place and PM still arrive, but the weather text
		// stays empty.
		db.delete("citydb", "cityname = ?", new String[] { "北京" });
		db.close();
		MainTabActivity b = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		locate(b, 39.9042, 116.4074);
		waitFor(() -> text(b, R.id.pm_textView).equals("75") && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("北京", text(b, R.id.local_address_textView));
		assertEquals("", text(b, R.id.weatherText));
	}

	@Test
	public void failedDeviceListClosesTheLoadingDialogAlsoAfterTheTabIsLeft() throws Exception {
		// The number was never registered and the token is invalid, so loading the device list
		// fails with a toast.
		TestSupport.signIn(RuntimeEnvironment.getApplication(), TestSupport.newPhone(), PWD, "expired");
		MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertFalse(loading.isShowing());

		ViewGroup tabs = (ViewGroup) a.findViewById(android.R.id.tabs);
		tabs.getChildAt(0).performClick();
		shadowOf(getMainLooper()).idle();
		// Returning to the home tab reloads the list once the 500 ms delay has passed, which shows
		// a new loading dialog.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		Dialog again = ShadowDialog.getLatestDialog();
		tabs.getChildAt(1).performClick();
		// Switching tabs and running the transaction at once removes the home page before the
		// failing reply arrives. The dialog must still be closed.
		a.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertFalse(again.isShowing());
	}

	@Test
	public void mineTabShowsTheNameAndOpensItsPages() throws Exception {
		String phone = user(false);
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity a = controller.get();
		ViewGroup tabs = (ViewGroup) a.findViewById(android.R.id.tabs);
		assertTrue(a.findViewById(R.id.index_datetime).isShown());
		tabs.getChildAt(1).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(tabs.getChildAt(1).isSelected());
		// Views of the home tab are removed, not just hidden, once the mine tab shows.
		assertNull(a.findViewById(R.id.index_datetime));
		assertEquals("我的", text(a, R.id.titleBar_title));
		assertEquals(phone, text(a, R.id.nickName));
		Storage.put4prefs(a, "nickName", "小明");
		// The nickname is read again on resume, so a stored name replaces the phone number shown
		// by default.
		controller.pause().resume();
		assertEquals("小明", text(a, R.id.nickName));

		int[] ids = { R.id.mineRelativeLayout, R.id.deviceRelativeLayout, R.id.questionsRelativeLayout,
				R.id.aboutusRelativeLayout };
		String[] types = { "userinfo", "device", "questions", "aboutus" };
		// Each row opens UserinfoActivity, and its type extra selects the page: userinfo, device,
		// questions or aboutus, in that order.
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(types[i], started(a, UserinfoActivity.class).getStringExtra("type"));
		}

		tabs.getChildAt(0).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(a.findViewById(R.id.index_datetime).isShown());
		assertNull(a.findViewById(R.id.nickName));
	}

	@Test
	public void logoutShowsLoginAndTheNextStartDoesNotSignIn() throws Exception {
		user(false);
		MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((ViewGroup) a.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		shadowOf(getMainLooper()).idle();
		a.findViewById(R.id.logout).performClick();
		// Logout finishes the tabs and starts MainActivity.
		assertTrue(a.isFinishing());
		Intent intent = started(a, MainActivity.class);

		MainActivity login = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(login.findViewById(R.id.login).isShown());

		// A fresh start with no intent must also stop at the login form and start nothing. This
		// shows the saved sign-in was cleared.
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(again.findViewById(R.id.login).isShown());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertNull(alert());
	}
}

/*
 * Robolectric tests of the sign-in flow that MainActivity hosts: the splash, the login form,
 * registration, and the forgotten-password reset. Each test drives real views by filling fields
 * and clicking them, then runs the main looper so that posted work and delayed work take effect.
 * Alerts are read through TestSupport.alert, and remote replies are awaited with waitFor. Users
 * are created on the cloud beforehand with TestSupport.register, and each test uses a fresh phone
 * number from TestSupport.newPhone so that tests never share an account.
 */
package net.zensara.sdevice.aircleaner;

import static net.zensara.sdevice.aircleaner.TestSupport.alert;
import static net.zensara.sdevice.aircleaner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.sdevice.aircleaner.view.Fragment_forgetPassword;
import net.zensara.sdevice.aircleaner.view.Fragment_login;
import net.zensara.sdevice.aircleaner.view.Fragment_registe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Returns an activity that already shows the login form. The form only appears after the
	 * splash delay, which the 1500 ms idle moves the clock past.
	 */
	private MainActivity startOnLogin() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return activity;
	}

	/**
	 * Fills both login fields and taps the login button. The idle afterwards runs the work the
	 * click posted, so checks that follow see its synchronous outcome.
	 */
	private void type(MainActivity activity, String phone, String password) {
		((EditText) activity.findViewById(R.id.login_loginName)).setText(phone);
		((EditText) activity.findViewById(R.id.login_loginpassword)).setText(password);
		activity.findViewById(R.id.login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginScreenReplacesSplashAndChecksTheFields() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// No login button exists yet because the splash still covers the content area.
		assertNull(activity.findViewById(R.id.login));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("loginFlag") instanceof Fragment_login);

		// The number has 10 digits, so it fails the phone rule before the password is looked at.
		type(activity, "1380013800", "123456");
		assertEquals("请填写正确的手机号码！", alert());
		type(activity, "13800138000", "");
		assertEquals("密码不能为空！", alert());
		assertTrue(activity.findViewById(R.id.login).isShown());
		// Neither rejected attempt started an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void mobileNumberRule() {
		// The cases shown accept 11 digits that begin with 13 or 19. They reject a 12 prefix, 10
		// or 12 digits, and any letter.
		assertTrue(ToolUtils.isMobileNO("13800138000"));
		assertTrue(ToolUtils.isMobileNO("19912345678"));
		assertFalse(ToolUtils.isMobileNO("12800138000"));
		assertFalse(ToolUtils.isMobileNO("1380013800"));
		assertFalse(ToolUtils.isMobileNO("138001380001"));
		assertFalse(ToolUtils.isMobileNO("1380013800a"));
	}

	@Test
	public void loginWithRegisteredUserOpensTabs() throws Exception {
		String phone = TestSupport.newPhone();
		TestSupport.register(phone, "123456");
		MainActivity activity = startOnLogin();
		type(activity, phone, "123456");
		// The wait ends on either outcome, so a refused login shows up as an alert instead of a
		// timeout.
		waitFor(() -> shadowOf(activity).getNextStartedActivity() != null || alert() != null);
		assertNull(alert());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasswordShowsLoginAgain() throws Exception {
		String phone = TestSupport.newPhone();
		TestSupport.register(phone, "123456");
		MainActivity activity = startOnLogin();
		// The account was registered with 123456, so 654321 must be refused.
		type(activity, phone, "654321");
		TestSupport.waitForAlert("登录失败，请重试！");
		assertTrue(activity.findViewById(R.id.login).isShown());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void savedLoginSignsInAfterTheSplash() throws Exception {
		String phone = TestSupport.newPhone();
		TestSupport.register(phone, "123456");
		// Saved credentials, with no token, let MainActivity sign in by itself after the splash,
		// with nothing typed.
		TestSupport.signIn(RuntimeEnvironment.getApplication(), phone, "123456", null);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		waitFor(() -> activity.isFinishing());
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The register and forgotten-password pages share these field ids, so both tests use this
	 * helper.
	 */
	private void fill(MainActivity activity, String phone, String password, String confirm, String code) {
		((EditText) activity.findViewById(R.id.registere_username)).setText(phone);
		((EditText) activity.findViewById(R.id.registere_password)).setText(password);
		((EditText) activity.findViewById(R.id.registere_match_password)).setText(confirm);
		((EditText) activity.findViewById(R.id.registere_validate_editText)).setText(code);
	}

	/**
	 * Clicks and reads the alert at once, without idling the looper. This only works for checks
	 * that alert synchronously.
	 */
	private String submit(MainActivity activity, int button) {
		activity.findViewById(button).performClick();
		return alert();
	}

	private static String cloudLog() throws Exception {
		return new String(Files.readAllBytes(Paths.get(TestSupport.STANDINS, "cloud.log")), StandardCharsets.UTF_8);
	}

	@Test
	public void registerChecksFieldsInOrderThenSignsIn() throws Exception {
		MainActivity activity = startOnLogin();
		activity.findViewById(R.id.gotoRegist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Fragment_registe);

		String phone = TestSupport.newPhone();
		fill(activity, "1234", "123456", "123456", "1");
		assertEquals("请填写正确的手机号码！", submit(activity, R.id.registe_btn));
		fill(activity, phone, "12345", "12345", "1");
		assertEquals("密码只能设为6位", submit(activity, R.id.registe_btn));
		// Six spaces pass the length check but still count as no password.
		fill(activity, phone, "      ", "      ", "1");
		assertEquals("请先设置密码", submit(activity, R.id.registe_btn));
		fill(activity, phone, "123456", "123457", "1");
		assertEquals("密码验证错误", submit(activity, R.id.registe_btn));
		fill(activity, phone, "123456", "123456", " ");
		assertEquals("请填写正确信息", submit(activity, R.id.registe_btn));

		Button validate = (Button) activity.findViewById(R.id.validate_btn);
		validate.performClick();
		TestSupport.waitForAlert("验证码发送成功！");
		assertFalse(validate.isEnabled());
		// The countdown starts as soon as the code is sent. It shows 59 and keeps the button
		// disabled until the 60 s idle below re-enables it.
		assertEquals("59", validate.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(validate.isEnabled());
		// The button is enabled again, but the page still refuses. Its own send time in
		// vailDateTime is not moved by idling the looper.
		assertEquals("60秒内只能获取一次验证码", submit(activity, R.id.validate_btn));

		Fragment_registe page = (Fragment_registe) activity.getSupportFragmentManager().findFragmentById(R.id.content);
		Field sent = Fragment_registe.class.getDeclaredField("vailDateTime");
		sent.setAccessible(true);
		// Backdating the stored send time by 61000 ms makes the last send look more than 60 s old.
		// For example, a value of T becomes T - 61000, so the next request is allowed.
		sent.set(page, (Long) sent.get(page) - 61000);
		validate.performClick();
		waitFor(() -> !validate.isEnabled());
		// A second code request for the same number goes to the revalidate endpoint.
		assertTrue(cloudLog().contains("POST /v1/user/revalidate.json -> 200"));

		fill(activity, phone, "123456", "123456", TestSupport.smsCode(phone));
		activity.findViewById(R.id.registe_btn).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerLinkGoesBackToLoginAndTheCodeReplyFindsNoPage() {
		MainActivity activity = startOnLogin();
		activity.findViewById(R.id.gotoRegist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The code field stays empty, because only the code request and its loading dialog matter
		// here.
		fill(activity, TestSupport.newPhone(), "123456", "123456", "");
		activity.findViewById(R.id.validate_btn).performClick();
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.regist_textView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Leaving through regist_textView before the reply arrives must still close the loading
		// dialog and raise no alert on the login page.
		waitFor(() -> !loading.isShowing());
		assertTrue(activity.findViewById(R.id.login).isShown());
		assertNull(alert());
	}

	@Test
	public void leavingDuringTheSplashCommitsNothingLater() {
		// The activity is finished and destroyed while the splash delay is still pending.
		// Advancing the clock afterwards must not commit the login fragment.
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
		splash.get().finish();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(splash.get().getSupportFragmentManager().findFragmentById(R.id.content) instanceof Fragment_login);
	}

	@Test
	public void forgottenPasswordIsResetWithTheCode() throws Exception {
		String phone = TestSupport.newPhone();
		TestSupport.register(phone, "123456");
		MainActivity activity = startOnLogin();
		activity.findViewById(R.id.forget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Fragment_forgetPassword);
		// The reset page reuses the register layout, with regist_textView as its title.
		assertEquals("重置密码", ((android.widget.TextView) activity.findViewById(R.id.regist_textView)).getText().toString());

		fill(activity, phone, "654321", "654321", "");
		activity.findViewById(R.id.validate_btn).performClick();
		TestSupport.waitForAlert("验证码发送成功！");
		assertTrue(cloudLog().contains("POST /v1/user/applyResetpassword.json -> 200"));
		// The 60 s limit also applies to reset codes.
		assertEquals("60秒内只能获取一次验证码", submit(activity, R.id.validate_btn));

		fill(activity, phone, "654321", "654321", TestSupport.smsCode(phone));
		activity.findViewById(R.id.registe_btn).performClick();
		TestSupport.waitForAlert("重置密码成功！");
		// Confirming the success alert returns to the login form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.login).isShown());

		// TestSupport.cloud reports a non-success status as an AssertionError whose message ends
		// with that status. Here the new password must succeed.
		TestSupport.cloud("/v1/user/login.json", "{\"login_id\":\"" + phone + "\",\"password\":\"654321\"}", null);
		try {
			TestSupport.cloud("/v1/user/login.json", "{\"login_id\":\"" + phone + "\",\"password\":\"123456\"}", null);
			// This exception is not an AssertionError, so it escapes the catch and fails the test
			// if the old password still works.
			throw new IllegalStateException("old password still logs in");
		} catch (AssertionError refused) {
			assertTrue(refused.getMessage().endsWith("401"));
		}

		activity.findViewById(R.id.forget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// back_btn on the reset page also returns to the login form.
		activity.findViewById(R.id.back_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.login).isShown());
	}
}

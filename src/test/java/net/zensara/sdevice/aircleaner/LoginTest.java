package net.zensara.sdevice.aircleaner;

import static net.zensara.sdevice.aircleaner.TestSupport.alert;
import static net.zensara.sdevice.aircleaner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.sdevice.aircleaner.view.Fragment_login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private MainActivity startOnLogin() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return activity;
	}

	private void type(MainActivity activity, String phone, String password) {
		((EditText) activity.findViewById(R.id.login_loginName)).setText(phone);
		((EditText) activity.findViewById(R.id.login_loginpassword)).setText(password);
		activity.findViewById(R.id.login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginScreenReplacesSplashAndChecksTheFields() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertNull(activity.findViewById(R.id.login));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("loginFlag") instanceof Fragment_login);

		type(activity, "1380013800", "123456");
		assertEquals("请填写正确的手机号码！", alert());
		type(activity, "13800138000", "");
		assertEquals("密码不能为空！", alert());
		assertTrue(activity.findViewById(R.id.login).isShown());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void mobileNumberRule() {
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
		waitFor(() -> shadowOf(activity).getNextStartedActivity() != null || alert() != null);
		assertNull(alert());
		assertTrue(activity.isFinishing());
	}
}

/*
 * Tests the login screen: the form checks on phone and password, the mobile-number rule, and where
 * a good login leads. That destination depends on the int extra "type": 0 opens BookMainActivity2,
 * 1 opens BookOrderActivity for a result, and 3 finishes with result 200. The login helper builds
 * the activity straight from such an intent. The first test instead reaches it through the main
 * screen's "my book" button.
 */
package com.lt.box.book.ui;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.lt.box.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** "my book" before login opens the login (type 1); a good login stores the phone and opens the orders. */
    @Test
    public void goodLoginFromMyBookStoresPhoneAndOpensOrders() {
        ActivityController<BookMainActivity2> controller = Robolectric.buildActivity(BookMainActivity2.class).setup();
        BookMainActivity2 main = controller.get();
        // Before login this button starts LoginActivity; that started intent is reused to build
        // it, so the activity gets the extras the main screen set.
        main.findViewById(R.id.book_main_btn_mybook).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // A phone matching the mobile rule and a six-character password pass every check tested
        // below.
        submit(login, "13800138000", "secret1");

        assertEquals("13800138000", PreferenceManager.getDefaultSharedPreferences(app).getString("phone", ""));
        assertEquals(BookOrderActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        controller.destroy(); // leaves no subscriber on the shared EventBus
    }

    @Test
    public void refusesEmptyPhoneEmptyPasswordBadPhoneAndShortPassword() {
        LoginActivity login = login(1);
        // Each row breaks one rule and names the toast expected for it; the same activity is
        // reused, so a refused submit must leave it open for the next row.
        String[][] cases = {
                {"", "secret1", "手机号不能为空"},
                {"13800138000", "", "密码不能为空"},
                {"23800138000", "secret1", "手机号格式不正确"},
                {"13800138000", "12345", "密码不能低于六位"}};
        for (String[] c : cases) {
            submit(login, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // After four refusals nobody is logged in, no screen was started and the login stays open.
        assertFalse(LoginActivity.isLogin(app));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void mobileNumberIsElevenDigitsStartingWithOne() {
        LoginActivity login = login(1);
        // Eleven digits starting with 1 pass; ten digits, twelve digits, a letter or null fail.
        assertTrue(login.isMobileNO("19999999999"));
        assertFalse(login.isMobileNO("1380013800"));
        assertFalse(login.isMobileNO("138001380001"));
        assertFalse(login.isMobileNO("1380013800a"));
        assertFalse(login.isMobileNO(null));
    }

    @Test
    public void typeZeroOpensTheMainScreen() {
        LoginActivity login = login(0);
        submit(login, "13800138000", "secret1");
        assertEquals(BookMainActivity2.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typeThreeGoesBackWithResult200() {
        LoginActivity login = login(3);
        submit(login, "13800138000", "secret1");
        assertEquals(200, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void closesWhenTheScreenItOpenedAnswers200() {
        LoginActivity login = login(1);
        submit(login, "13800138000", "secret1");
        // Type 1 opens the orders screen for a result and the login waits; answering 200 closes
        // it.
        ShadowActivity.IntentForResult orders = shadowOf(login).getNextStartedActivityForResult();
        assertFalse(login.isFinishing());
        shadowOf(login).receiveResult(orders.intent, 200, null);
        assertTrue(login.isFinishing());
    }

    private LoginActivity login(int type) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Package-visible so other tests can fill both fields and tap registerBt, the button that
     * submits the form in these tests.
     */
    static void submit(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.phoneEt)).setText(phone);
        ((EditText) login.findViewById(R.id.passwordEt)).setText(password);
        login.findViewById(R.id.registerBt).performClick();
    }
}

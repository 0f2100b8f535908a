package in.co.pelnelia.bulksms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTest {

    @Test
    public void startShowsVersionAndHidesChangePassword() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("App Version: 1.7", text(login, R.id.textAppVersion));
        assertEquals(View.GONE, login.findViewById(R.id.tlChangePwd).getVisibility());
    }

    @Test
    public void emptyFieldsAreRequired() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, R.id.btnLogin);
        assertEquals("Required", error(login, R.id.editHostName));
        assertEquals("Required", error(login, R.id.editUserID));
        assertEquals("Required", error(login, R.id.editPassword));
        assertNull(started(login));
    }

    @Test
    public void wrongPasswordIsRefused() {
        Login login = login("demo", "wrong").get();
        click(login, R.id.btnLogin);
        assertEquals("Authentication Failed.", message());
        assertNull(started(login));
    }

    @Test
    public void goodLoginOpensSendSMSWithBalance() {
        SendSMS sendSMS = sendSMS("demo", "demo1234");
        assertEquals("25,000", text(sendSMS, R.id.textSMSBal));
    }

    @Test
    public void checkBalanceShowsSeparatorsAndExpiry() {
        Login login = login("demo", "demo1234").get();
        click(login, R.id.btnCheckBalance);
        assertEquals("Your Acccount Balance is 25,000\nExpires on 31/12/2027", message());
    }
}

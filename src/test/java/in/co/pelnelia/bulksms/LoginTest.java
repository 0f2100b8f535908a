/*
 * Tests the Login screen against the per-test gateway: required-field errors, refused and accepted
 * logins, the balance message, the change-password flow, remembered credentials across new Login
 * instances, and the button that opens contact management. Each test checks what the screen shows,
 * the errors on its fields and which activity, if any, it started.
 */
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
        // While any field is empty, no screen is started.
        assertNull(started(login));
        type(login, R.id.editHostName, "sms.example.org");
        click(login, R.id.btnLogin);
        // Only the host is filled before this click. The assert checks that Login's static service
        // address is built from that host, with an https scheme and a fixed service path.
        assertEquals("https://sms.example.org/webservice/bsws.asmx", Login.BSWS_URL);
    }

    @Test
    public void wrongPasswordIsRefused() {
        Login login = login("demo", "wrong").get();
        click(login, R.id.btnLogin);
        // The gateway refuses the password, the alert carries its text and no activity starts.
        assertEquals("Authentication Failed.", message());
        assertNull(started(login));
    }

    @Test
    public void goodLoginOpensSendSMSWithBalance() {
        SendSMS sendSMS = sendSMS("demo", "demo1234").get();
        // Balances come back with thousands separators; the second account shows 1,200 here.
        assertEquals("25,000", text(sendSMS, R.id.textSMSBal));
        assertEquals("1,200", text(sendSMS("basic", "basic1234").get(), R.id.textSMSBal));
    }

    @Test
    public void checkBalanceShowsSeparatorsAndExpiry() {
        Login login = login("demo", "demo1234").get();
        click(login, R.id.btnCheckBalance);
        assertEquals("Your Acccount Balance is 25,000\nExpires on 31/12/2027", message());
        login = login("basic", "basic1234").get();
        click(login, R.id.btnCheckBalance);
        // For the same account, the balance dialog keeps the fraction that SendSMS drops, and it
        // adds the expiry on a second line.
        assertEquals("Your Acccount Balance is 1,200.5\nExpires on 30/06/2027", message());
    }

    @Test
    public void unreachableGatewayShowsException() {
        // With the server stopped, the first call of the login fails. The alert names BSAcBalance,
        // so the login starts with the balance method.
        gateway.stop();
        Login login = login("demo", "demo1234").get();
        click(login, R.id.btnLogin);
        assertTrue(message().startsWith("\nException in BSAcBalance\n"));
        assertNull(started(login));
    }

    @Test
    public void changePasswordChecksThenNewPasswordLogsIn() {
        Login login = login("demo", "demo1234").get();
        click(login, R.id.btnChangePassword);
        assertEquals(View.VISIBLE, login.findViewById(R.id.tlChangePwd).getVisibility());
        // The checks run in order: length under 8 characters, then an empty confirmation, then a
        // mismatch. Each click shows only the first rule that fails.
        type(login, R.id.editNewPassword, "short");
        click(login, R.id.btnChangePasswordOK);
        assertEquals("Min. 8 Char Required", error(login, R.id.editNewPassword));
        type(login, R.id.editNewPassword, "newpass123");
        click(login, R.id.btnChangePasswordOK);
        assertEquals("Pl Retype Password", error(login, R.id.editConfPassword));
        type(login, R.id.editConfPassword, "newpass12");
        click(login, R.id.btnChangePasswordOK);
        assertEquals("Passwords Not Matching", error(login, R.id.editConfPassword));
        type(login, R.id.editConfPassword, "newpass123");
        click(login, R.id.btnChangePasswordOK);
        assertEquals("Password changed successfully.", message());
        // After the change the password field is cleared. The same gateway, which lives only for
        // this test, then accepts the new password.
        assertEquals("", text(login, R.id.editPassword));
        type(login, R.id.editPassword, "newpass123");
        click(login, R.id.btnLogin);
        assertEquals(SendSMS.class.getName(), started(login).getComponent().getClassName());
    }

    @Test
    public void rememberedIdAndPasswordComeBackOnlyWhenTicked() {
        ActivityController<Login> first = login("demo", "demo1234");
        click(first.get(), R.id.chkRememberID);
        click(first.get(), R.id.chkRememberPassword);
        // Destroying the first instance saves the ticked fields, so the second one opens with
        // host, ID and password filled in.
        first.pause().stop().destroy();
        ActivityController<Login> second = Robolectric.buildActivity(Login.class).setup();
        assertEquals(host() + "demodemo1234", text(second.get(), R.id.editHostName)
                + text(second.get(), R.id.editUserID) + text(second.get(), R.id.editPassword));
        // Clicking both boxes again unticks them, so the third instance gets back only the host,
        // which is kept either way.
        click(second.get(), R.id.chkRememberID);
        click(second.get(), R.id.chkRememberPassword);
        second.pause().stop().destroy();
        Login third = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(host(), text(third, R.id.editHostName) + text(third, R.id.editUserID) + text(third, R.id.editPassword));
    }

    @Test
    public void manageGroupsOpensManageContacts() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Contact management opens without a login.
        click(login, R.id.btnManageGroups);
        assertEquals(ManageContacts.class.getName(), started(login).getComponent().getClassName());
    }
}

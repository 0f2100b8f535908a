/*
 * Tests the SendSMS screen reached by logging in: the sender ID row, group and phone-contact
 * pickers, templates, the message counter, the schedule fields, and submission with its results
 * and balance changes. Each test logs in through AppTest, so the per-test gateway decides each
 * account's features and balance.
 */
package in.co.pelnelia.bulksms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SendSMSTest extends AppTest {

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void senderIdRowOnlyForDynamicSenderAccounts() {
        ActivityController<SendSMS> demo = sendSMS("demo", "demo1234");
        // The demo account shows the sender ID row; the basic account hides it.
        assertEquals(View.VISIBLE, visibility(demo.get(), R.id.trSenderID));
        type(demo.get(), R.id.editSenderID, "MYSHOP");
        demo.pause();
        // The sender ID saved when the first screen pauses is filled in on a new screen.
        assertEquals("MYSHOP", text(sendSMS("demo", "demo1234").get(), R.id.editSenderID));
        SendSMS basic = sendSMS("basic", "basic1234").get();
        assertEquals("1,200", text(basic, R.id.textSMSBal));
        assertEquals(View.GONE, visibility(basic, R.id.trSenderID));
    }

    @Test
    public void tickedGroupsAppendTheirNumbers() {
        BulkSMSDB db = new BulkSMSDB(RuntimeEnvironment.getApplication());
        db.AddNewContact("Family", "Mom", "9876543210");
        db.AddNewContact("Friends", "Raj", "09811122233");
        db.AddNewContact("Raj's Office", "Ann", "919822222222");
        SendSMS screen = sendSMS("demo", "demo1234").get();
        Spinner groups = (Spinner) screen.findViewById(R.id.spinnerGroup);
        // Groups are listed with the apostrophe group third. Ticking the first and third groups
        // and pressing OK sets the spinner text and appends their numbers.
        groups.performClick();
        shadowOf(latest()).clickOnItem(0);
        shadowOf(latest()).clickOnItem(2);
        ok();
        assertEquals("'Family', 'Raj''s Office'", groups.getSelectedItem().toString());
        // Only ticked groups' numbers are added, each followed by a line break; the unticked
        // group's number is absent.
        assertEquals("9876543210\n919822222222\n", text(screen, R.id.editPhoneNumber));
        assertEquals("2 Valid Numbers", text(screen, R.id.textPhNosCount));
    }

    @Test
    public void phoneContactsPickedOneOrSeveral() {
        PhoneContacts.install();
        SendSMS screen = sendSMS("demo", "demo1234").get();
        // Row 1's number arrives with its spaces removed and a line break added.
        PhoneContacts.pick(screen, R.id.btnSelectContact, 1);
        assertEquals("09811122233\n", text(screen, R.id.editPhoneNumber));

        click(screen, R.id.btnSelectMultiContacts);
        Intent select = shadowOf(screen).getNextStartedActivityForResult().intent;
        PhContactsSelector selector = Robolectric.buildActivity(PhContactsSelector.class, select).setup().get();
        ListView list = (ListView) selector.findViewById(R.id.listView1);
        assertEquals(2, list.getCount());
        // Ticks the first row in the selector. btnSelect finishes it with RESULT_FIRST_USER, and
        // the test hands that result intent back to SendSMS itself.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkedName).performClick();
        click(selector, R.id.btnSelect);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(selector).getResultCode());
        shadowOf(screen).receiveResult(select, Activity.RESULT_FIRST_USER, shadowOf(selector).getResultIntent());
        // Through the multi-selector the number gains the 91 prefix and loses its plus, spaces and
        // dash. It is appended after the number already there.
        assertEquals("09811122233\n919876543210\n", text(screen, R.id.editPhoneNumber));
    }

    void saveTemplate(SendSMS screen, String name) {
        click(screen, R.id.btnSaveTemplate);
        ((EditText) shadowOf(latest()).getView()).setText(name);
        ok();
    }

    @Test
    public void templatesSaveChooseAndDelete() {
        ActivityController<SendSMS> controller = sendSMS("demo", "demo1234");
        SendSMS screen = controller.get();
        Spinner templates = (Spinner) screen.findViewById(R.id.spinnerTemplate);
        type(screen, R.id.editSMSText, "Hello all");
        // A blank name is refused, and saving under an existing name updates that template instead
        // of adding another.
        saveTemplate(screen, "");
        assertEquals("Template Name can not be blank.", message());
        saveTemplate(screen, "Greet");
        assertEquals("Template Greet Added.", message());
        type(screen, R.id.editSMSText, "Hi again");
        saveTemplate(screen, "Greet");
        assertEquals("Template Greet Updated.", message());
        type(screen, R.id.editSMSText, "Last words");
        // Pausing keeps the editor's current text. After the template at index 1 is chosen and
        // deleted, that text comes back and only the first spinner entry is left.
        controller.pause();
        templates.setSelection(1);
        idle();
        assertEquals("Hi again", text(screen, R.id.editSMSText));
        click(screen, R.id.btnDeleteTemplate);
        assertEquals("Template Deleted Successfully.", message());
        idle();
        assertEquals(1, templates.getCount());
        assertEquals("Last words", text(screen, R.id.editSMSText));
    }

    @Test
    public void counterCountsPlainAndUnicodeParts() {
        SendSMS screen = sendSMS("demo", "demo1234").get();
        // Empty text shows 0/160 with 0 left.
        assertEquals("0/160 (0 Char left)", text(screen, R.id.textSMSCount));
        type(screen, R.id.editSMSText, "Hello");
        assertEquals("5/160 (155 Char left)", text(screen, R.id.textSMSCount));
        type(screen, R.id.editSMSText, "a".repeat(200));
        // 200 plain characters need two parts with room for 304, so 304 - 200 = 104 are left.
        assertEquals("2 messages, 200/304 (104 Char left)", text(screen, R.id.textSMSCount));
        type(screen, R.id.editSMSText, "\u0928".repeat(100));
        // A Devanagari letter forces Unicode parts; two of them hold 134, so 134 - 100 = 34 are
        // left.
        assertEquals("2 messages, 100/134 (34 Unicode Char left)", text(screen, R.id.textSMSCount));
    }

    @Test
    public void scheduleDateMaskCorrectionAndPickers() {
        SendSMS screen = sendSMS("demo", "demo1234").get();
        type(screen, R.id.editSchDate, "1");
        // A single digit fills the rest of the mask with placeholder letters.
        assertEquals("1D/MM/YYYY", text(screen, R.id.editSchDate));
        type(screen, R.id.editSchDate, "30022028");
        // Eight digits get slashes. A day past the month's end drops to its last day, counting
        // leap years; a month above 12 becomes 12; a year below the lowest allowed is raised to
        // it; dots become slashes.
        assertEquals("29/02/2028", text(screen, R.id.editSchDate));
        type(screen, R.id.editSchDate, "31131899");
        assertEquals("31/12/1900", text(screen, R.id.editSchDate));
        type(screen, R.id.editSchDate, "01.01.2027");
        assertEquals("01/01/2027", text(screen, R.id.editSchDate));
        click(screen, R.id.btnSelectDate);
        ((DatePickerDialog) latest()).updateDate(2027, 2, 5);
        ok();
        assertEquals("05/03/2027", text(screen, R.id.editSchDate));
        click(screen, R.id.btnSelectTime);
        ((TimePickerDialog) latest()).updateTime(12, 5);
        ok();
        // Hour 12 shows as PM.
        assertEquals("12:05 PM", text(screen, R.id.editSchTime));
    }

    @Test
    public void submitNowValidatesNumbersAndReducesBalance() {
        SendSMS screen = sendSMS("demo", "demo1234").get();
        click(screen, R.id.btnSubmitSMS);
        // The numbers are checked before the text.
        assertEquals("Required", error(screen, R.id.editPhoneNumber));
        type(screen, R.id.editPhoneNumber, "9876543210\n09876543211\n919876543212\n12345\n+919876543213\n");
        click(screen, R.id.btnSubmitSMS);
        assertEquals("SMS Text Required", error(screen, R.id.editSMSText));
        // Valid forms are ten digits, or ten digits after 0, 91 or +91; 12345 is invalid.
        assertEquals("4 Valid Numbers", text(screen, R.id.textPhNosCount));
        type(screen, R.id.editSMSText, "Hello");
        click(screen, R.id.btnSubmitSMS);
        assertEquals(View.GONE, visibility(screen, R.id.tlSubmit));
        assertEquals("SMS Successfully Submitted to 4 valid numbers.", text(screen, R.id.textSuccessCount));
        // Each valid number is sent in the 91-prefixed, 12-digit form.
        assertEquals("919876543210\n919876543211\n919876543212\n919876543213\n", text(screen, R.id.textSuccessNo));
        assertEquals("12345\n", text(screen, R.id.textInvalidNo));
        // One message to four numbers takes 25,000 down to 24,996, one per number.
        assertEquals("24,996", text(screen, R.id.textSMSBal));
        click(screen, R.id.btnReturnToSubmitSMS);
        assertEquals(View.VISIBLE, visibility(screen, R.id.tlSubmit));
        click(screen, R.id.btnClearPhNo);
        click(screen, R.id.btnClearSMS);
        assertEquals("", text(screen, R.id.editPhoneNumber) + text(screen, R.id.editSMSText));
        SendSMS basic = sendSMS("basic", "basic1234").get();
        type(basic, R.id.editPhoneNumber, "9876543210");
        type(basic, R.id.editSMSText, "Hello");
        click(basic, R.id.btnSubmitSMS);
        // The basic account drops by one for one number.
        assertEquals("1,199", text(basic, R.id.textSMSBal));
    }

    @Test
    public void sentItemsListWhatWasSubmitted() {
        SendSMS screen = sendSMS("demo", "demo1234").get();
        type(screen, R.id.editPhoneNumber, "9876543210\n9876543211");
        type(screen, R.id.editSMSText, "Hello");
        click(screen, R.id.btnSubmitSMS);
        click(screen, R.id.btnSentItems);
        SentItems sent = Robolectric.buildActivity(SentItems.class, started(screen)).setup().get();
        idle();
        // The first 19 characters of the listed line are not checked; the rest gives the number
        // count and the text.
        assertEquals(" | 2 number(s) | Hello", text(sent, R.id.textSentItems).substring(19));
    }

    @Test
    public void scheduledSubmitShowsGatewayText() {
        SendSMS screen = sendSMS("demo", "demo1234").get();
        type(screen, R.id.editPhoneNumber, "9876543210");
        type(screen, R.id.editSMSText, "Later");
        type(screen, R.id.editSchDate, "1");
        click(screen, R.id.btnSubmitSMS);
        // A half-typed mask is rejected, and the alert quotes it.
        assertEquals("Invalid schedule date / time 1D/MM/YYYY. Submit Failed.", message());
        type(screen, R.id.editSchDate, "01012027");
        type(screen, R.id.editSchTime, "10:30 AM");
        click(screen, R.id.btnSubmitSMS);
        assertEquals("Message Scheduled Successfully for 01/01/2027 10:30 AM, 1 SMS charged.", text(screen, R.id.textSuccessCount));
        // The scheduled submit reports its charge, but the shown balance stays at 25,000.
        assertEquals("25,000", text(screen, R.id.textSMSBal));
    }
}

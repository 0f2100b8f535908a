/*
 * Tests the contact manager screen on a database holding two contacts in one group and one in
 * another. Each test opens the screen through Login's manage-groups button. It then checks the
 * group spinner, the list title and the alert texts for adding, searching, deleting, copying,
 * moving, importing and exporting contacts. Import and export go through FileDialog, which
 * fileDialog finds and choose drives.
 */
package in.co.pelnelia.bulksms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class ManageContactsTest extends AppTest {
    ManageContacts screen;

    @Before
    public void openWithContacts() {
        // Contacts are written through the app's own database class before the screen opens, so
        // they are there at its first load.
        BulkSMSDB db = new BulkSMSDB(RuntimeEnvironment.getApplication());
        db.AddNewContact("Family", "Mom", "9876543210");
        db.AddNewContact("Family", "Dad", "9876543211");
        db.AddNewContact("Friends", "Raj", "9811122233");
        // strCurrAction is static, so it is reset here to keep one test's mode from carrying into
        // the next.
        ManageContacts.strCurrAction = "";
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, R.id.btnManageGroups);
        screen = Robolectric.buildActivity(ManageContacts.class, started(login)).setup().get();
        idle();
    }

    Spinner spinner(int id) {
        return (Spinner) screen.findViewById(id);
    }

    int listed() {
        return ((ListView) screen.findViewById(R.id.lstContacts)).getCount();
    }

    @Test
    public void choosingGroupListsItsContacts() {
        // There are two groups, and the first is selected and listed on open.
        assertEquals(2, spinner(R.id.spinnerGroup).getCount());
        assertEquals("2 Contacts in Group Family", text(screen, R.id.textContactsTitle));
        // idle delivers the selection callback that reloads the list.
        spinner(R.id.spinnerGroup).setSelection(1);
        idle();
        assertEquals("1 Contacts in Group Friends", text(screen, R.id.textContactsTitle));
        assertEquals(1, listed());
    }

    @Test
    public void addContactChecksLengthAndDuplicates() {
        click(screen, R.id.btnAddContacts);
        assertEquals("Family", text(screen, R.id.editGroup));
        // Nine digits are refused, and ten digits already present in the group are refused as a
        // duplicate. The same number in a new group is added, and that group is then shown.
        type(screen, R.id.editMobileNo, "987654321");
        click(screen, R.id.btnDoAddContact);
        assertEquals("Invalid Mobile No", message());
        type(screen, R.id.editMobileNo, "9876543210");
        click(screen, R.id.btnDoAddContact);
        assertEquals("Duplicate Mobile No. in Selected Group. Add Failed.", message());
        type(screen, R.id.editGroup, "Office");
        type(screen, R.id.editName, "Ann");
        click(screen, R.id.btnDoAddContact);
        assertEquals("Contact Added.", message());
        idle();
        assertEquals("1 Contacts in Group Office", text(screen, R.id.textContactsTitle));
    }

    @Test
    public void searchByNameOrNumberAndShowContactsAgain() {
        click(screen, R.id.btnSearchContacts);
        click(screen, R.id.btnDoSearch);
        assertEquals("No search parameter specified.", message());
        // Filling both search fields is refused. The number search matches part of a number, so
        // 4321 finds both numbers that contain it; the name search likewise matches part of a
        // name.
        type(screen, R.id.editSearchByName, "a");
        type(screen, R.id.editSearchByNumber, "98");
        click(screen, R.id.btnDoSearch);
        assertEquals("Specify only one search parameter.", message());
        type(screen, R.id.editSearchByName, "");
        type(screen, R.id.editSearchByNumber, "4321");
        click(screen, R.id.btnDoSearch);
        assertEquals("Search Contacts: 2 row(s) found", text(screen, R.id.textContactsTitle));
        type(screen, R.id.editSearchByNumber, "");
        type(screen, R.id.editSearchByName, "aj");
        click(screen, R.id.btnDoSearch);
        assertEquals("Search Contacts: 1 row(s) found", text(screen, R.id.textContactsTitle));
        // Show Contacts returns to the selected group's list.
        click(screen, R.id.btnShowContacts);
        assertEquals("2 Contacts in Group Family", text(screen, R.id.textContactsTitle));
    }

    @Test
    public void deleteTickedContactsThenGroup() {
        ListView list = (ListView) screen.findViewById(R.id.lstContacts);
        // getView builds a fresh row for position 1. Clicking its tick box marks that contact in
        // the adapter, and the delete button then removes exactly one contact.
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkedGroup).performClick();
        click(screen, R.id.btnDeleteContact);
        // ok confirms the delete prompt; the result alert follows.
        ok();
        assertEquals("1 Contact(s) Deleted Successfully.", message());
        idle();
        assertEquals("1 Contacts in Group Family", text(screen, R.id.textContactsTitle));
        click(screen, R.id.btnDeleteGroup);
        ok();
        assertEquals("Group Deleted Successfully.", message());
        idle();
        // Deleting the group removes it from the spinner, and the remaining group is shown.
        assertEquals(1, spinner(R.id.spinnerGroup).getCount());
        assertEquals("1 Contacts in Group Friends", text(screen, R.id.textContactsTitle));
        click(screen, R.id.btnDeleteGroup);
        ok();
        // Deletes the last group; message only closes the result alert.
        message();
        click(screen, R.id.btnCopyMove);
        click(screen, R.id.btnDoCopy);
        click(screen, R.id.btnDoMove);
        // With no groups left, copy and move act on empty spinners and the from-group spinner
        // stays empty.
        assertEquals(0, spinner(R.id.spinnerFromGroup).getCount());
    }

    @Test
    public void copyAndMoveBetweenGroups() {
        BulkSMSDB db = new BulkSMSDB(screen);
        click(screen, R.id.btnCopyMove);
        // Index 1 of the target spinner is the second group, so the first group's two contacts are
        // copied there, making three.
        spinner(R.id.spinnerToGroup).setSelection(1);
        click(screen, R.id.btnDoCopy);
        assertEquals("Contacts Copied successfully.", message());
        assertEquals(3, db.SelectGroupContacts("Friends").getCount());
        click(screen, R.id.btnDoMove);
        assertEquals("Duplicate Group-Mobile No. found, Move Failed.", message());
        // Setup inserted three rows before the copies, so this removes the two copies by ID, in
        // the same quoted-list form MultiSpinner builds. The move then no longer clashes and
        // empties the first group.
        db.DeleteContacts("'4', '5'");
        click(screen, R.id.btnDoMove);
        assertEquals("Contacts Moved Successfully.", message());
        assertEquals(0, db.SelectGroupContacts("Family").getCount());
        assertEquals(3, db.SelectGroupContacts("Friends").getCount());
    }

    static Dialog fileDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first for a dialog with a list view. Plain alerts have none, so this
        // finds the latest chooser even when an alert was shown after it.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (((AlertDialog) shown.get(i)).getListView() != null) return shown.get(i);
        throw new AssertionError("no file dialog");
    }

    static void choose(String name) {
        AlertDialog dialog = (AlertDialog) fileDialog();
        // Clicks the entry whose text equals name: a folder reopens the chooser inside it, and a
        // file reaches the screen's listener.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(name));
        idle();
    }

    @Test
    public void uploadCsvChosenInFileDialogAndDownloadToFolder() throws Exception {
        click(screen, R.id.btnUpload);
        // The first upload asks for permission to write external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // An empty result counts as refused, and download then opens no dialog at all.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        click(screen, R.id.btnDownload);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        File csv = new File(root, "new.csv");
        // The middle line is not a contact, and spaces follow the commas on the first line. The
        // asserts below show two contacts added, with the spaces gone.
        Files.writeString(csv.toPath(), "Office, Ann, 9811111111\nnot a contact\nOffice,Bob,9822222222\n");
        new File(root, "exports").mkdirs();
        click(screen, R.id.btnUpload);
        // Closes the alert shown before the chooser.
        message();
        choose("new.csv");
        assertEquals("Contacts in File added successfully to BulkSMS Contacts Database.", message());
        idle();
        assertEquals(3, spinner(R.id.spinnerGroup).getCount());
        assertEquals(2, new BulkSMSDB(screen).SelectGroupContacts("Office").getCount());

        click(screen, R.id.btnDownload);
        message();
        // Opens the exports folder in the chooser; ok then presses its select-directory button.
        choose("exports");
        ok();
        File out = new File(root, "exports/BulkSMSContacts.csv");
        assertEquals("Contacts Exported successfully to \n" + out, message());
        // The export holds every contact, one comma-separated line each, ordered by group and then
        // by name.
        assertEquals(List.of("Family,Dad,9876543211", "Family,Mom,9876543210", "Friends,Raj,9811122233",
                "Office,Ann,9811111111", "Office,Bob,9822222222"), Files.readAllLines(out.toPath()));
    }

    @Test
    public void pickedPhoneContactFillsAddForm() {
        PhoneContacts.install();
        click(screen, R.id.btnAddContacts);
        PhoneContacts.pick(screen, R.id.btnSelContact, 0);
        assertEquals("Asha", text(screen, R.id.editName));
        // The picked number loses its plus sign, spaces and dash.
        assertEquals("919876543210", text(screen, R.id.editMobileNo));
    }
}

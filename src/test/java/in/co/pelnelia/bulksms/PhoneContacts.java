/*
 * Serves two fixed phone contacts to the app through Robolectric, registered under the contacts
 * authority. query returns every row for the phone content URI, and for any other URI only the row
 * whose ID equals its last path segment. pick drives a screen's pick button and answers with such
 * an ID URI.
 */
package in.co.pelnelia.bulksms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** The phone's contacts provider, as a test sets it up: two contacts with phone numbers. */
public class PhoneContacts extends ContentProvider {
    /**
     * Each row holds ID, display name and number. The numbers keep spaces, a dash, a plus or a
     * leading zero, so tests can see how the app cleans them.
     */
    static final String[][] ROWS = {{"1", "Asha", "+91 98765-43210"}, {"2", "Ravi", "098111 22233"}};

    static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
    }

    /** Taps the screen's pick button and answers the picker with the contact in that row. */
    static void pick(Activity screen, int button, int row) {
        AppTest.click(screen, button);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result URI appends the row's ID to the phone content URI, and query maps it back to
        // that single row.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, ROWS[row][0])));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : ROWS) {
            if (!uri.equals(Phone.CONTENT_URI) && !uri.getLastPathSegment().equals(row[0])) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = projection[i].equals(Phone._ID) ? row[0] : projection[i].equals(Phone.NUMBER) ? row[2] : row[1];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

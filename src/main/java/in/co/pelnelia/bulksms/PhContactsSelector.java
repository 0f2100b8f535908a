/*
 * Lists the device's phone numbers sorted by display name and lets the user tick several through
 * PhContactsAdaptor. On Select, it walks the cursor in step with the adapter's chkState, joins the
 * ticked numbers as digits only, one per line, and returns them to the caller under "PhNos" with
 * RESULT_FIRST_USER. The cursor opened in onCreate is closed in onDestroy.
 */
package in.co.pelnelia.bulksms;

import android.app.Activity;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class PhContactsSelector extends Activity {

    /**
     * Opened in onCreate, read in the Select handler in the same order as adapter.chkState, and
     * closed in onDestroy.
     */
    Cursor cursorContacts;
    PhContactsAdaptor adapter;
    String strMobileNos;
    Button btnSelect;

    // defining String array to store all contact informations
    private static final String[] PROJECTION = new String[]{
			ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ph_contact_selector);
        ListView lst = (ListView) findViewById(R.id.listView1);

		// Query the Contacts ContentProvider to create a new Cursor
		cursorContacts = new CursorLoader(PhContactsSelector.this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC").loadInBackground();

		// Create the adapter
        adapter = new PhContactsAdaptor(this, R.layout.ph_contact_entry, cursorContacts, new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, new int[] {R.id.checkedName, R.id.textNumber}, 0);
		// Multiple choice lets several rows be marked at once; the ticks themselves are kept in
		// the adapter's chkState.
		lst.setAdapter(adapter);
        lst.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Taken once after the adapter is set, so it equals the number of cursor rows and of
        // chkState entries.
        final int len = lst.getCount();
        btnSelect = (Button)findViewById(R.id.btnSelect);
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the list from scratch on each tap, moving the cursor row by row so each
                // index i matches chkState[i].
                strMobileNos = "";
                cursorContacts.moveToFirst();
                for(int i=0; i < len; i++) {
                    if(adapter.chkState[i]) {
                        String strTmp = cursorContacts.getString(cursorContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						// Strips non-digits and ends each number with a newline: ticked "98-765
						// 43210" and "98765 00000" give "9876543210\n9876500000\n".
						strMobileNos = strMobileNos + strTmp.replaceAll("\\D","") + "\n";
                    }
                    cursorContacts.moveToNext();
                }
                Bundle bundle = new Bundle();
                bundle.putString("PhNos", strMobileNos);
                Intent contactIntent = new Intent();
                contactIntent.putExtras(bundle);
                // RESULT_FIRST_USER is the result code used here, with the joined numbers in the
                // "PhNos" extra.
                setResult(RESULT_FIRST_USER, contactIntent);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a query that returned no cursor.
        if (cursorContacts != null) cursorContacts.close();
    }

}

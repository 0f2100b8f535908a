/*
 * Keeps contact groups in BulkSMSDB: picking a group in spinnerGroup lists its contacts, and the
 * screen can add, search, delete ticked contacts, copy or move a whole group, and import or export
 * CSV files. Three panels (tlAddContact, tlSearchContact, tlCopyMove) are toggled by the *_Click
 * handlers, and opening one hides the other two. A group selection runs spinnerChangeListener,
 * which fills cursorContacts and rebuilds the list through ShowContacts. Delete later reads that
 * same cursor together with the adapter's tick array, so both must come from the same ShowContacts
 * call. strGroup holds the selected group's name and is shared by delete, add and reload.
 */
package in.co.pelnelia.bulksms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;

public class ManageContacts extends Activity {
	private EditText editGroup, editName, editMobileNo, editSearchByName, editSearchByNumber;
	private TableLayout tlAddContact, tlSearchContact, tlCopyMove;
	private TextView textContactsTitle;
	private ListView lstContacts;
	private BulkSMSDB bulkSMSDB;
    private Cursor cursorGroup, cursorContacts;
	private ManageContactsAdaptor adContacts;
    /**
     * strGroup is set only by spinnerChangeListener; strResult holds the last message returned
     * from BulkSMSDB or from search validation.
     */
    private String strGroup, strResult;
    private Spinner spinnerGroup, spinnerFromGroup, spinnerToGroup;
    private SimpleCursorAdapter adGroup;
    /**
     * Static, so it outlives this Activity instance: onCreate reads it to keep the add panel open
     * when the Activity is recreated while adding. It holds either "Add" or an empty string.
     */
    public static String strCurrAction = "";
	/**
	 * Matched against the request code in onActivityResult to recognise the contact picker's
	 * reply.
	 */
	private int PICK_CONTACT_REQUEST = 1;		// request code

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_contacts);
		bulkSMSDB = new BulkSMSDB(this);
		spinnerGroup = (Spinner) findViewById(R.id.spinnerGroup);
		spinnerFromGroup = (Spinner) findViewById(R.id.spinnerFromGroup);
		spinnerToGroup = (Spinner) findViewById(R.id.spinnerToGroup);
		editGroup = (EditText) findViewById(R.id.editGroup);
		editName = (EditText) findViewById(R.id.editName);
		editMobileNo = (EditText) findViewById(R.id.editMobileNo);
		editSearchByName = (EditText) findViewById(R.id.editSearchByName);
		editSearchByNumber = (EditText) findViewById(R.id.editSearchByNumber);
		tlAddContact = (TableLayout) findViewById(R.id.tlAddContact);
		tlSearchContact = (TableLayout) findViewById(R.id.tlSearchContact);
		tlCopyMove = (TableLayout) findViewById(R.id.tlCopyMove);
		textContactsTitle = (TextView) findViewById(R.id.textContactsTitle);
		lstContacts = (ListView) findViewById(R.id.lstContacts);
		spinnerGroup.setOnItemSelectedListener(spinnerChangeListener);
		if (!strCurrAction.equals("Add")) tlAddContact.setVisibility(View.GONE);
		tlSearchContact.setVisibility(View.GONE);
		tlCopyMove.setVisibility(View.GONE);
		// An empty selection leaves the spinner on its first group; that selection reaches
		// spinnerChangeListener, which loads the contact list.
		LoadGroupList("");
	}

	/**
	 * Re-queries the groups and replaces the spinner adapter. If a name is given, it scans the
	 * cursor for an exact match and selects it; with no match pos stays 0, so the first group is
	 * chosen. Example: with groups A, B and C, "B" selects position 1.
	 */
	private void LoadGroupList(String strSetSelection) {
		cursorGroup = bulkSMSDB.getContactGroups();
        adGroup = new SimpleCursorAdapter(this, R.layout.group_row_item, cursorGroup, new String[] {"ContactGroup"}, new int[] {R.id.textName}, 0);
		spinnerGroup.setAdapter(adGroup);
		if (! strSetSelection.isEmpty()) {						// if Contact Group provided, set that as selection
			int i, pos = 0;
			for (i=0; i < adGroup.getCount(); i++) {
				cursorGroup.moveToPosition(i);
				if (cursorGroup.getString(cursorGroup.getColumnIndex("ContactGroup")).contentEquals(strSetSelection)) {
					Log.d("GrpList SetSelectio: ", "Found match");
					pos = i;
					break;
				}
			}
			spinnerGroup.setSelection(pos);
		}
	}

	/**
	 * Deletes the group named by strGroup, the one last picked in spinnerGroup, after
	 * confirmation. On success it reloads with no selection, so the first remaining group is
	 * shown.
	 */
	public void DeleteGroup_Click(View v) {
		AlertDialog.Builder dlgDelGrp = new AlertDialog.Builder(this);
		dlgDelGrp.setTitle("Confirm Delete");
		dlgDelGrp.setMessage("Delete Contacts Group " + strGroup + "?");
		dlgDelGrp.setIcon(R.drawable.bin24);
		dlgDelGrp.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (bulkSMSDB.DeleteGroup(strGroup)) {
					showMessage("Delete Group", "Group Deleted Successfully.", R.drawable.bin24);
					LoadGroupList("");
				} else 
					showMessage("Delete Group", "Error while Deleting Group.", R.drawable.bin24);
			}
		});	
		dlgDelGrp.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});
		dlgDelGrp.show();
	}

	/**
	 * After confirmation, walks cursorContacts row by row in step with adContacts.chkState,
	 * because both are indexed by the same cursor position.
	 */
	public void DeleteContact_Click(View v) {
		AlertDialog.Builder dlgDelCon = new AlertDialog.Builder(this);
		dlgDelCon.setTitle("Confirm Delete");
		dlgDelCon.setMessage("Delete Selected Contact(s)?");
		dlgDelCon.setIcon(R.drawable.bin24);
		dlgDelCon.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int i, intDelCount = 0;
			    String strDelIDs= "";
			    /* Loop on Contacts List and get ID of all ticked Contacts */
				cursorContacts.moveToFirst();
				for (i=0; i<cursorContacts.getCount(); i++) {
					if (adContacts.chkState[i]) {
						// Builds a quoted, comma-separated id list: ticked ids 4 and 9 give "'4',
						// '9', " before trimming.
						strDelIDs += "'" + cursorContacts.getString(cursorContacts.getColumnIndex("_id")) + "', ";
						intDelCount++;
					}
					cursorContacts.moveToNext();
				}
				// Drops the trailing ", ", so the example becomes "'4', '9'". With nothing ticked
				// the string stays empty and is still passed to DeleteContacts.
				if (! strDelIDs.isEmpty()) strDelIDs = strDelIDs.substring(0, strDelIDs.length()-2);
				if (bulkSMSDB.DeleteContacts(strDelIDs)) {
					showMessage("Delete Contact", String.format("%d", intDelCount) + " Contact(s) Deleted Successfully.", R.drawable.bin24);
					// Reloads the groups with the same group selected.
					LoadGroupList(strGroup);
				} else {
					showMessage("Delete Contact", "Error in Deleting Contact(s).", R.drawable.bin24);
				}
			}
		});	
		dlgDelCon.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});
		dlgDelCon.show();

	}

	/**
	 * Toggles the add panel. Opening it fills the group field with the selected group only when
	 * the field is empty, so a group typed earlier is kept.
	 */
	public void AddContacts_Click(View v) {
		tlSearchContact.setVisibility(View.GONE);
		tlCopyMove.setVisibility(View.GONE);
        strCurrAction = "";
		if (tlAddContact.getVisibility() == View.VISIBLE) {
			tlAddContact.setVisibility(View.GONE);
		} else {
			if (editGroup.getText().toString().isEmpty())			// if Add Group is empty, default with selected group
				editGroup.setText(strGroup);
			tlAddContact.setVisibility(View.VISIBLE);
            strCurrAction = "Add";
		}
	} 

	/**
	 * Checks only the length of the number, 10 to 12 characters inclusive: "9876543210" (10)
	 * passes and a 9-character entry is rejected; digits are not checked. Success is detected by
	 * the result text containing "Added". Only then does it reload with the new contact's group
	 * selected, which also makes a newly named group appear in the spinner.
	 */
	public void DoAddContact_Click(View v) {
		String strAddGroup = editGroup.getText().toString();
		String strAddName = editName.getText().toString();
		String strAddPhNo = editMobileNo.getText().toString();
		if (strAddPhNo.length() < 10 || strAddPhNo.length() > 12) {
			showMessage("Add Contact", "Invalid Mobile No", R.drawable.exclamation24);
		} else {
			String strResult = bulkSMSDB.AddNewContact(strAddGroup, strAddName, strAddPhNo);
			showMessage("Add Contact", strResult, R.drawable.save24);
			if (strResult.contains("Added")) {
				LoadGroupList(strAddGroup);
			}
		}
	} 
	
	public void AddContactCancel_Click(View v) {
		tlAddContact.setVisibility(View.GONE);
        strCurrAction = "";
	}
	
	/**
	 * Toggles the search panel. Opening it clears strCurrAction because the add panel has just
	 * been hidden.
	 */
	public void SearchContacts_Click(View v) {
		tlAddContact.setVisibility(View.GONE);
		tlCopyMove.setVisibility(View.GONE);
		if (tlSearchContact.getVisibility() == View.VISIBLE) {
			tlSearchContact.setVisibility(View.GONE);
		} else {
			tlSearchContact.setVisibility(View.VISIBLE);
            strCurrAction = "";
		}
	}

	/**
	 * Exactly one of name or number must be filled in; both or neither sets strResult, which is
	 * shown instead of running a query. A search replaces cursorContacts, so a later delete acts
	 * on the search results.
	 */
	public void DoSearchContacts_Click(View v) {
		strResult = "";
		if (editSearchByName.getText().toString().isEmpty() && editSearchByNumber.getText().toString().isEmpty()) {
			strResult = "No search parameter specified.";
		} else if (!editSearchByName.getText().toString().isEmpty() && !editSearchByNumber.getText().toString().isEmpty()) {
			strResult = "Specify only one search parameter.";
		} else if (!editSearchByName.getText().toString().isEmpty()) {
			cursorContacts = bulkSMSDB.SearchContact(editSearchByName.getText().toString(), "ContactName");
		} else if (!editSearchByNumber.getText().toString().isEmpty()) {
			cursorContacts = bulkSMSDB.SearchContact(editSearchByNumber.getText().toString(), "MobileNo");
		} 
		if (strResult.isEmpty()) {
			ShowContacts();
			textContactsTitle.setText("Search Contacts: " + cursorContacts.getCount() + " row(s) found");
		} else {
			showMessage("Search Contacts", strResult, R.drawable.searchcontact24);
		}
		// Hides the soft keyboard through the focused view's window token; this is skipped when no
		// view has focus.
		View view = this.getCurrentFocus();
		if (view != null) {  
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Builds a fresh adapter over cursorContacts on each call, so its chkState starts all false
	 * and earlier ticks are dropped.
	 */
	private void ShowContacts() {
		adContacts = new ManageContactsAdaptor(this, R.layout.db_contact_entry, cursorContacts, 
				new String[] {"ContactGroup", "ContactName", "MobileNo"},
				new int[] {R.id.checkedGroup, R.id.textName, R.id.textNumber}, 0);
		lstContacts.setAdapter(adContacts);
		lstContacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	/**
	 * Reads the group name from the cursor row the spinner selected, loads that group's contacts
	 * and rebuilds the list. The title is then, for example, "12 Contacts in Group Friends".
	 */
	private AdapterView.OnItemSelectedListener spinnerChangeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Cursor cur = (Cursor) spinnerGroup.getSelectedItem();
            strGroup = cur.getString(cur.getColumnIndex("ContactGroup"));
			cursorContacts = bulkSMSDB.SelectGroupContacts(strGroup);
			ShowContacts();
			textContactsTitle.setText(String.format("%d", lstContacts.getCount()) + " Contacts in Group " + strGroup);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };	
	
	public void SearchContctCancel_Click(View v) {
		tlSearchContact.setVisibility(View.GONE);
        strCurrAction = "";
	}

	/**
	 * Toggles the copy/move panel. On opening, both spinners get adGroup, the same adapter and
	 * cursor as spinnerGroup, so they list the same groups.
	 */
	public void CopyMoveContacts_Click(View v) {
		tlAddContact.setVisibility(View.GONE);
		tlSearchContact.setVisibility(View.GONE);
		if (tlCopyMove.getVisibility() == View.VISIBLE) {
			tlCopyMove.setVisibility(View.GONE);
		} else {
			tlCopyMove.setVisibility(View.VISIBLE);
			spinnerFromGroup.setAdapter(adGroup);
			spinnerToGroup.setAdapter(adGroup);
		}
	}

	/**
	 * Reads both group names from the spinners and returns early when the from-spinner has no
	 * selection. BulkSMSDB builds the message that is shown.
	 */
	public void DoCopyContact_Click(View v) {
        Cursor cur = (Cursor) spinnerFromGroup.getSelectedItem();
        if (cur == null) return;	// no groups yet
        String strFromGroup = cur.getString(cur.getColumnIndex("ContactGroup"));
        cur = (Cursor) spinnerToGroup.getSelectedItem();
        String strToGroup = cur.getString(cur.getColumnIndex("ContactGroup"));
		strResult = bulkSMSDB.CopyContacts(strFromGroup, strToGroup);
		showMessage("Move Contacts", strResult, R.drawable.movecontacts24);
	}

	/**
	 * Works like DoCopyContact_Click but calls MoveContacts.
	 */
	public void DoMoveContact_Click(View v) {
        Cursor cur = (Cursor) spinnerFromGroup.getSelectedItem();
        if (cur == null) return;	// no groups yet
        String strFromGroup = cur.getString(cur.getColumnIndex("ContactGroup"));
        cur = (Cursor) spinnerToGroup.getSelectedItem();
        String strToGroup = cur.getString(cur.getColumnIndex("ContactGroup"));
		strResult = bulkSMSDB.MoveContacts(strFromGroup, strToGroup);
		showMessage("Move Contacts", strResult, R.drawable.movecontacts24);
	}

	public void CopyMoveCancel_Click(View v) {
		tlCopyMove.setVisibility(View.GONE);
        strCurrAction = "";
	}

	/**
	 * When the permission is not yet held, the request is made and nothing else happens, so the
	 * user taps again after granting it. Otherwise it opens FileDialog filtered to .csv; a chosen
	 * file is imported, the result is shown and the groups are reloaded with no selection. The
	 * hint message is raised right after the file dialog.
	 */
	public void UploadContacts_Click(View v) {
        if (isStoragePermissionGranted()) {
            File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
            FileDialog fileDialog = new FileDialog(ManageContacts.this, mPath, ".csv");
            fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                public void fileSelected(File file) {
                    Log.d(getClass().getName(), "selected file " + file.toString());
                    strResult = bulkSMSDB.ImportContactsFromCSV(file.toString());
                    showMessage("Upload Contacts File", strResult, R.drawable.uploadcontacts24);
                    LoadGroupList("");
                }
            });
            fileDialog.showDialog();
            showMessage("Upload Contacts File", "Select CSV (comma seperated values) file to upload to BulkSMS Contacts database.", R.drawable.uploadcontacts24);
        }
    }
	
	/**
	 * On API 23 and later, returns true only when write-storage permission is already held.
	 * Otherwise it requests the permission with code 1 and returns false at once, without waiting
	 * for the user's answer. Below 23 it returns true.
	 */
	public boolean isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= 23) {
		    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			    return false;
			}
		} else { //permission is automatically granted on sdk<23 upon installation
			return true;
		}
	}

    /**
     * The result is not acted on, so a grant does not resume the upload or download that asked for
     * it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is interrupted.
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
        }
    }

    /**
     * Runs the selection listener by hand for the current group, refreshing the list, for example
     * after search results replaced it. The view argument is null and the listener does not use
     * it.
     */
    public void ShowContacts_Click(View v) {
		if (spinnerGroup.getSelectedItem() != null)
			spinnerChangeListener.onItemSelected(spinnerGroup, null, spinnerGroup.getSelectedItemPosition(), 0);
	}

	/**
	 * Opens FileDialog in directory mode and exports into the chosen folder, then shows the
	 * result; no group reload follows.
	 */
	public void DownloadContacts_Click(View v) {
        // As with upload, the user taps again after granting the permission.
        if (isStoragePermissionGranted()) {
            File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
            FileDialog fileDialog = new FileDialog(ManageContacts.this, mPath, ".csv");
            fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
                public void directorySelected(File directory) {
                    Log.d(getClass().getName(), "selected dir " + directory.toString());
                    strResult = bulkSMSDB.ExportContactsFromCSV(directory.toString());
                    showMessage("Download Contacts File", strResult, R.drawable.downloadcontacts24);
                }
            });
            fileDialog.setSelectDirectoryOption(true);
            fileDialog.showDialog();
            showMessage("Download Contacts File", "Select Folder for exporting CSV (comma seperated values) Contacts file.", R.drawable.downloadcontacts24);
        }
	}

	/**
	 * The phone MIME type limits the picker to phone-number rows, so the returned URI points at a
	 * row that has the Phone columns queried in onActivityResult.
	 */
	public void SelContact_Click(View v) {
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		pickContactIntent.setType("vnd.android.cursor.dir/phone_v2"); 	// Show user only contacts w/ phone numbers
		startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
	}

	/**
	 * Fills editName and editMobileNo from the picked row without adding the contact. Stripping
	 * non-digits turns "+91 98765-43210" into "919876543210", 12 digits, within DoAddContact's
	 * range. A cancelled pick leaves the fields unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == PICK_CONTACT_REQUEST) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// Get the URI that points to the selected contact
				Uri contactUri = data.getData();
				// Only the name and number columns are needed
				String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
				Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
				cursor.moveToFirst();
				editName.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
				// Retrieve the phone number from the NUMBER column
				String strPhNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				strPhNo = strPhNo.replaceAll("\\D","");
				editMobileNo.setText(strPhNo);
				cursor.close();
			}
		}
	}

    /**
     * Shows a modal box that cannot be dismissed with Back; its OK button only closes it.
     */
    private void showMessage(String title, String message, int msgBoxIcon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setIcon(msgBoxIcon);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

}

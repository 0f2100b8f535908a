/*
 * An Android screen for composing and submitting a bulk SMS to a list of phone numbers through a
 * SOAP web service. Numbers come from typing, the system contact picker, a multi-contact picker
 * activity or saved contact groups, and ValidatePhNos normalises them into a comma-separated list
 * before submission. Message text can be typed or loaded from templates kept in BulkSMSDB, and a
 * live counter works out how many SMS parts it needs. Three AsyncTasks call the service to check
 * for a custom sender ID, submit the message and refresh the balance, sharing one progress dialog
 * field. The last text and sender ID are kept in the "BulkSMS" shared preferences between visits.
 */
package in.co.pelnelia.bulksms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendSMS extends Activity {
	/**
	 * Passed to startActivityForResult and matched in onActivityResult to tell the single-contact
	 * picker's result from the multi-contact selector's.
	 */
	static final int PICK_CONTACT_REQUEST = 1;  // The request code
	static final int SEL_MULTI_CONTACT_REQUEST = 2;  // The request code
	/**
	 * One dialog shared by validation and the network tasks; each showProgressDialog call replaces
	 * it, so dismiss() closes whichever one was shown last.
	 */
	private ProgressDialog PrgDialog;
	private EditText editPhoneNumber, editSMSText, editSchDate, editSchTime, editSenderID;
	private TextView textPhNosCount, textSMSBal, textMessage, textInvalidNo, textSuccessCount,
					 textSuccessNo, textSMSCount;
	private Spinner spinnerTemplate;
	private MultiSpinner spinnerGroup;
	private BulkSMSDB bulkSMSDB;
	private TableLayout tlSubmit, tlSubmitSuccess;
	private TableRow trSenderID;
	private ScrollView scrollView;
	private Cursor cursorPhNo, cursorGroup, cursorSMSTemplate;
	/**
	 * Results of the last ValidatePhNos run: the valid count, the comma-terminated list sent to
	 * the service and the newline-separated rejected lines shown after success.
	 */
	private int intValidPhNos;
	SimpleCursorAdapter adSMSTemplate;
	/**
	 * The validation flag is cleared whenever numbers may have changed; isUnicodeMsg is set by
	 * textCounter and picks the segment sizes and the counter label.
	 */
	private boolean blnPhNosValidated, isUnicodeMsg;
	private String strSchedule, strValidPhNos, strInvalidPhNo, strTemplateName, strTemplateText,
				   strSMSText, strSenderID;
	private int spinnerWidth;
	/**
	 * Turned on only when the service answers exactly "1" to CheckForDynamicSenderID; until then
	 * the sender ID row stays hidden and an empty sender ID is sent.
	 */
	private boolean isDynamicSenderID = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_sms);
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		trSenderID = (TableRow) findViewById(R.id.trSenderID);
		editSenderID = ((EditText) findViewById(R.id.editSenderID));
		spinnerGroup = (MultiSpinner) findViewById(R.id.spinnerGroup);
		editPhoneNumber = ((EditText) findViewById(R.id.editPhoneNumber));
		textPhNosCount = ((TextView) findViewById(R.id.textPhNosCount));
		spinnerTemplate = (Spinner) findViewById(R.id.spinnerTemplate);
		editSMSText = ((EditText) findViewById(R.id.editSMSText));
		editSchDate = ((EditText) findViewById(R.id.editSchDate));
		editSchTime = ((EditText) findViewById(R.id.editSchTime));
		textSMSCount = ((TextView) findViewById(R.id.textSMSCount));
		tlSubmit = ((TableLayout) findViewById(R.id.tlSubmit));
        tlSubmitSuccess = ((TableLayout) findViewById(R.id.tlSubmitSuccess));

 		editSMSText.addTextChangedListener(SMSTextWatcher);
 		editSchDate.addTextChangedListener(DateWatcher);
        
        textSMSBal = ((TextView) findViewById(R.id.textSMSBal));
        textMessage = ((TextView) findViewById(R.id.textMessage));
        textSuccessCount = ((TextView) findViewById(R.id.textSuccessCount));
        textSuccessNo = ((TextView) findViewById(R.id.textSuccessNo));
        textInvalidNo = ((TextView) findViewById(R.id.textInvalidNo));

		// Both rows start hidden; the sender ID row is shown only after the background check
		// succeeds, and the success table only after a submit.
		trSenderID.setVisibility(View.GONE);
        tlSubmitSuccess.setVisibility(View.GONE);
        // Runs without a progress dialog, so the screen is usable while the sender ID check is in
        // flight.
        new CheckForDynamicSenderID().execute(Login.strID, Login.strPwd);
        textSMSBal.setText(String.format("%,d", Login.lnAcBalance));

		bulkSMSDB = new BulkSMSDB(this);
		LoadContactGroups();
		LoadTemplateList();
		
		spinnerTemplate.setOnItemSelectedListener(spinnerChangeListener);

		// Keeps the template drop-down as wide as the submit table by copying the table's width
		// (right minus left) each time it is laid out.
		tlSubmit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
		    @Override
		    public void onLayoutChange(View v, int left, int top, int right,
		            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		        spinnerWidth = right-left; 
			    spinnerTemplate.setDropDownWidth(spinnerWidth);
			}
		});

		// Gaining focus scrolls the group spinner into view above the number box; losing focus
		// re-validates, so leaving the box always refreshes the valid count.
		editPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    	    @Override
    	    public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus) {
	    	        scrollView.post(new Runnable() {
	    	            public void run() {
	    	                scrollView.smoothScrollTo(0, spinnerGroup.getTop());
	    	            }
	    	        });
				} else {
					ValidatePhNos();
				}
    	    }
    	});

		// Posted to the scroll view so the scroll runs after the focus change has been handled.
		editSMSText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    	    @Override
    	    public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus) {
	    	        scrollView.post(new Runnable() {
	    	            public void run() {
	    	                scrollView.smoothScrollTo(0, textSMSCount.getTop());
	    	            }
	    	        });
				}
			}
    	});
	}
	
	@Override
    public void onPause() {  
        super.onPause();
		// Saved on every pause so the "@Last Text" template and the dynamic sender ID field can
		// restore them later; commit() writes synchronously.
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BulkSMS", 0);
    	SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("LastSMS", editSMSText.getText().toString());
		editor.putString("SenderID", editSenderID.getText().toString());
		editor.commit();
    }
    
    /**
     * Recomputes the part count and remaining characters after every text change. Pure ASCII uses
     * 160 characters for one SMS and 152 per part when split; anything else uses 70 and 67. For
     * example, 200 ASCII characters need ceil(200/152) = 2 parts, leaving 2*152 - 200 = 104, shown
     * as "2 messages, 200/304 (104 Char left)"; 100 non-ASCII characters give ceil(100/67) = 2
     * parts and 134 - 100 = 34 left.
     */
    private void textCounter(){
        String strMsg = editSMSText.getText().toString();
		int intNoOfSms = 0, CharLeft = 0, StdCharSingleSMSLen = 160, StdCharSMSSegmentLen = 152,
			UniCharSingleSMSLen = 70, UniCharSMSSegmentLen = 67;
        int intLen = strMsg.length(), SingleSMSLen, SMSSegmentLen;

		if(StringUtils.isPureAscii(strMsg)) {
			isUnicodeMsg = false;
			SingleSMSLen = StdCharSingleSMSLen;
			SMSSegmentLen = StdCharSMSSegmentLen;
		} else {
			isUnicodeMsg = true;
			SingleSMSLen = UniCharSingleSMSLen;
			SMSSegmentLen = UniCharSMSSegmentLen;
		}

		// An empty message reports zero parts and zero characters left.
		if(intLen == 0) intNoOfSms = 0;
			else if(intLen <= SingleSMSLen) {
				intNoOfSms = 1;
				CharLeft = SingleSMSLen - intLen;
			}
			else {
				intNoOfSms = (int) Math.ceil((double)intLen / SMSSegmentLen);
				CharLeft = intNoOfSms * SMSSegmentLen - intLen;
			}

        String strNoOfSMS = "";

		if(intNoOfSms > 1) {
			strNoOfSMS = intNoOfSms + " messages, ";
			strNoOfSMS += intLen + "/" + (intNoOfSms * SMSSegmentLen);
		} else strNoOfSMS += intLen + "/" + SingleSMSLen;

        strNoOfSMS += " (" + CharLeft + (isUnicodeMsg ? " Unicode" : "")+ " Char left)";
        textSMSCount.setText(strNoOfSMS);
    }

    /**
     * Validation runs first so strValidPhNos matches the box. The required check looks at the raw
     * box text, not at intValidPhNos.
     */
    public void SubmitSMS(View v) {
    	ValidatePhNos();

		if(editPhoneNumber.getText().toString().isEmpty()) {
    		editPhoneNumber.setError("Required");
			return;
    	}

		strSMSText = editSMSText.getText().toString();
		if(strSMSText.isEmpty()) {
			editSMSText.setError("SMS Text Required");
			return;
		}

		strSenderID = "";
		if(isDynamicSenderID) { strSenderID = editSenderID.getText().toString(); }

		String strSchDate = editSchDate.getText().toString();

		// The time is appended only when BSTools accepts both the date and the time; otherwise the
		// date text goes to the service exactly as typed, including an unfilled mask.
		if(BSTools.isDateValid(strSchDate)) {
			if(BSTools.isTimeValid(editSchTime.getText().toString()))
				 { strSchDate += " " + editSchTime.getText().toString(); }
			else { strSchDate += ""; }
		}

		// Arguments map by position to strID, strPwd, strPhNo, strText, strSchedule, intRetryMin
		// and strSenderID in DoSubmitSMS; "100" is parsed into the retry-minutes integer.
		new DoSubmitSMS().execute(Login.strID, Login.strPwd, strValidPhNos, strSMSText, 
							strSchDate, "100", strSenderID);
    }
    
    /**
     * Brings the compose table back after a successful submit, without clearing the numbers or
     * text.
     */
    public void ReturnToSubmitSMS(View v) {
    	tlSubmitSuccess.setVisibility(View.GONE);
    	tlSubmit.setVisibility(View.VISIBLE);
    }
    
    public void SelectContact_Click(View v) {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, 
        			ContactsContract.Contacts.CONTENT_URI);
        // Narrowing the pick to phone-number rows makes the returned URI point at a phone data
        // row, which the Phone.NUMBER projection below relies on.
        pickContactIntent.setType(Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
        startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
    }

    public void SelectMultiContacts_Click(View v) {
    	Intent intent = new Intent(this, PhContactsSelector.class);
    	startActivityForResult(intent, SEL_MULTI_CONTACT_REQUEST);
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        super.onActivityResult(requestCode, resultCode, data);        

        // After either picker, newly added numbers are validated once at the end through the
        // blnPhNosValidated check.
        switch (requestCode) {
        	case PICK_CONTACT_REQUEST:            
        		if (resultCode == RESULT_OK) {                
        			Uri contactUri = data.getData();
        			String[] projection = { Phone.NUMBER };
        			Cursor cursorContacts = getContentResolver().query(contactUri, projection, 
        					null, null, null);
        			cursorContacts.moveToFirst();
                
        			if (cursorContacts.getCount() > 0 && 
        					cursorContacts.getColumnIndex(Phone.NUMBER) > -1) {
	        			String strPhNo = cursorContacts.
        								getString(cursorContacts.getColumnIndex(Phone.NUMBER));
	        			// Every non-digit, including "+", spaces and dashes, is stripped before
	        			// appending, so "+91 98765-43210" becomes "919876543210".
	        			editPhoneNumber.append(strPhNo.replaceAll("\\D",""));
	        			blnPhNosValidated = false;
	                	// A trailing newline keeps the next appended number on its own line, since
	                	// ValidatePhNos splits on "\n".
	                	if (!editPhoneNumber.getText().toString().isEmpty() && !editPhoneNumber.getText().
	                			toString().endsWith("\n"))
	                		editPhoneNumber.append("\n");
        			}                
        			cursorContacts.close();
        			break;
        		}
        	case SEL_MULTI_CONTACT_REQUEST:
        		if(data != null) {
        			Bundle bundle = data.getExtras();
        			// Ensures the selector's numbers start on a fresh line rather than joining the
        			// last typed number.
        			if(!editPhoneNumber.getText().toString().endsWith("\n"))
        				editPhoneNumber.append("\n");
        			editPhoneNumber.append(bundle.getString("PhNos"));
        			blnPhNosValidated = false;
        		}
        		break;
        }
        if(!blnPhNosValidated) ValidatePhNos();
    }

    public void ClearPhNo_Click(View v) { editPhoneNumber.setText(""); }
    
    public void ClearSMS_Click(View v) { editSMSText.setText(""); }
    
    /**
     * Fills the multi-select group spinner with the ContactGroup column of every row; the
     * placeholder text passed here is what the listener compares against to ignore an empty
     * selection.
     */
    private void LoadContactGroups() {
    	cursorGroup = bulkSMSDB.getContactGroups();
    	
	    ArrayList<String> grouplist = new ArrayList<String>();
	    
	    for (cursorGroup.moveToFirst(); !cursorGroup.isAfterLast(); cursorGroup.moveToNext())
	    	grouplist.add(cursorGroup.getString(cursorGroup.getColumnIndex("ContactGroup")));
	    
	    spinnerGroup.setItems(grouplist, "Select Contact Groups", spinnerGroupListener);
    }
    
    /**
     * Appends every MobileNo of the selected groups to the number box, one per line, and validates
     * once after the loop; choosing groups again appends their numbers again rather than replacing
     * them.
     */
    private MultiSpinner.MultiSpinnerListener spinnerGroupListener = new MultiSpinner.MultiSpinnerListener() {
	    public void onItemsSelected(boolean[] b) {
	    	String strGroups = spinnerGroup.getSelectedItem().toString();
	    	if(strGroups.equals("Select Contact Groups")) return;
	    	
	    	cursorPhNo = bulkSMSDB.getGroupPhNos(strGroups);
	    	for (cursorPhNo.moveToFirst(); !cursorPhNo.isAfterLast(); cursorPhNo.moveToNext()) {
	    		editPhoneNumber.append(cursorPhNo.getString(cursorPhNo.
		    				getColumnIndex("MobileNo")) + "\n");
	    		blnPhNosValidated = false;
	    	}
	    	cursorPhNo.close();
	    	if(!blnPhNosValidated) ValidatePhNos();
	    }
    };
    
    /**
     * Replaces the template adapter with one over a fresh cursor, showing TemplateName and
     * TemplateText per row; called after any save or delete so the spinner reflects the database.
     */
    private void LoadTemplateList() {
		Cursor cursorOld = cursorSMSTemplate;
		cursorSMSTemplate = bulkSMSDB.getSMSTemplates();
		adSMSTemplate = new SimpleCursorAdapter(this, // Context.
				R.layout.row_item, cursorSMSTemplate,  // Row layout template.
				new String[] { "TemplateName", "TemplateText" }, // Data in the cursor.
				new int[] { R.id.textTemplateName, R.id.textTemplateText }, 0); // View IDs for the name and text. 
		adSMSTemplate.setDropDownViewResource(R.layout.template_row_item);
		spinnerTemplate.setAdapter(adSMSTemplate);
		if(cursorOld != null) cursorOld.close();	// the spinner let go of it with its old adapter
    }
    
    public void DeleteTemplate_Click(View v) {
    	if((strTemplateName.equals("@Last Text")) || strTemplateName.isEmpty()) return;
    	if(bulkSMSDB.DeleteTemplate(strTemplateName)) 
    		 { showMessage("Delete Template", "Template Deleted Successfully.", R.drawable.bin24);}
    	else { showMessage("Delete Template", "Error while Deleting Template.", R.drawable.exclamation24); }
    	LoadTemplateList();
    }
    
    public void SaveTemplate_Click(View v) {
	    // The text is captured when the dialog opens; the name is read only when OK is pressed,
	    // and AddUpdateTemplate's result string is shown as is.
	    strTemplateText = editSMSText.getText().toString();
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Enter Template Name");
	    builder.setIcon(R.drawable.save24);
	    final EditText input = new EditText(this);
	    input.setInputType(InputType.TYPE_CLASS_TEXT);
	    input.setHint("Template Name");
	    
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
	    		FrameLayout.LayoutParams.WRAP_CONTENT);
	    // Margins of 20 on the left and 30 on the top are applied to the input once the dialog has
	    // been shown.
	    lp.setMargins(20, 30, 0, 0);
	    
	    input.setPadding(6, 4, 4, 4);
	    
	    builder.setView(input);
	    
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	            strTemplateName = input.getText().toString();
	            if(strTemplateName.isEmpty()) showMessage("Save Template", "Template Name can not be blank.", 
	            		R.drawable.exclamation24);
	            else {
		            String strResult = bulkSMSDB.AddUpdateTemplate(strTemplateName, strTemplateText);
		            showMessage("Save Template", strResult, R.drawable.save24);
		            LoadTemplateList();
	            }
	        }
	    });
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
	    });
	    builder.show();        
	    input.setLayoutParams(lp);
    }
    
    private AdapterView.OnItemSelectedListener spinnerChangeListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    Cursor cursor = (Cursor) spinnerTemplate.getSelectedItem();
		    strTemplateName = cursor.getString(cursor.getColumnIndex("TemplateName"));
		    strTemplateText = cursor.getString(cursor.getColumnIndex("TemplateText"));
			if(strTemplateName.equals("@Last Text")) {
				SharedPreferences sharedPref = getSharedPreferences("BulkSMS", 0);
				editSMSText.setText(sharedPref.getString("LastSMS", ""));
			}
			else editSMSText.setText(strTemplateText);
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	/**
	 * Every edit refreshes the character counter and clears the validation flag.
	 */
	private TextWatcher SMSTextWatcher = new TextWatcher() {
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	blnPhNosValidated = false;
	    }
	    public void beforeTextChanged(CharSequence s, int start,
					                    int count, int after) {}
	    public void afterTextChanged(Editable s) {
	    	textCounter();
	    }
	};
	
	/**
	 * Keeps the schedule date box in a fixed DD/MM/YYYY mask: digits typed so far are merged into
	 * the mask and the cursor is placed after the last digit. Typing "123" gives clean "123"
	 * padded to "123MYYYY", shown as "12/3M/YYYY", with the cursor moved to 4 because one slash
	 * precedes it.
	 */
	private TextWatcher DateWatcher = new TextWatcher() {
	    private String current = "";
	    private String ddmmyyyy = "DDMMYYYY";
	    private Calendar cal = Calendar.getInstance();
	
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	        // setText below fires this listener again with the formatted text; matching it against
	        // current stops that second call from reformatting.
	        if (!s.toString().equals(current)) {
	            String clean = s.toString().replaceAll("[^\\d]", "");
	            String cleanC = current.replaceAll("[^\\d]", "");
	
	            int cl = clean.length();
	            int sel = cl;
	            // Adds one cursor position for each slash before the typed digits: at most two,
	            // after the day and the month.
	            for (int i = 2; i <= cl && i < 6; i += 2) {
	                sel++;
	            }
	            //Fix for pressing delete next to a forward slash
	            if (clean.equals(cleanC)) sel--;
	
	            if (clean.length() < 8){
	                clean += ddmmyyyy.substring(clean.length());
	            } else {
	                //This part makes sure that when we finish entering numbers
	                //the date is correct, fixing it otherwise
	                int day  = Integer.parseInt(clean.substring(0,2));
	                int mon  = Integer.parseInt(clean.substring(2,4));
	                int year = Integer.parseInt(clean.substring(4,8));
	
	                if(mon > 12) mon = 12;
	                // Day 1 first, so that a late day of the current month can't roll into the next.
	                cal.set(Calendar.DATE, 1);
	                cal.set(Calendar.MONTH, mon-1);
	                year = (year<1900)?1900:(year>2100)?2100:year;
	                cal.set(Calendar.YEAR, year);
	                // ^ first set year for the line below to work correctly
	                //with leap years - otherwise, date e.g. 29/02/2012
	                //would be automatically corrected to 28/02/2012
	
	                day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
	                clean = String.format("%02d%02d%02d",day, mon, year);
	            }
	
	            clean = String.format("%s/%s/%s", clean.substring(0, 2),
	                    clean.substring(2, 4),
	                    clean.substring(4, 8));
	
	            // The cursor is kept inside 0 to the text length, since setSelection rejects
	            // positions outside it.
	            sel = sel < 0 ? 0 : sel;
	            current = clean;
	            editSchDate.setText(current);
	            editSchDate.setSelection(sel < current.length() ? sel : current.length());
	        }
	    }
	
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    @Override
	    public void afterTextChanged(Editable s) {}
	};

    /**
     * Splits the number box on newlines and sorts each non-empty line by length and prefix only:
     * 12 characters starting with "91" are kept, 11 starting with "0" lose the zero and gain "91",
     * and 10 gain "91". For example "09876543210" becomes "919876543210,". All other lines go to
     * strInvalidPhNo. The box itself is rewritten without "+" signs first.
     */
    private void ValidatePhNos() {
    	showProgressDialog("Validating Nos...");

    	// The flag is cleared by the SMS text watcher and when a picker adds numbers, and callers
    	// re-run validation only when it is false.
    	blnPhNosValidated = true;
    	intValidPhNos = 0;
    	strValidPhNos = "";
    	strInvalidPhNo = "";
    	// Removing "+" lets "+919876543210" match the 12-character "91" rule.
    	editPhoneNumber.setText(editPhoneNumber.getText().toString().replaceAll("\\+", "")); 

		String[] PhNumbers = editPhoneNumber.getText().toString().split("\n");
       	
		for(int i=0; i<PhNumbers.length; i++)
			if(!(PhNumbers[i].isEmpty())) {
	 			if(PhNumbers[i].length() == 12 && 
	 					PhNumbers[i].substring(0, 2).equals("91")) {
	 				strValidPhNos += PhNumbers[i] + ",";
	 				intValidPhNos ++;
	 			} else 
	 			if(PhNumbers[i].length() == 11 && 
	 					PhNumbers[i].substring(0, 1).equals("0")) {
	 				strValidPhNos += "91" + PhNumbers[i].substring(1, 11) + ",";
	 				intValidPhNos ++;
	 			} else 
	 			if(PhNumbers[i].length() == 10) {
	 				strValidPhNos += "91"+ PhNumbers[i] + ",";
	 				intValidPhNos ++;
	 			} else strInvalidPhNo += PhNumbers[i] + "\n";

        		// Updated only inside the loop for non-empty lines, so a box with no numbers
        		// leaves the previous count text shown.
        		textPhNosCount.setText(String.format("%,d", intValidPhNos) + " Valid Numbers");
        	}	
        PrgDialog.dismiss();
    }

    public void ShowSentItems_Click(View v) {
        Intent intent = new Intent(this, SentItems.class);
        startActivity(intent);
    }

    /**
     * The chosen date is written as DD/MM/YYYY, with the picker's zero-based month shifted by one;
     * this setText also passes through DateWatcher.
     */
    public void SelectDate_Click(View v) {
    	Calendar mcurrentDate = Calendar.getInstance();
    	int mYear = mcurrentDate.get(Calendar.YEAR);
    	int mMonth = mcurrentDate.get(Calendar.MONTH);
    	int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

    	DatePickerDialog mDatePicker = new DatePickerDialog(this, 
    			new DatePickerDialog.OnDateSetListener() {

    		public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
			editSchDate.setText(String.format("%02d", selectedday) +"/"+ 
								String.format("%02d", (selectedmonth + 1)) +"/"
							   + String.format("%04d", selectedyear));
    		}
    	}, mYear, mMonth, mDay);
    	
		mDatePicker.setTitle("Select Date");
		DatePicker dtPicker = mDatePicker.getDatePicker();
		dtPicker.setCalendarViewShown(true);
		    
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(System.currentTimeMillis());
		// Dates can be picked up to eight months ahead of now; no minimum date is set here.
		endDate.add(Calendar.MONTH, 8);
		dtPicker.setMaxDate(endDate.getTimeInMillis());
		mDatePicker.show();  
    }

    /**
     * Converts the 24-hour pick to a 12-hour string such as "02:05 PM"; Calendar.HOUR is 0 at noon
     * and midnight, so 0 is shown as 12.
     */
    public void SelectTime_Click(View v) {
    	Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
    	int minute = mcurrentTime.get(Calendar.MINUTE);
    	TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
				Calendar calSchDt = Calendar.getInstance();
				calSchDt.set(Calendar.HOUR_OF_DAY, selectedHour);
				calSchDt.set(Calendar.MINUTE, selectedMinute);
				String strTime = String.format("%02d", (calSchDt.get(Calendar.HOUR) == 0 ? 12 : calSchDt.get(Calendar.HOUR)));

				strTime += ":" + String.format("%02d", calSchDt.get(Calendar.MINUTE));
				strTime += " " + (calSchDt.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");

            	editSchTime.setText(strTime);
            }
        }, hour, minute, false);
        mTimePicker.setTitle("Select SMS Schedule Time");
        mTimePicker.show();  
    }

    private void showProgressDialog(String strWaitMsg) {
		PrgDialog = new ProgressDialog(this);
		PrgDialog.setMessage(strWaitMsg);
		PrgDialog.setCancelable(false);
		PrgDialog.setIndeterminate(true);
		PrgDialog.show();
	}

    private void showMessage(String title, String message, int msgBoxIcon) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
	    builder.setTitle(title);
	    builder.setIcon(msgBoxIcon);
	    builder.setMessage(message);
	    builder.setPositiveButton("OK", null);
	    builder.show();
	}

    /**
     * Asks the service for the account balance and, when the reply is a plain number, stores it in
     * Login.lnAcBalance and shows it with thousands separators.
     */
    public class UpdateAcBalance extends AsyncTask<String,Void,String>{
        @Override
        protected void onPreExecute() {
        	showProgressDialog("Connecting...");
		}

	    @Override
	    protected String doInBackground(String... parms) {
			String SOAP_ACTION = Login.SoapActionHdr + "BSAcBalance";
			String METHOD_NAME = "BSAcBalance";

	        SoapObject request = new SoapObject(Login.SoapActionHdr, METHOD_NAME);
	        request.addProperty("strID", parms[0]);
	        request.addProperty("strPwd", parms[1]);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);  
			// Sets the envelope to the .NET-style encoding the service expects, used by all three
			// calls here.
			envelope.dotNet = true;

			HttpTransportSE androidHttpTransport = new HttpTransportSE(Login.BSWS_URL);
	        try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
	            if (envelope.bodyIn instanceof SoapFault) {
	                String str = ((SoapFault) envelope.bodyIn).faultstring;
	    			Log.v("SoapFault: ", str);
	                return "\nSoapFault in: " + METHOD_NAME + ": \n" + str;
	            } else {
	                SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
					Log.v(METHOD_NAME, "Response: " + resultsRequestSOAP.toString());
	                // The reply is read as BSAcBalanceResult, then its BSWS object, then the
	                // Response primitive; any missing level throws and is caught below as an
	                // exception message.
	                SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(METHOD_NAME + "Result");
	                SoapObject BSWSMessage = (SoapObject) response.getProperty("BSWS");
	                return BSWSMessage.getPrimitivePropertyAsString("Response");
	            }
	        } catch (Exception e) { 
				Log.v(METHOD_NAME, "Error" + e);
	        	return "\nException in " + METHOD_NAME + "\n" + e.toString();
	        }
		}

        @Override
        protected void onPostExecute(String strAcBalance) {
        	PrgDialog.dismiss();
        	// Both error strings built in doInBackground contain "SoapFault" or "Exception", which
        	// is how they are told apart from a balance.
        	if(strAcBalance.contains("SoapFault") || strAcBalance.contains("Exception")) {
        	    // Two host-name words are replaced case-insensitively with "domainname" before the
        	    // text reaches the user.
        	    strAcBalance = strAcBalance.replaceAll("(?i)businesssms", "domainname");
        	    strAcBalance = strAcBalance.replaceAll("(?i)pelnelia", "domainname");
        		showMessage("SoapFault or Exception", strAcBalance, R.drawable.exclamation24);
				return;
        	}
        	
        	// Accepts an optional minus sign and decimal part; "1234.75" is stored as 1234 because
        	// longValue truncates. Any other reply leaves the balance untouched without a message.
        	if(strAcBalance.matches("-?\\d+(\\.\\d+)?"))
        	{
        		Login.lnAcBalance = Double.valueOf(strAcBalance).longValue();
        		textSMSBal.setText(String.format("%,d", Login.lnAcBalance));
        	}
        	
        	return;
        }
    }
    
    /**
     * Submits the message, numbers, schedule and sender ID in one SubmitSMSI call and switches to
     * the success table when the reply reports submission or scheduling.
     */
    class DoSubmitSMS extends AsyncTask<String,Void,String>{
        @Override
        protected void onPreExecute() {
        	showProgressDialog("Connecting...");
		}

    	@Override
	    protected String doInBackground(String... parms) {
			String SOAP_ACTION = Login.SoapActionHdr + "SubmitSMSI";
			String METHOD_NAME = "SubmitSMSI";

	        SoapObject request = new SoapObject(Login.SoapActionHdr, METHOD_NAME);
	        request.addProperty("strID", parms[0]);
	        request.addProperty("strPwd", parms[1]);
	        request.addProperty("strPhNo", parms[2]);
	        request.addProperty("strText", parms[3]);
	        request.addProperty("strSchedule", parms[4]);
	        request.addProperty("intRetryMin", Integer.valueOf(parms[5]));
	        request.addProperty("strSenderID", parms[6]);
	        // The sender number is always empty and the sub-interface is always "D".
	        request.addProperty("strSenderNo","");
	        request.addProperty("strSubInterface", "D");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);  
			envelope.dotNet = true;

			HttpTransportSE androidHttpTransport = new HttpTransportSE(Login.BSWS_URL);
	        try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
	            if (envelope.bodyIn instanceof SoapFault) {
	                String str = ((SoapFault) envelope.bodyIn).faultstring;
	    			Log.v("SoapFault: ", str);
	                return "\nWebservice " + METHOD_NAME + " Returned Error: \n" + str;
	            } else {
	                SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
					Log.v(METHOD_NAME, "Response: " + resultsRequestSOAP.toString());
	                SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(METHOD_NAME + "Result");
	                SoapObject BSWSMessage = (SoapObject) response.getProperty("BSWS");
	                return BSWSMessage.getPrimitivePropertyAsString("Response");
	            }
	        } catch (Exception e) { 
				Log.v(METHOD_NAME, "Error" + e);
	        	return "\nException in " + METHOD_NAME + "\n" + e.toString();
	        }
		}

        @Override
        protected void onPostExecute(String strSubmitSMSResult) {
        	PrgDialog.dismiss();
        	// A server fault here is prefixed "Webservice ... Returned Error", which contains
        	// neither marker, so it reaches the generic message at the end; only exceptions, or
        	// replies that contain these words, take this branch.
        	if(strSubmitSMSResult.contains("SoapFault") || strSubmitSMSResult.contains("Exception")) {
        	    strSubmitSMSResult = strSubmitSMSResult.replaceAll("(?i)businesssms", "domainname");
        	    strSubmitSMSResult = strSubmitSMSResult.replaceAll("(?i)pelnelia", "domainname");
            	showMessage("SoapFault or Exception", strSubmitSMSResult, R.drawable.exclamation24);
				return;
			}
        	// An immediate send fills the success table from the last validation and then starts a
        	// balance refresh, which opens its own progress dialog.
        	if(strSubmitSMSResult.contains("Message Submitted")) {
        		tlSubmit.setVisibility(View.GONE);
        		textMessage.setText(editSMSText.getText().toString());
                textSuccessNo.setText(strValidPhNos.replaceAll(",", "\n"));
                textSuccessCount.setText("SMS Successfully Submitted to " + 
										String.format("%,d", intValidPhNos) + " valid numbers.");
                textInvalidNo.setText(strInvalidPhNo);
                tlSubmitSuccess.setVisibility(View.VISIBLE);
				new UpdateAcBalance().execute(Login.strID, Login.strPwd);
        		return;
        	}
        	// A scheduled send shows the service's own reply as the summary and does not refresh
        	// the balance.
        	if(strSubmitSMSResult.contains("Scheduled Successfully")) {
        		tlSubmit.setVisibility(View.GONE);
        		textMessage.setText(editSMSText.getText().toString());
                textSuccessNo.setText(strValidPhNos.replaceAll(",", "\n"));
                textSuccessCount.setText(strSubmitSMSResult);
                textInvalidNo.setText(strInvalidPhNo);
                tlSubmitSuccess.setVisibility(View.VISIBLE);
        		return;
        	}
        	showMessage("Submit SMS Result", strSubmitSMSResult, R.drawable.exclamation24);
        }
    }

    /**
     * Asks whether this account may set its own sender ID; only an exact "1" reveals the sender ID
     * row and fills it from the saved preference, so errors and any other reply leave it hidden.
     */
    class CheckForDynamicSenderID extends AsyncTask<String,Void,String>{        
        @Override
        protected void onPreExecute() {
		}

    	@Override
	    protected String doInBackground(String... parms) {
			String SOAP_ACTION = Login.SoapActionHdr + "BSAcIsDynamicSenderID";
			String METHOD_NAME = "BSAcIsDynamicSenderID";

	        SoapObject request = new SoapObject(Login.SoapActionHdr, METHOD_NAME);
	        request.addProperty("strID", parms[0]);
	        request.addProperty("strPwd", parms[1]);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);  
			envelope.dotNet = true;

			HttpTransportSE androidHttpTransport = new HttpTransportSE(Login.BSWS_URL);
	        try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
	            if (envelope.bodyIn instanceof SoapFault) {
	                String str = ((SoapFault) envelope.bodyIn).faultstring;
	    			Log.v("SoapFault: ", str);
	                return "\nWebservice " + METHOD_NAME + " Returned Error: \n" + str;
	            } else {
	                SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
					Log.v(METHOD_NAME, "Response: " + resultsRequestSOAP.toString());
	                SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(METHOD_NAME + "Result");
	                SoapObject BSWSMessage = (SoapObject) response.getProperty("BSWS");
	                return BSWSMessage.getPrimitivePropertyAsString("Response");
	            }
	        } catch (Exception e) { 
				Log.v(METHOD_NAME, "Error" + e);
	        	return "\nException in " + METHOD_NAME + "\n" + e.toString();
	        }
		}

        @Override
        protected void onPostExecute(String strIsDynamicSenderID) {
        	if(strIsDynamicSenderID.equals("1")) {
                isDynamicSenderID = true;
                trSenderID.setVisibility(View.VISIBLE);
        		SharedPreferences sharedPref = getSharedPreferences("BulkSMS", 0);
        		editSenderID.setText(sharedPref.getString("SenderID", ""));
        	}
        }
    }

	/**
	 * Decides the SMS encoding in textCounter: text counts as standard only if every character
	 * fits US-ASCII. The single shared encoder is used here only from the UI thread through the
	 * text watcher.
	 */
	public static class StringUtils {
		static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

		public static boolean isPureAscii(String str) {
			return asciiEncoder.canEncode(str);
		}
	}
}

/*
 * Drives the sign-in screen of a bulk SMS client. It restores the saved host and credentials from
 * private preferences and checks the three fields, copying them into public static values and a
 * service URL. It then runs SOAP calls on AsyncTasks to log in, fetch the account balance or
 * change the password. Each task shows a blocking progress dialog, gets the service's reply text
 * or an error string on a background thread, and in onPostExecute sorts that text by substring
 * into an alert or, after a login, the SendSMS screen. ValidateHostIDPwd must run before any task
 * starts, because the tasks read BSWS_URL.
 */
package in.co.pelnelia.bulksms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.winsontan520.wversionmanager.library.WVersionManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.text.NumberFormat;

public class Login extends Activity {

    /**
     * Filled by ValidateHostIDPwd on each login, balance or change-password attempt; being public
     * static, they stay reachable outside this activity instance.
     */
    public static String strHost;
    public static String strID;
    public static String strPwd;
    public static String BSWS_URL;
    /**
     * Used as the namespace of each SOAP request and as the prefix of each SOAP action, so the
     * action for BSAcBalance is this prefix followed by BSAcBalance.
     */
    public static String SoapActionHdr = "http://smsgateway.example/";
    /**
     * Whole units of balance, set only when an AUTH reply is a plain number; it keeps its old
     * value (0 at start) otherwise.
     */
    public static long lnAcBalance = 0;

    /**
     * Recreated by showProgressDialog at the start of each task and dismissed in that task's
     * onPostExecute.
     */
    private ProgressDialog PrgDialog;

    private ScrollView scrollView;
    private EditText editHostName;
    private EditText editUserID;
    private EditText editPassword;
    private CheckBox chkRememberID;
    private CheckBox chkRememberPassword;
    private ToggleButton btnChangePassword;
    private TextView textAppVersion;
    private TableLayout tlChangePwd;
    private EditText editNewPassword;
    private EditText editConfPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        editHostName = (EditText) findViewById(R.id.editHostName);
        editUserID = (EditText) findViewById(R.id.editUserID);
        editPassword = (EditText) findViewById(R.id.editPassword);
        chkRememberID = (CheckBox) findViewById(R.id.chkRememberID);
        chkRememberPassword = (CheckBox) findViewById(R.id.chkRememberPassword);
        btnChangePassword = (ToggleButton) findViewById(R.id.btnChangePassword);
        tlChangePwd = (TableLayout) findViewById(R.id.tlChangePwd);
        editNewPassword = (EditText) findViewById(R.id.editNewPassword);
        editConfPassword = (EditText) findViewById(R.id.editConfPassword);
        textAppVersion = (TextView) findViewById(R.id.textAppVersion);
        textAppVersion.setText("App Version: 1.7");
        // The change-password rows start hidden; OpenChangePassword shows them only while the
        // toggle is on.
        tlChangePwd.setVisibility(View.GONE);

        LoadUserPref();
        CheckForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save user preferences. We need an Editor object to
        // make changes.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BulkSMS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The host is always saved. User ID and password are written as empty strings when their
        // box is unchecked, so a value remembered earlier is overwritten rather than left behind.
        editor.putString("Host", editHostName.getText().toString());
        if (chkRememberID.isChecked()) {
            editor.putString("UserID", editUserID.getText().toString());
        } else {
            editor.putString("UserID", "");
        }
        editor.putBoolean("RememberId", chkRememberID.isChecked());
        if (chkRememberPassword.isChecked()) {
            editor.putString("Pwd", editPassword.getText().toString());
        } else {
            editor.putString("Pwd", "");
        }
        editor.putBoolean("RememberPwd", chkRememberPassword.isChecked());
        // commit writes synchronously before onPause returns, so the next LoadUserPref reads these
        // values.
        editor.commit();
    }

    private void LoadUserPref() {
        // Fetch user preferences. We don't need an Editor object.
        SharedPreferences sharedPref = getSharedPreferences("BulkSMS", Context.MODE_PRIVATE);
        // On first run nothing is stored, so the host is empty and both boxes are unchecked, which
        // leaves user ID and password blank.
        editHostName.setText(sharedPref.getString("Host", ""));
        chkRememberID.setChecked(sharedPref.getBoolean("RememberId", false));
        chkRememberPassword.setChecked(sharedPref.getBoolean("RememberPwd", false));
        if (chkRememberID.isChecked()) {
            editUserID.setText(sharedPref.getString("UserID", ""));
        }
        if (chkRememberPassword.isChecked()) {
            editPassword.setText(sharedPref.getString("Pwd", ""));
        }

    }

    /**
     * The AUTH task starts only when the connectivity check passes and all three fields are
     * filled.
     */
    public void DoLogin(View v) {
        //Validate to check internet connection
        if (BSTools.isInternetAvailable(this, true)) {
            if (ValidateHostIDPwd()) {
                new AuthAndCheckAcBalance().execute(strID, strPwd, "AUTH");
            }
        }
    }

    public void CheckBalance(View v) {
        if (ValidateHostIDPwd()) {
            new AuthAndCheckAcBalance().execute(strID, strPwd, "BAL");
        }
    }

    /**
     * Always copies the three fields into the static strings and rebuilds BSWS_URL, even when a
     * field is empty. It returns false if any field is empty and marks each empty field with an
     * error.
     */
    private boolean ValidateHostIDPwd() {
        boolean blnValidValues = true;
        strHost = editHostName.getText().toString();
        strID = editUserID.getText().toString();
        strPwd = editPassword.getText().toString();
        if (strHost.isEmpty()) {
            blnValidValues = false;
            editHostName.setError("Required");
        }
        if (strID.isEmpty()) {
            blnValidValues = false;
            editUserID.setError("Required");
        }
        if (strPwd.isEmpty()) {
            blnValidValues = false;
            editPassword.setError("Required");
        }

        if(strHost.contains("smsgateway.example")) {
            BSWS_URL = "https://" + strHost + "/Webservice/bsws.asmx";
        } else {
            // Only a gateway on this device (such as the stand-in) is called over plain HTTP.
            BSWS_URL = (strHost.matches("(localhost|127\\.0\\.0\\.1)(:\\d+)?") ? "http://" : "https://") + strHost + "/webservice/bsws.asmx";
        }

        return blnValidValues;
    }

    /**
     * Validation runs first because it also sets BSWS_URL, which ChangePasswordWebSrv reads later.
     */
    public void OpenChangePassword(View v) {
        if (ValidateHostIDPwd()) {
            if (btnChangePassword.isChecked()) {
                tlChangePwd.setVisibility(View.VISIBLE);  // Display change password table row
                editNewPassword.requestFocus();
                //Give focus to the first field in the table row
                //Forcefully Open Keyboard as it is not happening automatically
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                //Forcefully Scroll the ScrollView to the end
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, scrollView.getBottom());
                    }
                });
            } else {
                tlChangePwd.setVisibility(View.GONE); //Hide change password table row
            }
        } else {
            // Keeps the toggle in step with the hidden rows when host, ID or password is missing.
            btnChangePassword.setChecked(false); //Uncheck the change password toggle
        }
    }

    /**
     * Checks stop at the first failure: a 7-character new password fails the length rule before
     * the retype box is looked at. The current password is read from its field, not from strPwd.
     */
    public void ChangePasswordOK(View v) {
        if (editNewPassword.getText().toString().length() < 8) {
            editNewPassword.setError("Min. 8 Char Required");
            return;
        }

        if (editConfPassword.getText().toString().isEmpty()) {
            editConfPassword.setError("Pl Retype Password");
            return;
        }

        if (!editNewPassword.getText().toString().equals(editConfPassword.getText().toString())) {
            editConfPassword.setError("Passwords Not Matching");
        } else {
            // Arguments arrive in doInBackground as parms[0] user ID, parms[1] current password
            // and parms[2] new password.
            new ChangePasswordWebSrv().execute(editUserID.getText().toString(),
                    editPassword.getText().toString(),
                    editNewPassword.getText().toString());
        }

    }

    /**
     * Hides the rows and resets the toggle; anything typed into the new-password fields stays
     * there.
     */
    public void ChangePasswordCancel(View v) {
        tlChangePwd.setVisibility(View.GONE);
        btnChangePassword.setChecked(false);
    }

    public void ManageGroups_Click(View v) {
        Intent intent = new Intent(this, ManageContacts.class);
        startActivity(intent);
    }

    /**
     * Calls BSChangePwd against BSWS_URL and returns either the service's Response text or an
     * error string that onPostExecute recognises by its wording.
     */
    class ChangePasswordWebSrv extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... parms) {
            String SOAP_ACTION = SoapActionHdr + "BSChangePwd";
            String METHOD_NAME = "BSChangePwd";
            SoapObject request = new SoapObject(SoapActionHdr, METHOD_NAME);
            request.addProperty("strID", parms[0]);
            request.addProperty("strPwd", parms[1]);
            request.addProperty("strNewPwd", parms[2]);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(request);
            soapEnvelope.dotNet = true; //Set true, if the web service is developed on .NET

            // Make the soap call.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(BSWS_URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
                // A server-side fault comes back as a SoapFault body, not as an exception; its
                // text is returned with a Returned Error marker that onPostExecute checks for.
                if (soapEnvelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                    Log.v("SoapFault: ", str);
                    return "\nWebservice " + METHOD_NAME + " Returned Error: \n" + str;
                } else {
                    // good, we got response...
                    SoapObject resultsRequestSOAP = (SoapObject) soapEnvelope.bodyIn;
                    Log.v(METHOD_NAME, "Response: " + resultsRequestSOAP.toString());

                    // The reply is nested as BSChangePwdResult, then BSWS, then a primitive
                    // Response string. A missing level or a wrong type throws, and the catch below
                    // handles it.
                    SoapObject BSChangePwdResult = (SoapObject) resultsRequestSOAP.getProperty(METHOD_NAME + "Result");
                    SoapObject BSWSMessage = (SoapObject) BSChangePwdResult.getProperty("BSWS");
                    return BSWSMessage.getPrimitivePropertyAsString("Response");
                }
            } catch (Exception e) {
                // Network errors and parse errors both become a string containing Exception, so
                // onPostExecute always receives text.
                Log.v(METHOD_NAME, "Error" + e);
                return "\nException in " + METHOD_NAME + "\n" + e.toString();
            }
        }

        @Override
        protected void onPostExecute(final String strPwdChangeResult) {

            PrgDialog.dismiss();

            // Errors are recognised only by these substrings in the returned text; any other text
            // counts as the service's own reply.
            if (strPwdChangeResult.contains("SoapFault") || strPwdChangeResult.contains("Exception") || strPwdChangeResult.contains("Returned Error")) {
                // The case-insensitive replacement hides both host words in the shown text, so
                // SMSGateway becomes domainname.
                String strMessage = strPwdChangeResult.replaceAll("(?i)smsgateway", "domainname").replaceAll("(?i)smsportal", "domainname");
                showMessage("SoapFault or Exception", strMessage, R.drawable.exclamation24);
            } else {
                showMessage("Change Password", strPwdChangeResult, R.drawable.changepwd24);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Emptying the field after a success also means that onPause saves an
                        // empty password, even when Remember Password is checked.
                        editPassword.setText("");    //Clear Password textbox
                    }
                });
            }
        }

    }

    /**
     * Runs either the balance call (BAL) or the login call (any other action) and, on success,
     * shows the balance or opens SendSMS.
     */
    public class AuthAndCheckAcBalance extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read again in onPostExecute, so both steps branch on the same
         * action.
         */
        private String strAction;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... parms) {

            // parms are user ID, password and action; any action other than BAL is handled as
            // AUTH.
            strAction = parms[2];
            //Switch web method based on if it is a CheckBalance or Authenticate request
            String SOAP_ACTION;
            String METHOD_NAME;
            if (strAction.equals("BAL")) {
                SOAP_ACTION = SoapActionHdr + "BSAcBalanceExp";
                METHOD_NAME = "BSAcBalanceExp";
            } else {
                SOAP_ACTION = SoapActionHdr + "BSAcBalance";
                METHOD_NAME = "BSAcBalance";
            }

            SoapObject request = new SoapObject(SoapActionHdr, METHOD_NAME);
            request.addProperty("strID", parms[0]);  //Add UserID
            request.addProperty("strPwd", parms[1]); //Add Password

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(request);
            soapEnvelope.dotNet = true; //Set true, if the web service is developed on .NET

            // Make the soap call.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(BSWS_URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
                if (soapEnvelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault)soapEnvelope.bodyIn).faultstring;
                    Log.v("SoapFault: ", str);
                    // The SoapFault prefix is what the first check in onPostExecute matches.
                    return "\nSoapFault in: " + METHOD_NAME + ": \n" + str;
                } else {
                    // good, we got response...
                    SoapObject resultsRequestSOAP = (SoapObject) soapEnvelope.bodyIn;
                    Log.v(METHOD_NAME, "Response: " + resultsRequestSOAP.toString());
                    SoapObject BSWSMessage;
                    // Both branches follow the same path, <method>Result then BSWS then Response,
                    // and differ only in the method name.
                    if (strAction.equals("BAL")) {
                        SoapObject BSAcBalanceExpResult = (SoapObject) resultsRequestSOAP.getProperty(METHOD_NAME + "Result");
                        BSWSMessage = (SoapObject) BSAcBalanceExpResult.getProperty("BSWS");
                    } else {
                        SoapObject BSAcBalanceResult = (SoapObject) resultsRequestSOAP.getProperty(METHOD_NAME + "Result");
                        BSWSMessage = (SoapObject) BSAcBalanceResult.getProperty("BSWS");
                    }
                    return BSWSMessage.getPrimitivePropertyAsString("Response");
                }
            } catch (Exception e) {
                Log.v(METHOD_NAME, "Error" + e);
                return "\nException in " + METHOD_NAME + "\n" + e.toString();
            }
        }

        @Override
        protected void onPostExecute(String strAcBalance) {

            // close the progress dialog once the response is in
            PrgDialog.dismiss();

            // Order matters: transport and fault errors are caught first, then the two known login
            // refusals, and only then is the text read as a balance.
            if (strAcBalance.contains("SoapFault") || strAcBalance.contains("Exception")) {
                String strMessage = strAcBalance.replaceAll("(?i)smsgateway", "domainname").replaceAll("(?i)smsportal", "domainname");
                showMessage("SoapFault or Exception", strMessage, R.drawable.exclamation24);
            } else if (strAcBalance.equals("Authentication Failed.") || strAcBalance.contains("Account is not active")) {
                showMessage("Login", strAcBalance, R.drawable.exclamation24);
            } else {
                if (strAction.equals("BAL")) {

                    // For a reply of 1500.5 Expires on D, strTemp is {1500.5, Expires on D}. The
                    // number is formatted in the default locale (1,500.5 under US rules) and the
                    // rest goes on the next line. A bare 1500.5 leaves strExp empty.
                    String[] strTemp = strAcBalance.split(" ", 2);
                    if ((strAcBalance.matches("-?\\d+(\\.\\d+)?") || strAcBalance.contains("Expires on"))
                            && strTemp[0].matches("-?\\d+(\\.\\d+)?")) {
                        String strExp, strBal;
                        strBal = NumberFormat.getInstance().format(Double.valueOf(strTemp[0]));
                        if (strTemp.length > 1) {
                            strExp = strTemp[1];
                        } else {
                            strExp = "";
                        }
                        showMessage("Account Balance", "Your Acccount Balance is " + strBal + "\n" + strExp, R.drawable.checkbalance24);
                    } else {
                        showMessage("Account Balance", "Error in getting Ac Balance: \n" + strAcBalance, R.drawable.exclamation24);
                    }

                } else {
                    // Only a plain number is stored, truncated toward zero, so 1234.9 becomes
                    // 1234. Any other reply still opens SendSMS and leaves lnAcBalance unchanged.
                    if (strAcBalance.matches("-?\\d+(\\.\\d+)?")) {
                        lnAcBalance = Double.valueOf(strAcBalance).longValue();
                    }
                    Intent intent = new Intent(getApplicationContext(),
                            SendSMS.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Points the version manager at a remote version file, titles its dialog with the app's label
     * and asks it to check right away.
     */
    private void CheckForUpdates() {
        WVersionManager versionManager = new WVersionManager(this);
        versionManager.setVersionContentUrl("https://www.smsgateway.example/download/BulkSMSAndroidVer.txt");
        versionManager.setTitle(getString(getApplicationInfo().labelRes) + ": Update Available");
        versionManager.setReminderTimer(1440); //24 Hrs after OK or later, check for update.
        versionManager.checkVersion();
    }

    /**
     * The dialog is indeterminate and not cancelable, so the screen stays blocked until
     * onPostExecute dismisses it.
     */
    private void showProgressDialog() {
        PrgDialog = new ProgressDialog(this);
        PrgDialog.setMessage("Connecting...");
        PrgDialog.setCancelable(false);
        PrgDialog.setIndeterminate(true);
        PrgDialog.show();
    }

    /**
     * The dialog is not cancelable, so only the OK button, whose listener is null, closes it.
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

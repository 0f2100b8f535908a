/*
 * Shows the sent-message list for the account held in Login's static ID and password by calling
 * the BSSentItems SOAP method off the main thread. onCreate starts GetSentItems, whose
 * onPreExecute shows a non-cancelable progress dialog. doInBackground makes the call and returns
 * either the response text or an error text. onPostExecute then closes the dialog and puts that
 * text in the view or in an alert.
 */
package in.co.pelnelia.bulksms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Shows the logged-in account's sent messages, as the gateway lists them.
 */
public class SentItems extends Activity {
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the same task.
	 */
	private ProgressDialog PrgDialog;
	private TextView textSentItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sent_items);
		textSentItems = (TextView) findViewById(R.id.textSentItems);
		new GetSentItems().execute(Login.strID, Login.strPwd);
	}

	class GetSentItems extends AsyncTask<String,Void,String>{
		@Override
		protected void onPreExecute() {
			PrgDialog = new ProgressDialog(SentItems.this);
			PrgDialog.setMessage("Connecting...");
			PrgDialog.setCancelable(false);
			PrgDialog.setIndeterminate(true);
			PrgDialog.show();
		}

		@Override
		protected String doInBackground(String... parms) {
			String SOAP_ACTION = Login.SoapActionHdr + "BSSentItems";
			String METHOD_NAME = "BSSentItems";

			SoapObject request = new SoapObject(Login.SoapActionHdr, METHOD_NAME);
			request.addProperty("strID", parms[0]);
			request.addProperty("strPwd", parms[1]);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			// Tells ksoap2 to encode the request body the way .NET services expect.
			envelope.dotNet = true;

			HttpTransportSE androidHttpTransport = new HttpTransportSE(Login.BSWS_URL);
			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
				// A fault becomes text that names the method and contains the word SoapFault,
				// which onPostExecute looks for.
				if (envelope.bodyIn instanceof SoapFault) {
					String str = ((SoapFault) envelope.bodyIn).faultstring;
					Log.v("SoapFault: ", str);
					return "\nSoapFault in: " + METHOD_NAME + ": \n" + str;
				} else {
					SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
					// The value is nested as BSSentItemsResult, then BSWS, then the Response
					// string. A missing level throws, and the catch below turns that into
					// exception text.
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
		protected void onPostExecute(String strSentItems) {
			PrgDialog.dismiss();
			// Any result containing SoapFault or Exception goes to an alert, and the text view is
			// left as it was.
			if(strSentItems.contains("SoapFault") || strSentItems.contains("Exception")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SentItems.this);
				builder.setCancelable(false);
				builder.setTitle("SoapFault or Exception");
				builder.setIcon(R.drawable.exclamation24);
				builder.setMessage(strSentItems);
				builder.setPositiveButton("OK", null);
				builder.show();
				return;
			}
			textSentItems.setText(strSentItems);
		}
	}
}

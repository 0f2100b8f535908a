/*
 * Static helpers that check user-entered date and time text against fixed patterns, and report
 * whether a network is connected, optionally warning the user with a toast.
 */
package in.co.pelnelia.bulksms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class BSTools {
	static final String DATE_FORMAT = "dd/MM/yyyy";
	/**
	 * This is a 12-hour clock with an AM/PM marker, for example 09:30 PM, and the marker text
	 * follows the default locale.
	 */
	static final String TIME_FORMAT = "hh:mm a";
	
	public static boolean isDateValid(String strDate)
	{
	     try 
	     {
	         DateFormat df = new SimpleDateFormat(DATE_FORMAT);
	         // Non-lenient parsing rejects out-of-range fields, so 31/02/2024 fails instead of
	         // rolling over into March. parse reads only a leading match, so trailing text after a
	         // valid value still passes.
	         df.setLenient(false);
	         df.parse(strDate);
	         return true;
	     } catch (ParseException e) 
	     	{
	    	 		return false;
	     	}
	}
	
	public static boolean isTimeValid(String strTime)
	{
	     try 
	     {
	         DateFormat df = new SimpleDateFormat(TIME_FORMAT);
	         df.setLenient(false);
	         df.parse(strTime);
	         return true;
	     } catch (ParseException e) 
	     	{
	    	 		return false;
	     	}
	}
	
	public static boolean isInternetAvailable(Context mContext, boolean ShowToastIfNotConnected)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// When there is no active network, the call returns null, which counts as disconnected.
		boolean blnNetConnected = activeNetInfo != null && activeNetInfo.isConnected();
		if (!blnNetConnected && ShowToastIfNotConnected)
			Toast.makeText(mContext, "Please check Internet Connection and try again...", Toast.LENGTH_LONG).show();
		return blnNetConnected;
	}
	
}

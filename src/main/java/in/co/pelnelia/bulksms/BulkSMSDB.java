/*
 * Wraps an SQLite database that ships as an asset and is opened through SQLiteAssetHelper. Contact
 * rows (group, name, mobile number) live in SMSContacts, and named message texts live in
 * SMSTemplates. Query methods return cursors already moved to the first row, which the caller then
 * owns and must close. Write methods report a boolean or a user-facing message, and SQLite's
 * "UNIQUE constraint failed" text is turned into a duplicate message. CSV import and export move
 * the three contact columns to and from a comma-separated file.
 */
package in.co.pelnelia.bulksms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class BulkSMSDB extends SQLiteAssetHelper{

	private static final String DATABASE_NAME = "BulkSMS.db";
	private static final int DATABASE_VERSION = 1;
	
	public BulkSMSDB(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public Cursor getContactGroups(){
		SQLiteDatabase db = this.getReadableDatabase();
		
	    // Grouping by ContactGroup gives one row per group. The rowid of one member row is exposed
	    // as _id, the column name that cursor adapters require.
	    String strSql = "SELECT rowid as _id, ContactGroup From SMSContacts GROUP BY ContactGroup";
	    Cursor c = db.rawQuery(strSql, null);
	    c.moveToFirst();
	    return c;
	}
	
	public boolean DeleteGroup(String strGroup){
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			// Groups exist only as column values, so deleting every member removes the group from
			// getContactGroups. The method returns true even when nothing matched.
			db.delete("SMSContacts", "ContactGroup = ?", new String[]{String.valueOf(strGroup)});
			return true;
		}catch (SQLiteAbortException e) {return false;}
	}
	
	public boolean DeleteContacts(String strIDs){
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			// strIDs is placed into the IN list as given, so it must already be a comma-separated
			// list of rowids, such as 3,7,12.
			db.delete("SMSContacts", "rowid IN ("+strIDs+")", null);
			return true;
		}catch (SQLiteAbortException e) {return false;}
	}
	
	public Cursor getGroupPhNos(String strGroup){
		SQLiteDatabase db = this.getReadableDatabase();
		
	    // strGroup is also inserted verbatim, so callers pass quoted group names such as
	    // 'Family','Work'. DISTINCT drops a number that appears in several of those groups.
	    String strSql = "SELECT DISTINCT MobileNo From SMSContacts WHERE ContactGroup IN ("+strGroup+")";
	    Cursor c = db.rawQuery(strSql, null);
	    c.moveToFirst();
	    return c;
	}
	
	public String AddNewContact(String strGroup, String strName, String strMobNo){
		String strResult;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("ContactGroup", strGroup);
			cv.put("ContactName", strName);
			cv.put("MobileNo", strMobNo);
			// insertOrThrow raises SQLiteConstraintException on a duplicate, and the text of that
			// exception is remapped below.
			long rowid = db.insertOrThrow("SMSContacts",null, cv);
			if (rowid >= 0) strResult = "Contact Added.";
			else strResult = "Add Failed.";
		}catch(SQLiteAbortException | SQLiteConstraintException e){strResult = e.toString();}
		if (strResult.contains("UNIQUE constraint failed")) strResult = "Duplicate Mobile No. in Selected Group. Add Failed.";
		return strResult;
	}
	
	public Cursor SelectGroupContacts(String strGroup){
		SQLiteDatabase db = this.getReadableDatabase();
		
	    String strSql = "SELECT rowid as _id, ContactGroup, ContactName, MobileNo From SMSContacts WHERE ContactGroup = ? ORDER BY ContactGroup, ContactName";
	    Cursor c = db.rawQuery(strSql, new String[]{String.valueOf(strGroup)});
	    c.moveToFirst();
	    return c;
	}
	
	public Cursor SearchContact(String strSearchString,String strSearchCol){
		SQLiteDatabase db = this.getReadableDatabase();
		
	    // strSearchCol becomes the column name, while the search text is bound with % on both
	    // sides. For example, searching ContactName for an matches both Anand and Diana.
	    String strSql = "SELECT rowid as _id, ContactGroup, ContactName, MobileNo "
	    					+ "From SMSContacts WHERE "+strSearchCol+" LIKE ? ORDER BY ContactGroup, ContactName";
	    Cursor c = db.rawQuery(strSql, new String[]{"%" + strSearchString + "%"});
	    c.moveToFirst();
	    return c;
	}
	
	public String CopyContacts(String strFromGroup,String strToGroup){
		String strResult;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			
		    String strSql = "SELECT rowid as _id, ContactGroup, ContactName, MobileNo "
		    					+ "From SMSContacts WHERE  ContactGroup = ? "
		    					+ "ORDER BY ContactGroup, ContactName";
		    Cursor c = db.rawQuery(strSql, new String[]{String.valueOf(strFromGroup)});
		    c.moveToFirst();

		    // All copies run in one transaction. If any insert throws, endTransaction runs without
		    // setTransactionSuccessful, and every row copied so far is rolled back.
		    db.beginTransaction();
		    try {
			    if (c.moveToFirst()) {
			        while (c.isAfterLast() == false) {
			        	ContentValues cv = new ContentValues(3);
						cv.put("ContactGroup", strToGroup);
						cv.put("ContactName", c.getString(c.getColumnIndex("ContactName")));
						cv.put("MobileNo", c.getString(c.getColumnIndex("MobileNo")));
						db.insertOrThrow("SMSContacts", null, cv);
				        c.moveToNext();
			        }
			    }
			    db.setTransactionSuccessful();
		    } finally {
			    db.endTransaction();
			    c.close();
		    }
		    strResult = "Contacts Copied successfully.";
		}catch(SQLiteAbortException | SQLiteConstraintException e){strResult = e.toString();}
		if (strResult.contains("UNIQUE constraint failed")) strResult = "Duplicate Group-Mobile No. found, Copy Failed.";
		return strResult;
	}
	
	public String MoveContacts(String strFromGroup,String strToGroup){
		String strResult;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("ContactGroup", strToGroup);
			// The rows are moved by rewriting their group column in place. If zero rows change, as
			// with an unknown source group, the move is reported as failed. A duplicate in the
			// target group aborts the whole UPDATE statement.
			if (db.update("SMSContacts", cv," ContactGroup = ?", new String[]{String.valueOf(strFromGroup)}) > 0) 
				strResult = "Contacts Moved Successfully.";
			else 
				strResult = "Move Contacts Failed.";
		}catch(SQLiteAbortException | SQLiteConstraintException e){strResult = e.toString();}
		if (strResult.contains("UNIQUE constraint failed")) strResult = "Duplicate Group-Mobile No. found, Move Failed.";
		return strResult;
	}
	
	public String ImportContactsFromCSV(String strFileName){
		SQLiteDatabase db = this.getWritableDatabase();
		try {  
			FileReader file = new FileReader(strFileName);  
			BufferedReader buffer = new BufferedReader(file);  
			String line = "";
			db.beginTransaction();
			try {
				while ((line = buffer.readLine()) != null) { 
					// Each line must split into exactly three fields. Work,Ann,98765 is stored,
					// but Work,Ann Lee, Jr,98765 gives four fields and Work,Ann, gives two,
					// because split drops trailing empty fields; both of those lines are skipped.
					String[] columns = line.split(",");  
						if (columns.length != 3){  
							Log.d("CSVParser", "Skipping Bad CSV Row");   
							continue;     
						}
						ContentValues cv = new ContentValues(3);
						cv.put("ContactGroup",columns[0].trim());  
						cv.put("ContactName",columns[1].trim());
						cv.put("MobileNo",columns[2].trim());
						// Unlike insertOrThrow, insert returns -1 on a constraint failure instead
						// of throwing. Duplicate rows are therefore left out silently, and the
						// import still commits.
						db.insert("SMSContacts", null, cv);
				} 
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				buffer.close();
			}
		    return "Contacts in File added successfully to BulkSMS Contacts Database.";
			} 
		 	catch(SQLiteAbortException | IOException e) {
		 		e.printStackTrace();
		 		return e.toString();
		 	}
	}

	public String ExportContactsFromCSV(String strDirName){
		// The file name is fixed, so each export overwrites any earlier BulkSMSContacts.csv in
		// that directory.
		String strFullFileName = strDirName + "/BulkSMSContacts.csv";
		
		SQLiteDatabase db = this.getReadableDatabase();
		try {  
			File file = new File(strFullFileName);
			if(!file.exists()) file.createNewFile();
			FileWriter fw = new FileWriter(file);
			BufferedWriter buffer = new BufferedWriter(fw);
		    String strSql = "SELECT ContactGroup, ContactName, MobileNo From SMSContacts ORDER BY ContactGroup, ContactName";
		    Cursor c = db.rawQuery(strSql, null);
		    try {
			    c.moveToFirst();
				while (c.isAfterLast() == false) {
			        String strContactsLine = c.getString(c.getColumnIndex("ContactGroup")) + ",";
			        strContactsLine = strContactsLine + c.getString(c.getColumnIndex("ContactName")) + ",";
			        // Fields are joined without quoting, so a name that contains a comma produces
			        // a line that ImportContactsFromCSV will skip as having four fields.
			        strContactsLine = strContactsLine + c.getString(c.getColumnIndex("MobileNo")) + "\n";
			        buffer.write(strContactsLine);
			        c.moveToNext();
				}
				buffer.flush();
		    } finally {
			    c.close();
			    buffer.close();
			    fw.close();
		    }
		}catch(SQLiteAbortException | IOException e) {
 		e.printStackTrace();
 		return e.toString();
 	}
		return "Contacts Exported successfully to \n"+strFullFileName;
	}
	
	public Cursor getSMSTemplates(){
		SQLiteDatabase db = this.getReadableDatabase();
		
	    String strSql = "SELECT rowid as _id, TemplateName, TemplateText From SMSTemplates ORDER BY TemplateName";
	    Cursor c = db.rawQuery(strSql, null);
	    c.moveToFirst();
	    return c;
	}
	
	public String AddUpdateTemplate(String strTemplateName,String strTemplateText){
		String strResult;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("TemplateText", strTemplateText);
			// update an existing template, insert it when none matched
			long rowcount = db.update("SMSTemplates", cv, " TemplateName = ?", new String[]{String.valueOf(strTemplateName)});
			strResult = "Template " + strTemplateName + " Updated.";
			long rowid = 0;
			// A rowcount of zero means no template has that name, so the name is added to the
			// values and a new row is inserted. insert returns -1 if it fails.
			if (rowcount <= 0)
			{
				cv.put("TemplateName",strTemplateName);
				rowid = db.insert("SMSTemplates",null, cv);
				if (rowid >= 0) strResult = "Template " + strTemplateName + " Added.";
			}
			// Failure is reported only when the update touched no rows and the insert also failed.
			if (rowcount <= 0 && rowid < 0) strResult = "Template Update / Add Failed.";
		}catch(SQLiteAbortException e){strResult = e.toString();}
		return strResult;
	}
	
	public boolean DeleteTemplate(String strTemplateName){
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			// Deletes every template with that name, and returns true even when none matched.
			db.delete("SMSTemplates", "TemplateName = ?", new String[]{String.valueOf(strTemplateName)});
			return true;
		}catch (SQLiteAbortException e) {return false;}
	}

}

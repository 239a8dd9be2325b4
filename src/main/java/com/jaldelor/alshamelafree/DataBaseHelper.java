package com.jaldelor.alshamelafree;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DataBaseHelper extends SQLiteOpenHelper {

	// Folder on external storage that holds the book database.
	 static String DB_PATH = "/sdcard/.ash_temp/";

	 static String DB_WEB_FOLDER = "list/";

	 static String DB_NAME_ZIP = "shamela.zip";
	 static String DB_NAME = "shamela.png";

	private SQLiteDatabase myDataBase;
	private final Context myContext;

	private static String TABLE_NAME = "bookdb";

	public String TAG= "alshamela";
	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.myContext = context;
	}

	public Vector<String> getCategories() {
		Cursor c = null;
		// Closing first releases any handle left by an earlier call before openDataBase replaces
		// myDataBase.
		close();
		try {
			openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		c = myDataBase.rawQuery("SELECT distinct category FROM " + TABLE_NAME+" ORDER BY category",null);
		String strCategory = null;
		Vector<String> results = new Vector<String>();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					strCategory = c.getString(0).trim();
					results.add(strCategory);
				} while (c.moveToNext());
			}
		}
		c.close();
		close();
		return results;

	}

	/**
	 * Returns book names and file names of the category as alternating
	 * entries.
	 */
	public Vector<String> listBooksInCategory(String category) {
		Cursor c = null;
		close();
		try {
			openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		// LIKE with % on both sides matches any category that contains the given text, not only an
		// exact name.
		c = myDataBase.rawQuery("SELECT bookname, filename, category FROM "
				+ TABLE_NAME + " where category LIKE ?  ORDER BY bookname",
				new String[] { "%" + category + "%" });

		String bookname = null;
		String filename = null;
		
		Vector<String> results = new Vector<String>();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					bookname = c.getString(0).trim();
					filename = c.getString(1).trim();
                    // Entries alternate, so even indexes are book names and odd indexes are file
                    // names; two books give four entries.
                    results.add(bookname);
					results.add(filename);

				} while (c.moveToNext());
			}
		}
		c.close();
		close();
		return results;

	}

	public Vector<String> chkEncoding() {
		Cursor c = null;
		// This uses myDataBase as it stands, so openDataBase must have been called with no close
		// since.
		c = myDataBase.rawQuery("PRAGMA encoding;",null);

		String encoding = null;
	
		
		Vector<String> results = new Vector<String>();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					encoding = c.getString(0);
                    results.add( "encoding=" + encoding);

				} while (c.moveToNext());
			}
			c.close();
		}
		return results;

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException {

		boolean dbExist = checkDataBase();
		// The asset copy runs only when no usable database was found.
		if (!dbExist) {
			this.getReadableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {

				// Error is unchecked, so callers see this failure even without catching
				// IOException.
				throw new Error("Error copying database" + e.getMessage());
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application. A zipped database found in the folder is
	 * extracted first.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + DB_NAME;
			String myPathZip = DB_PATH + DB_NAME_ZIP;

			File dbZip=new File(myPathZip);
			if (dbZip.exists())
			{
				// A zip found in the folder is extracted before the plain file is looked for, so a
				// freshly extracted database counts as already present and is not copied from
				// assets.
				BookSelectionSpinnerActivity.extractZipFile(DB_PATH,DB_NAME_ZIP,".png",false);				
			}
			
			File dbFile=new File(myPath);
			if(dbFile.exists()) {
				// Opening read-only also checks that the file is a readable SQLite database; an
				// SQLiteException leaves checkDB null, which makes the method return false.
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);
			}
		} catch (SQLiteException e) {

			// database doesn't exist yet.

		}

		if (checkDB != null) {

			checkDB.close();

		}

		return checkDB != null;
	}

	/**
	 * Copies your database from your local assets-folder to the database
	 * folder, from where it can be accessed and handled. This is done by
	 * transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		AssetManager am = myContext.getAssets();
        InputStream   myInput = am.open(DB_NAME);
        
        
        
        if (myInput == null)
            {
              Log.v(TAG, "Input stream is null ");
            }

       

		// Path of the output database file
		String outFileName = DB_PATH + DB_NAME;

		// Open the output database file as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		Log.v(TAG, "Create Output stream ");
		
		
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		Log.v(TAG, "finish while loop");
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		Log.v(TAG, "close files");
	}

	public SQLiteDatabase openDataBase() throws SQLException {

		// Open the database
		String myPath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READONLY);

		return myDataBase;
	}

	@Override
	public synchronized void close() {

		// This closes the handle opened directly by openDataBase, which the parent close does not
		// track.
		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	 

}

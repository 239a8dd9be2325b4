/*
 * Lets the user pick a category and then a book from two spinners filled from a local database,
 * and downloads that book file from a web host into a local folder. onCreate styles the labels and
 * loads shaped category names through DataBaseHelper; choosing a category fills the book spinner
 * with names and file extensions, and the two listeners record the chosen indexes. The download
 * button passes those selections to newDownLoadRequest, which probes the remote size on the
 * calling thread, refuses existing or oversized books, and otherwise starts a worker thread
 * running downloadFile, whose copy loop posts progress back through fileProgressHandler. When a
 * book finishes, checkDBNeedUpdate compares the server's zipped book list with the local one and,
 * if the server copy is larger, the same request path fetches it. The request stores its arguments
 * in fields (folder, bookname, filenameExt, isBook and the base URL and folder) that the worker
 * reads when it runs.
 */
package com.jaldelor.alshamelafree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ibm.icu.text.ArabicShaping;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

public class BookDownloadActivity extends Activity {

	/**
	 * Copied once from Main when the class loads; when true, the verbose Log.v calls are skipped,
	 * though the Log.e in downloadFile's catch always logs.
	 */
	public static boolean DISABLE_LOG = Main.DISABLE_LOG;

	static final String TAG = "Alshamela";
	int pageNum = 3;
	String[] myarr = null;
	String[] myarrEn = null;
	String[] myarrAr = null;
	int[] mypageNum = null;

	EditText editTextSearch;

	public static final String SELECTION_MARKER = "Selection=";
	public static final String SELECTION_KEY = "Selection";
	public static final String POSITION_MARKER = "Position=";
	public static final String POSITION_KEY = "Position";
	public static final String PROPERTY_DELIMITER = "=";
	protected int mPos01, mPos02;
	protected String mSelectedCategory, mSelectedBook;
	protected MyArrayAdapter mAdapter01;
	private ArabicShaping shaper2 = null;
	private ArabicShaping shaper = null;
	private DataBaseHelper DBHelper = null;
	private String filename;
	private String booksFileName;
	private String bookname;
	private String folder;
	private String mybookname = null;
	private String filenameExt = null;

	public static final int DEFAULT_POSITION = 1;

	/**
	 * Static, so it outlives this activity: set only after a server size check completes without
	 * an exception, after which checkDBNeedUpdate answers false for the rest of the process.
	 */
	static boolean alreadyUpdatedBookList = false;
	static final String myFont = "fonts/DTNASKH0.TTF";
	private Typeface font;
	static final String downloadBooksBaseURL = "http://www.library-host.example/books/";

	static final String ErrorURL = "http://www.library-host.example/forum/report_err.jsp?bookname=";
	private String[] categoryArr = null;
	private String[] booksArr = null;
	private String[] booksFileNameExt = null;
	private boolean arabicNotSupportedChecked = false;
	protected MyArrayAdapter02 mAdapter02;
	private ProgressDialog progressBar;

	final int PART_SIZE_LIMIT = 1100000; 		// ~1.1 MB
	/**
	 * Compared against the content length divided by 1048, so it is in roughly kilobyte units: a
	 * 9,000,000-byte file gives 8587, which exceeds 8500 and is refused, and the Toast shows
	 * 8500/1000 = 8.
	 */
	final int FILE_SIZE_LIMIT = 8500;
	private ProgressDialog mFileLoadProgress = null;
	private boolean arabicNotSupported = false;
	private int file_load_percent = 0, html_file_load_percent = 0;

	/**
	 * Created with the activity on the UI thread, so runnables posted to it from the download
	 * worker run on that thread and may touch the dialogs and the button.
	 */
	private Handler fileProgressHandler = new Handler();
	int BookNumOfParts = 1;
	private String baseDownloadURL = null;
	private String baseOutputFolder = null;
	private Handler LoadBookHandler = new Handler();
	private boolean isBook;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.selectbook);

		font = Typeface.createFromAsset(getAssets(), myFont);
		activateSpinGUI();
		Spin01_init(categoryArr);
	}
	
	/**
	 * A null array leaves the spinner as it is; otherwise each call replaces the adapter and the
	 * listener, so the category list can be reloaded.
	 */
	public void Spin01_init(String[] my_array) {
		Spinner s = (Spinner) findViewById(R.id.SearchSpinner01);
		if (my_array != null) {
			s.setEnabled(true);
			mAdapter01 = new MyArrayAdapter(this,
					android.R.layout.simple_spinner_item, my_array);
			mAdapter01
					.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1);
			s.setAdapter(mAdapter01);
			AdapterView.OnItemSelectedListener spinnerListener = new myOnItemSelectedListener(
					this, mAdapter01);
			s.setOnItemSelectedListener(spinnerListener);
		}

	}

	/**
	 * Called from the category listener each time a category is picked, rebuilding the book
	 * spinner from the newly filled booksArr.
	 */
	public void Spin02_init(String[] my_array) {
		Spinner s = (Spinner) findViewById(R.id.SearchSpinner02);
		if (my_array != null) {
			s.setEnabled(true);
			mAdapter02 = new MyArrayAdapter02(this,
					android.R.layout.simple_spinner_item, my_array);
			mAdapter02
					.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1);
			s.setAdapter(mAdapter02);
			AdapterView.OnItemSelectedListener spinnerListener2 = new myOnItemSelectedListener02(
					this, mAdapter02);
			s.setOnItemSelectedListener(spinnerListener2);
		}

	}

	/* Activate Spinner Controls */
	private void activateSpinGUI() {

		TextView txt1 = (TextView) findViewById(R.id.lblCategory);
		txt1.setTypeface(font);

		TextView txt3 = (TextView) findViewById(R.id.lblBookName);
		txt3.setTypeface(font);
		
		CheckBox chkbx = (CheckBox) findViewById(R.id.check1);
		chkbx.setVisibility(View.GONE);

		if (!DISABLE_LOG)
			Log.v(TAG, "ArabicNotSupported = " + arabicNotSupportedChecked);

		// button code
		Button btnDisplay = (Button) findViewById(R.id.btnDisplay);
		btnDisplay.setText(getString(R.string.lbldownloadnow));
		btnDisplay.setTypeface(font);
		// Clears the saved yPos in the MAIN preferences before downloading, then uses mPos01 and
		// mPos02, kept by the two spinner listeners, to index categoryArr and booksFileNameExt.
		btnDisplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = BookDownloadActivity.this
						.getApplication().getSharedPreferences("MAIN",
								MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("yPos", 0);
				editor.commit();

				if ((categoryArr != null && categoryArr.length > 0)
						&& (booksFileNameExt != null && booksFileNameExt.length > 0)) {
					if (!DISABLE_LOG)
						Log.v(TAG, "22222-2 read ans = " + arabicNotSupportedChecked);

					// The button stays disabled until enableButton runs, either on an early
					// refusal in newDownLoadRequest or after the worker finishes.
					Button btnDisplay2 = (Button) findViewById(R.id.btnDisplay);
					btnDisplay2.setText(R.string.msgwaitload);
					btnDisplay2.setEnabled(false);
					Toast.makeText(getApplicationContext(),
							getString(R.string.plswait), Toast.LENGTH_LONG)
							.show();

					newDownLoadRequest(
			    			categoryArr[mPos01],
			    			booksFileNameExt[mPos02],
							mSelectedBook, true);

				} else {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.nobooks), Toast.LENGTH_LONG)
							.show();
					finish();
				}
			}
		});

		// The dialog covers only the synchronous category query below and is dismissed at the end
		// of this method.
		this.progressBar = ProgressDialog.show(this,
				getString(R.string.searchInProgress),
				getString(R.string.searchInProgress));
		DBHelper = createDB();
		if (DBHelper == null)
			Toast.makeText(getApplicationContext(), "DB open failed",
					Toast.LENGTH_LONG).show();

		if (DBHelper != null) {

			// Category names are shaped before display; the category listener unshapes the chosen
			// one again before querying books, so the two transforms must stay paired.
			Vector<String> results = searchDB(DBHelper);

			int loopEnd = results.size();
			categoryArr = new String[loopEnd];

			for (int i = 0; i < loopEnd; i++) {
				categoryArr[i] = arabicShaping(results.elementAt(i), false);

			}
			Spin01_init(categoryArr);

		}

		if (this.progressBar != null && this.progressBar.isShowing())
			this.progressBar.dismiss();

	}

	/* Get the category list from the DB */
	Vector<String> searchDB(DataBaseHelper DBHelper) {

		return DBHelper.getCategories();
	}

	/* Create and return DB Handler */
	DataBaseHelper createDB() {
		// createDataBase failures become an Error, so this method either returns a helper or
		// throws.
		DataBaseHelper myDbHelper = new DataBaseHelper(this);

		try {
			myDbHelper.createDataBase();
		} catch (IOException e) {

			throw new Error("Unable to create database");
		}
		return myDbHelper;
	}
	
	
    private void enableButton() {
    	Button btnDisplay = (Button)findViewById(R.id.btnDisplay);
		btnDisplay.setText(R.string.lbldownload);
		btnDisplay.setEnabled(true);
    }

	/**
	 * With italic false, as every call here passes, the else branch always runs and the text is
	 * shaped with isolated tashkeel; the raw string is returned unchanged only for italic text
	 * when arabicNotSupported is false. Any shaping exception yields the literal string Exception.
	 */
	private String arabicShaping(String str, boolean italic) {

		String retStr = "";
		if (!arabicNotSupported && italic) {
			retStr = str;
		} else {
			if (shaper == null)
				shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE_TASHKEEL_ISOLATED);
			try {
				// For italic text certain characters are wrapped in </i> markers, one before
				// shaping and the rest after it, and one character is removed and one replaced.
				if (italic)
					str = str.replaceAll("\u061f", "</i>\u061f</i>");


				retStr = shaper.shape(str);

				if (italic) {
					retStr = retStr.replaceAll("\u0640", "");
					retStr = retStr.replaceAll(" \ufee9", "\ufeeb");
					retStr = retStr.replaceAll("\u0621", "</i>\u0621</i>");
					retStr = retStr.replaceAll("\u060c", "</i>\u060c</i>");
					retStr = retStr.replaceAll("\u061b", "</i>\u061b</i>");					
				}
			} catch (Exception e) {
				retStr = "Exception";
			}
		}
		return retStr;
	}

	/**
	 * Reverses shaping so displayed names can be used as database keys and file paths; if
	 * unshaping throws, the string Exception is returned instead.
	 */
	String arabicDeShaping(String str) {
		String retStr = "Exception";
		if (shaper2 == null)
			shaper2 = new ArabicShaping(ArabicShaping.LETTERS_UNSHAPE);
		try {
			retStr = shaper2.shape(str);
		} catch (Exception e) {

		}
		return retStr;
	}

	
	/**
	 * Compares the zipped book list on the server with the local copy in whole kilobytes: local
	 * 500 KB and server 520 KB gives true; a missing local file counts as 0, so any server file of
	 * 1 KB or more triggers an update.
	 */
	static boolean checkDBNeedUpdate() {
		boolean needUpdate = true;

		if (!alreadyUpdatedBookList) {
			URL u;
			long localSize = 0, serverSize = 0;
			String folder = DataBaseHelper.DB_PATH;
			String filename = folder + DataBaseHelper.DB_NAME_ZIP;
			try {
				File localZip = new File(filename);
				if (localZip.exists())
					localSize = localZip.length() / 1024;

				if (!DISABLE_LOG)
					Log.v(TAG, "inside checkDBNeedUpdate filenamePath = "
							+ filename);
				u = new URL(downloadBooksBaseURL
						+ DataBaseHelper.DB_WEB_FOLDER
						+ DataBaseHelper.DB_NAME_ZIP);
				if (!DISABLE_LOG)
					Log.v(TAG, "inside checkDBNeedUpdate book url = "
							+ downloadBooksBaseURL
							+ DataBaseHelper.DB_NAME_ZIP);
				URLConnection myconn;

				myconn = u.openConnection();
				// Only the header length is needed; the stream is opened and closed at once
				// without reading the body.
				serverSize = myconn.getContentLength() / 1024;

				myconn.getInputStream().close();
				alreadyUpdatedBookList = true;
				if (serverSize <= localSize)
					needUpdate = false;
			} catch (Exception e) {
				// The flag stays false on this path, so a later call retries the check.
				e.printStackTrace();
				// the server's list could not be checked, so it is not downloaded either
				needUpdate = false;
			}

		} else {
			needUpdate = false;
		}
		return needUpdate;

	}

	
	 /**
	  * Runs on the calling thread and does one network round trip to learn the size before
	  * deciding: an existing local copy or an oversized file is refused with a Toast, otherwise a
	  * progress dialog is shown and a worker thread downloads.
	  */
	 private void newDownLoadRequest(final String argfolder, 
	    		final String argbooksFileExt, 
	    		final String argbookname, final boolean argIsBook) {
	    	
			folder = argfolder;
			filenameExt = argbooksFileExt;
			bookname = argbookname;
			isBook = argIsBook;
	    	boolean brokenLink = false;
	    	File bookFile = null, htmFile = null, shamelaFile = null, smartBookFile = null;

	    	// Books go under books_root in their category folder; the book list zip is fetched
	    	// from the database web folder and written with an empty base folder.
	    	if (isBook) {
				baseOutputFolder = BookSelectionSpinnerActivity.books_root;
				baseDownloadURL = downloadBooksBaseURL;
			} else {
				baseOutputFolder = "";
				baseDownloadURL = downloadBooksBaseURL
						+ DataBaseHelper.DB_WEB_FOLDER;
			}
			String urlenc = "";
			try {
				String bookPath = arabicDeShaping(folder + File.separator
						+ bookname);
				// An empty extension, as the book list request passes, adds nothing to the name.
				if (!filenameExt.equals(""))
					filenameExt = "." + filenameExt;

				String filename = bookPath + filenameExt;

				URLConnection myconn;
				URL u;
				if (isBook) {
					bookFile = new File(baseOutputFolder + bookPath + filenameExt);
					htmFile = new File(baseOutputFolder + bookPath + ".htm");
					// A book counts as present if any of four local variants exists: the
					// downloaded extension, .htm, or two further extensions written as Unicode
					// escapes.
					shamelaFile = new File(baseOutputFolder + bookPath + ".\u0634\u0627\u0645\u0644\u0629");
					smartBookFile = new File(baseOutputFolder + bookPath + ".\u0623\u0630\u0643\u0649");

					if (!DISABLE_LOG)
						Log.v(TAG, "inside newDownLoadRequest filenamePath = "
								+ filename);
					// Example: Fiqh/My Book.txt encodes to Fiqh%2FMy+Book.txt, becomes
					// Fiqh/My%20Book.txt after the two replacements, and is requested as
					// fiqh/my%20book.txt; the separator is restored so the server sees a path.
					urlenc = URLEncoder.encode(filename, "cp1256");
					urlenc = urlenc.replaceAll("\\+", "%20");
					urlenc = urlenc.replaceAll("%2F", "/");
					u = new URL(baseDownloadURL + urlenc.toLowerCase());

					if (!DISABLE_LOG)
						Log.v(TAG, "inside newDownLoadRequest download url = "
								+ baseDownloadURL + urlenc.toLowerCase());
				} else {
					u = new URL(baseDownloadURL + bookname);

					if (!DISABLE_LOG)
						Log.v(TAG, "inside newDownLoadRequest download url = "
								+ baseDownloadURL + bookname);

				}

				myconn = u.openConnection();
				// The same divisor is used in copyFileLoop, so the dialog maximum set from it
				// matches the progress values posted there.
				int fileSize = myconn.getContentLength() / 1048;

				myconn.getInputStream().close();

				if (isBook
						&& (bookFile.exists() || htmFile.exists() || shamelaFile.exists() || smartBookFile
								.exists())) {

					Toast.makeText(getApplicationContext(),
							getString(R.string.alreadyexists), Toast.LENGTH_LONG)
							.show();
					enableButton();
				} else if (fileSize > FILE_SIZE_LIMIT) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.bigbook2) + " " + (FILE_SIZE_LIMIT/1000) + " "
							+ getString(R.string.bigbook1),
							Toast.LENGTH_LONG).show();
					enableButton();
				} else if (!brokenLink) {

					if (!DISABLE_LOG)
						Log.v(TAG, "Now download a book ");

					mFileLoadProgress = new ProgressDialog(this);
					mFileLoadProgress.setCancelable(false);
					mFileLoadProgress.setMessage(getString(R.string.msgDownloadBook) + bookname)	;
					mFileLoadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mFileLoadProgress.setProgress(0);
					mFileLoadProgress.setMax(fileSize);
					mFileLoadProgress.show();

					new Thread(new Runnable() {
						public void run() {
							// downloadFile may show a Toast on this worker thread, and making a
							// Toast needs a Looper on the current thread.
							Looper.prepare(); //For Preparing Message Pool for the child Thread
							final String downloaded = downloadFile(baseDownloadURL, baseOutputFolder, folder, bookname, filenameExt, isBook);	
							// Back on the UI thread: re-enables the button and closes the dialog
							// whether or not the download succeeded.
							fileProgressHandler.post(new Runnable() {
								public void run() {
									enableButton();
									mFileLoadProgress.setProgress(100);
									mFileLoadProgress.dismiss();
									// downloadFile has shown the connection problem
									if (downloaded == null)
										return;
					
									if (isBook)
										Toast
											.makeText(
													getApplicationContext(),
													getString(R.string.downloadfinished),
													Toast.LENGTH_SHORT).show();
									else
										Toast.makeText(
												getApplicationContext(), 
												getString(R.string.availablefinished), 
												Toast.LENGTH_SHORT).show();
									
									// After a book, but not after the list itself, the server list
									// is checked and, if larger, fetched through this same method
									// with isBook false; testing the name keeps that follow-up
									// from starting another check.
									if(!bookname.equals(DataBaseHelper.DB_NAME_ZIP)){
										// check for DB list update
										boolean needUpdate = checkDBNeedUpdate();
										if(needUpdate){	
											Toast.makeText(
													getApplicationContext(), 
													getString(R.string.availableupdate), 
													Toast.LENGTH_LONG).show();
											 newDownLoadRequest(DataBaseHelper.DB_PATH, 
										    			"", 
										    			DataBaseHelper.DB_NAME_ZIP, false);
										}
									}
								}}); 

							Looper.loop();
						}}).start();

				}
			} catch (Exception e) {
				// urlenc is filled only on the book path, so the error report below carries the
				// encoded book path, or nothing for the list download.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						getString(R.string.connectionProblem), Toast.LENGTH_LONG).show();

				try {
					URL u = new URL(ErrorURL + urlenc.toLowerCase());
					URLConnection myconn;

					myconn = u.openConnection();
					myconn.getInputStream().close();

					Toast.makeText(getApplicationContext(),
							getString(R.string.problemReported), Toast.LENGTH_LONG)
							.show();

				} catch (Exception e2) {
					e2.printStackTrace();
					Toast.makeText(getApplicationContext(),
							getString(R.string.connectionProblem), Toast.LENGTH_LONG).show();

				}
			}

		}




	/**
	 * Rebuilds the same path and URL as newDownLoadRequest, streams the body into the output file
	 * and returns the relative file name, or null after any exception once the partial file is
	 * deleted.
	 */
	private String downloadFile(String burl, String boutputFolder, String folder2, String bookname, String ext, boolean isBook) {
		
		String targetfilename = null;

		try{
			String bookPath = arabicDeShaping(folder2 + File.separator + bookname);

			String filename = bookPath + ext;
			targetfilename = filename;
			if (!DISABLE_LOG)
				Log.v(TAG, "inside downloadFile filenamePath = " + filename);
			String urlenc = "";
			URL u = null;
			if (isBook) {
				urlenc = URLEncoder.encode(filename, "cp1256");
				urlenc = urlenc.replaceAll("\\+", "%20");
				urlenc = urlenc.replaceAll("%2F", "/");
				u = new URL(burl + urlenc.toLowerCase());
				if (!DISABLE_LOG)
					Log.v(TAG, "inside downloadFile download url = "
							+ burl + urlenc.toLowerCase());
			} else {
				
				// remove the old file before downloading the new one
				File oldFile = new File(filename);
				// A failed delete, including when no old file exists, is only logged and the
				// download continues, since FileOutputStream overwrites the file anyway.
				if (!oldFile.delete())
					if (!DISABLE_LOG)
						Log.e(TAG, "downloadFile() faile delete the file  ");			

				
				u = new URL(burl + bookname);
				if (!DISABLE_LOG)
					Log.v(TAG, "inside downloadFile download url = "
							+ burl + bookname);
			}

			URLConnection myconn;
			myconn = u.openConnection();

			InputStream in = myconn.getInputStream();

			// Only books need the category folder created; the list's path comes from
			// DataBaseHelper.DB_PATH with an empty base folder.
			File categoryFolder = new File(boutputFolder + arabicDeShaping(folder2));
			if (isBook && !categoryFolder.exists()) {
				if (!DISABLE_LOG)
					Log.v(TAG, "inside downloadFile create the folder = "
							+ folder2);

				categoryFolder.mkdirs();

			}

			if (!DISABLE_LOG)
				Log.v(TAG, "inside downloadFile targetfilename = " + targetfilename);

			File outFiletxt = new File(boutputFolder + targetfilename);

			OutputStream out = new FileOutputStream(outFiletxt);

			copyFileLoop(in, out);

			in.close();
			out.flush();
			out.close();

		} catch (Exception e) {
			Log.e(TAG, "CopyHTMLFile() " + e.getMessage());
			Toast.makeText(getApplicationContext(),
					getString(R.string.connectionProblem), Toast.LENGTH_LONG).show();
			// drop what was written, so that the book can be downloaded again
			new File(boutputFolder + targetfilename).delete();
			targetfilename = null;
		}

		return targetfilename;
	}

	private void copyFileLoop(InputStream in, OutputStream out)
			throws IOException {
		// Copies in 2048-byte chunks and, after each chunk, posts the running total divided by
		// 1048 to the dialog: after 524,000 bytes it shows 500.
		byte[] buffer = new byte[2048];
		int read;
		int sum_read = 0;
		html_file_load_percent = 0;
		while ((read = in.read(buffer)) != -1) {
			
			out.write(buffer, 0, read);
			sum_read += read;

			html_file_load_percent = sum_read / 1048;
		
			
			// The runnable reads the field when it runs, not when posted, so it may display a
			// later total; all posts go through the UI-thread handler.
			fileProgressHandler.post(new Runnable() { 
                public void run() { 
                	mFileLoadProgress.setProgress(html_file_load_percent);
							} 
                }); 
		}
	}

	/**
	 * Every row, closed or in the drop-down, is built by super.getView and then given the loaded
	 * font, centred and sized 28 in scaled pixels.
	 */
	private class MyArrayAdapter extends ArrayAdapter {

		public MyArrayAdapter(Context context, int textViewResourceId,
				Object[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public TextView getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView) super.getView(position, convertView, parent);
			v.setTypeface(font);
			v.setGravity(Gravity.CENTER_HORIZONTAL);
			v.setTextSize(28.0f);
			return v;
		}

		@Override
		public TextView getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView v = (TextView) super.getView(position, convertView, parent);
			v.setTypeface(font);
			v.setGravity(Gravity.CENTER_HORIZONTAL);
			v.setTextSize(28.0f);
			return v;
		}

	}

	/**
	 * Same styling as MyArrayAdapter, used for the book spinner.
	 */
	private class MyArrayAdapter02 extends ArrayAdapter {

		public MyArrayAdapter02(Context context, int textViewResourceId,
				Object[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public TextView getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView) super.getView(position, convertView, parent);
			v.setTypeface(font);
			v.setGravity(Gravity.CENTER_HORIZONTAL);
			v.setTextSize(28.0f);
			return v;
		}

		@Override
		public TextView getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView v = (TextView) super.getView(position, convertView, parent);
			v.setTypeface(font);
			v.setGravity(Gravity.CENTER_HORIZONTAL);
			v.setTextSize(28.0f);
			return v;
		}

	}

	public class myOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		MyArrayAdapter mLocalAdapter;
		Activity mLocalContext;

		public myOnItemSelectedListener(Activity c, MyArrayAdapter ad) {
			mLocalContext = c;
			mLocalAdapter = ad;
		}

		/**
		 * The database returns names and extensions interleaved, so 6 entries give 3 books: names
		 * at even indexes, shaped for display, and extensions at odd ones; an odd trailing entry
		 * is dropped.
		 */
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long row) {
			mPos01 = pos;
			mSelectedCategory = parent.getItemAtPosition(pos).toString();

			if (DBHelper != null) {
				Vector<String> results = DBHelper
						.listBooksInCategory(arabicDeShaping(mSelectedCategory));

				int loopEnd = results.size() / 2;
				booksArr = new String[loopEnd];
				booksFileNameExt = new String[loopEnd];
				for (int i = 0; i < loopEnd; i++) {
					booksArr[i] = arabicShaping(results.elementAt(i * 2), false);
					booksFileNameExt[i] = results.elementAt(i * 2 + 1);
				}
				Spin02_init(booksArr);
			}

		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	public class myOnItemSelectedListener02 implements
			AdapterView.OnItemSelectedListener {

		MyArrayAdapter02 mLocalAdapter;
		Activity mLocalContext;

		public myOnItemSelectedListener02(Activity c, MyArrayAdapter02 ad) {
			mLocalContext = c;
			mLocalAdapter = ad;
		}

		/**
		 * Records the picked index, which the download button uses to index booksFileNameExt, and
		 * the shaped book name passed on to newDownLoadRequest.
		 */
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long row) {

			mPos02 = pos;
			mSelectedBook = parent.getItemAtPosition(pos).toString();
			bookname = mSelectedBook;
			filename = booksFileNameExt[pos];

		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// readInstanceState always returns false, so setInitialState also runs and the category
		// spinner is set to DEFAULT_POSITION on every resume, while the book spinner keeps mPos02.
		if (!readInstanceState(this))
			// No instance state exists, set it to initial state
			setInitialState();

		Spinner spin01 = (Spinner) findViewById(R.id.SearchSpinner01);
		spin01.setSelection(getSpinnerPosition());

		Spinner spin02 = (Spinner) findViewById(R.id.SearchSpinner02);
		spin02.setSelection(mPos02);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void setInitialState() {
		mPos01 = DEFAULT_POSITION;
	}

	/**
	 * Keeps no state: resets the category position and name and always reports that nothing was
	 * read.
	 */
	public boolean readInstanceState(Context c) {

		// No saved state is kept; use the defaults
		mPos01 = DEFAULT_POSITION;
		mSelectedCategory = "";
		return false;
	}

	/**
	 * mPos01 is also the index into categoryArr used when the download button is pressed.
	 */
	public int getSpinnerPosition() {
		return mPos01;
	}

	public void setSpinnerPosition(int pos) {
		mPos01 = pos;
	}

	public String getSpinnerSelection() {
		return mSelectedCategory;
	}

	public void setSpinnerSelection(String selection) {
		mSelectedCategory = selection;
	}
}

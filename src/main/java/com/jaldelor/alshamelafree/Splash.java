/*
 * Full-screen start screen that loads the "MAIN" preferences, builds the splash layout and, while
 * showNew is set, shows a what's-new dialog over it. When the version file is missing under
 * book_out_root, a background thread calls handlerCopy directly, and handlerCopy copies the
 * bundled fonts, two sample book folders and the root-level assets to external storage through
 * CopyAssets and copyFile. Button clicks all go to onClick, which swaps in the help layout or
 * starts a child activity with request code 0. onActivityResult re-reads preferences the child may
 * have changed. help_mode records which layout is showing, so the back key can return from help to
 * the splash layout.
 */
package com.jaldelor.alshamelafree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ibm.icu.text.ArabicShaping;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Splash extends Activity implements View.OnTouchListener, View.OnClickListener {
	AlertDialog alertDialog;
	Button btnBColor;
	Button btnBack;
	Button btnBuy;
	Button btnDownloadABook;
	Button btnSelectABook;
	Button btnFont;
	Button btnHelp;
	Button btnLayly;
	Button btnOptions;
	Button btnSearch;
	Button btnStartReading;
	Button btnTOC;
    
	private Typeface font;
	private ArabicShaping shaper = null;
	private ArabicShaping shaper2 = null;
    
	EditText editTextSearch;

	Dialog dialog;

	String lblFixed;
	String lblFont;
	String lblLayly;
	String lblSabahy;
	String lblTOC;
	String lblZoom;
	String msgWait;

	ColorPickerDialog.OnColorChangedListener colorChangedListener;

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// to set AlMohanad font as default
		font = Typeface.createFromAsset(getAssets(), "fonts/AlMohanad.ttf");
		// to hide system bar

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		getWindowManager().getDefaultDisplay();
		SharedPreferences settings;
		settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);
		// Defaults to true, so the dialog keeps appearing on every launch until its second button
		// stores false under this key.
		showNew = settings.getBoolean("showNew", true);
        // When the key is absent, the current field value is kept; it starts as true, so a first
        // launch sends "start reading" to book selection.
        noSelectedBookYet = settings.getBoolean("noSelectedBookYet", noSelectedBookYet);
        curr_book_name = settings.getString("curr_book_name", "");
   

		// The splash layout is set before the dialog is shown, so the dialog appears on top of a
		// usable screen.
		activateSplashAndClicks();
        
		if (showNew) {
			showWhatIsNewDialog();
		}
        
		// Whether this file exists decides whether the copy runs; when it exists, onCreate starts
		// no thread at all.
		File verFile = new File(book_out_root + "/"
				+ getString(R.string.verfile));
		if (!DISABLE_LOG)
			Log.v("AlShamela", "check book out folder = " + verFile.exists());
		if (!verFile.exists()) {
			
			// This thread does the copying: it hands handlerCopy an empty message, which
			// dispatchMessage handles here, off the main thread.
			Runnable runnable = new Runnable() {
	            Handler mHandler = handlerCopy;
	            public void run() {
	                    try {
	                    	Message msg = mHandler.obtainMessage();
	                    	// dispatchMessage calls handleMessage synchronously on the calling
	                    	// thread instead of queuing the message, so all the copying runs on
	                    	// this worker thread and onCreate returns without waiting for it.
	                    	mHandler.dispatchMessage(msg);
	            			if (!DISABLE_LOG)
	            				Log.e("Inside thread", "Now in thread copy assets ");
	                       
	                    }catch (Exception e){
	                         // Any exception escaping the copy is only logged, and the thread then
	                         // ends.
	                         Log.e(getClass().getName(),"Error"+e);
	                    }
	            }
	         };
	         // The thread is kept in a field but never joined, so the splash buttons work while
	         // the copy is still running.
	         myThread = new Thread(runnable);
	         myThread.start();

		}
	}

	/**
	 * handleMessage, and every copy in it, runs on the thread that dispatches the message to it.
	 */
	final Handler handlerCopy = new Handler() {
		public void handleMessage(Message msg) {
			String myFold;
			if (!DISABLE_LOG)
				Log.v("AlShamela", "inside copy assets ");

			// create folders if needed
			File folder = new File(books_root);
			// The root folders are created first because every later copy writes into them; mkdirs
			// also creates missing parents.
			if (!folder.exists()) {
				folder.mkdirs();
			}
			folder = new File(book_out_root);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// book_out_root already ends with "/", so this gives "/sdcard/.ash_temp/fonts", and
			// the "/" passed to CopyAssets makes each font land inside it.
			new File(book_out_root + "fonts").mkdirs();
			CopyAssets("fonts", book_out_root + "fonts/");

			myFold = "هدية من إصدارات كتب أذكى/";
			folder = new File(books_root + myFold);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			CopyAssets("smartbooks", books_root + myFold);

			// rename first and second for smartbooks
			File myFirstSmartBook = new File(books_root + myFold + "first.html");
			// The sample assets have plain names in the package and get their Arabic titles only
			// after copying; renameTo's boolean result is ignored, so a failed rename leaves the
			// file under its asset name.
			myFirstSmartBook.renameTo(new File(books_root + myFold
					+ "البخلاء للجاحظ.أذكى"));
			File mySecondSmartBook = new File(books_root + myFold
					+ "second.html");
			mySecondSmartBook.renameTo(new File(books_root + myFold
					+ "بنات الملكة.أذكى"));

			// other books

			myFold = "ابن القيم/";
			folder = new File(books_root + myFold);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			CopyAssets("others", books_root + myFold);

			// rename first and second for other books
			File myFirstFile = new File(books_root + myFold + "first.txt");
			myFirstFile.renameTo(new File(books_root + myFold
					+ "إغاثة اللهفان في حكم طلاق الغضبان.txt"));

			File mySecondFile = new File(books_root + myFold + "second.txt");
			mySecondFile.renameTo(new File(books_root + myFold
					+ "الأمثال في القرآن الكريم.txt"));

			// An empty folder name makes CopyAssets list the asset root, and because no "/" is
			// appended for "", each file is opened by its bare name and written straight into
			// book_out_root.
			CopyAssets("", book_out_root);
			if (!DISABLE_LOG)
				Log.v("AlShamela", "Inside handleMessage finish copy assets ");
			}
	};

    
	/**
	 * Lists inFolder, then copies each entry to outFolder under the same name. For "smartbooks",
	 * the entry "first.html" is opened as "smartbooks/first.html" and written to outFolder +
	 * "first.html". A failure on one file is logged and the loop goes on to the next.
	 */
	private void CopyAssets(String inFolder, String outFolder) {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			if (!DISABLE_LOG)
				Log.v("AlShamela", "read files in folder = " + inFolder);
			files = assetManager.list(inFolder);
			// The separator is added only after listing, because list takes the bare folder name
			// while open needs the full relative path.
			if (!inFolder.equals("")) {
				inFolder += "/";
			}
		} catch (IOException e) {
			Log.e("AlShamela", "Failed read folder " + e.getMessage());
		}
		for (int i = 0; i < files.length; i++) {
			InputStream in = null;
			OutputStream out = null;
			if (!DISABLE_LOG)
				Log.v("AlShamela", "Now copy file = " + files[i]);
			try {
				if (!DISABLE_LOG)
					Log.v("AlShamela", "inFolder path to copy =" + inFolder
							+ files[i]);
				in = assetManager.open(inFolder + files[i]);
				if (!DISABLE_LOG)
					Log.v("AlShamela", "now create output stream =" + outFolder
							+ files[i]);
				out = new FileOutputStream(outFolder + files[i]);
				if (!DISABLE_LOG)
					Log.v("AlShamela", "Now copy file=" + files[i]
							+ " to outFolder=" + outFolder + files[i]);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
				in = null;
				out = null;
			} catch (Exception e) {
				Log.e("AlShamela", "CopyAssets() " + e.getMessage()
						+ " outFolder=" + outFolder + files[i] + " files[i]="
						+ files[i]);
			}
		}
	}

	/**
	 * Copies until read returns -1, writing only the bytes actually read. A 7000-byte asset goes
	 * through as chunks of 3035, 3035 and 930, so the last write is not padded with stale buffer
	 * contents.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[3035];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			if (!DISABLE_LOG)
				Log.v("AlShamela", "write data");
		}
	}

	// Whats new Dialog
	private void showWhatIsNewDialog() {
		// Button01 rebuilds the splash layout and closes the dialog, leaving showNew unchanged.
		// Button02 closes it and stores showNew=false, so onCreate skips the dialog on later
		// launches.
		dialog = new Dialog(Splash.this);
		dialog.setContentView(R.layout.whatisnew_dialog);
		dialog.setCancelable(true);
		TextView text = (TextView) dialog.findViewById(R.id.TextView01);
		text.setTypeface(font);
		text.setText(R.string.msgNewVer);

		TextView text1 = (TextView) dialog.findViewById(R.id.lblAppName);
		text1.setTypeface(font);

		Button button = (Button) dialog.findViewById(R.id.Button01);
		button.setTypeface(font);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				activateSplashAndClicks();
				dialog.dismiss();
                
               
			}
		});

		button = (Button) dialog.findViewById(R.id.Button02);
		button.setTypeface(font);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				SharedPreferences settings;
				// same preferences that onCreate reads "showNew" from
				settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);
				SharedPreferences.Editor myEditor = settings.edit();
				myEditor.putBoolean("showNew", false);
				// commit writes the preference synchronously before returning.
				myEditor.commit();
			}
		});

		dialog.show();
		return;
	}

	/**
	 * setContentView replaces the whole view hierarchy, so every button has to be looked up and
	 * given its listener again. This runs at creation, from the dialog, from btnBack and from the
	 * back key.
	 */
	private void activateSplashAndClicks() {
		setContentView(R.layout.splash);
		help_mode = false;
		TextView tv = (TextView) findViewById(R.id.lblAppName);
		tv.setTypeface(font);
		btnHelp = (Button) findViewById(R.id.btnHelp);
		btnStartReading = (Button) findViewById(R.id.btnStartReading);
		btnBuy = (Button) findViewById(R.id.btnBuy);
		// When the "amazon" string resource is "yes", the buy button is removed from the layout,
		// and GONE also frees its space.
		if (getString(R.string.amazon).equals("yes")) {
			btnBuy.setVisibility(View.GONE);
					   	

		}
		btnSelectABook = (Button) findViewById(R.id.btnSelectABook);
		btnDownloadABook = (Button) findViewById(R.id.btnDownloadABook);

		btnHelp.setOnClickListener(this);
		btnStartReading.setOnClickListener(this);
		btnDownloadABook.setOnClickListener(this);
		btnBuy.setOnClickListener(this);
		btnSelectABook.setOnClickListener(this);

		btnHelp.setTypeface(font);
		// With a stored book name, the label reads as btnStartReading2, a space, then the name;
		// with an empty name, the layout's default text stays.
		if ((curr_book_name != null) && (!curr_book_name.equals(""))) {
			btnStartReading.setText(getString(R.string.btnStartReading2) + " "
					+ curr_book_name);
		}
		btnStartReading.setTypeface(font);
		btnDownloadABook.setTypeface(font);
		btnBuy.setTypeface(font);
		btnSelectABook.setTypeface(font);
    	

	}

	/**
	 * help_mode is set here so onKeyDown knows the back key should restore the splash layout
	 * rather than leave the activity.
	 */
	private void activateHelpAndClicks() {
		setContentView(R.layout.help);
		help_mode = true;

		TextView tv = (TextView) findViewById(R.id.helpview);
		// Without a movement method, text longer than the TextView would be cut off instead of
		// scrolling.
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv.setTypeface(font);
		tv = (TextView) findViewById(R.id.lblHelp);
		tv.setTypeface(font);

		Button bt = (Button) findViewById(R.id.btnBack);
		bt.setTypeface(font);
		bt.setOnClickListener(this);
	}

	/**
	 * The shaper is created on first use and reused after that. After shaping, ASCII "," and ";"
	 * are replaced with the Arabic comma and semicolon. If shaping throws, the literal "Exception"
	 * is returned.
	 */
	private String arabicShaping(String str) {
		if (shaper == null) {
			shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE_TASHKEEL_ISOLATED);
		}
		String ret = "Exception";
		try {
			ret = shaper.shape(str);
			ret = ret.replaceAll(",", "،");
			ret = ret.replaceAll(";", "؛");
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Every child activity is started with request code 0, which onActivityResult handles by
	 * opening Main when the child returns RESULT_OK with data.
	 */
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnHelp:
			activateHelpAndClicks();
			break;
        
		case R.id.btnDownloadABook:
			Intent myIntent2 = new Intent(getApplicationContext(),
					BookDownloadActivity.class);
			startActivityForResult(myIntent2, 0);
			break;
			
       case R.id.btnSelectABook:
			Intent myIntent3 = new Intent(getApplicationContext(),
					BookSelectionSpinnerActivity.class);
			startActivityForResult(myIntent3, 0);
			break;
		case R.id.btnStartReading:

			// Until a book has been chosen, "start reading" goes to book selection instead of the
			// reader.
			if (noSelectedBookYet) {
				Intent myIntent = new Intent(getApplicationContext(),
						BookSelectionSpinnerActivity.class);
				startActivityForResult(myIntent, 0);
			} else {
				Intent nextActivity = new Intent(getApplicationContext(),
						Main.class);
				startActivityForResult(nextActivity, 0);
			}
			break;

		case R.id.btnBuy:
			Intent browserIntent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("market://search?q=pub:\"Smarter Soft\""));
			startActivity(browserIntent);
			break;
			

		case R.id.btnBack:
			activateSplashAndClicks();
            
			help_mode = false;
			break;
            
		}
	}

	int BookNumOfParts = 1;

	/* handle screen scroll */
	int yPos;

	/**
	 * Only the view with id mywebview reacts. A press in the bottom sixth scrolls forward one view
	 * height less 40 px of overlap, and a press in the top sixth scrolls back by the same amount.
	 * With height 600 and scrollY 1200, top_range is 100 and bottom_range is 500, so a press at
	 * y=550 scrolls to 1200+600-40=1760. Returning false lets the view still handle the touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		if (v.getId() == R.id.mywebview) {
			/* get scroll position for auto page down/up */
			yPos = webview.getScrollY();
			if (!DISABLE_LOG)
				Log.v("WebView Touched Scroll", "yPos = " + yPos);
            
			int eventaction = event.getAction();
			int top_range = v.getHeight() / 6;
			int bottom_range = v.getHeight() - top_range;
            
			switch (eventaction) {

			case MotionEvent.ACTION_DOWN:
				// to auto page down
				if (event.getY() > bottom_range) {
					yPos = yPos + v.getHeight() - SCROLL_SENSIVITY;
					v.scrollTo(0, yPos);
                    
				} else if (event.getY() < top_range) {
					// to auto page up
					yPos = yPos - v.getHeight() + SCROLL_SENSIVITY;
					v.scrollTo(0, yPos);
                    
				}
				break;

			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The field stays null unless a web view has been assigned to it, so the scroll position
		// is read only when one exists.
		if (webview != null) {
			/* get scroll position for auto page down/up */
			yPos = webview.getScrollY();
			if (!DISABLE_LOG)
				Log.v("View Touched Scroll", "yPos = " + yPos);
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean state = false;

		if (!DISABLE_LOG)
			Log.v("AlShamela", "help_mode=" + help_mode);

		// handle the case back button pressed and not in main screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (help_mode) {
				activateSplashAndClicks();
				state = true;
			} else {
				state = super.onKeyDown(keyCode, event);
			}
		} else {
			state = super.onKeyDown(keyCode, event);
		}
		return state;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences settings;
		settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);
		// The child activity may have chosen a book and written these keys, so they are read again
		// before the label is rebuilt.
		noSelectedBookYet = settings.getBoolean("noSelectedBookYet",
				noSelectedBookYet);
		curr_book_name = settings.getString("curr_book_name", "");

		btnStartReading = (Button) findViewById(R.id.btnStartReading);
		if ((curr_book_name != null) && (!curr_book_name.equals(""))) {
			btnStartReading.setText(getString(R.string.btnStartReading2) + " "
					+ curr_book_name);
		}

       
		switch (requestCode) {
		case 0:
			// Both conditions must hold; a cancelled child, or one that returns no data, leaves
			// the user on the splash screen.
			if (resultCode == Activity.RESULT_OK && data != null) {
				Intent myIntent = new Intent(getApplicationContext(),
						Main.class);
				startActivity(myIntent);

			}

			break;
		}
	}

	/**
	 * Unlike arabicShaping, this unshapes the letters and leaves punctuation as it is. It returns
	 * "Exception" when shaping throws.
	 */
	String arabicDeShaping(String str) {
		if (shaper2 == null) {
			shaper2 = new ArabicShaping(ArabicShaping.LETTERS_UNSHAPE);
		}
		String ret = "Exception";
		try {
			ret = shaper2.shape(str);
		} catch (Exception e) {
		}

		return ret;
	}

	String currentLabel = "";

	/**
	 * Copied from Main when this activity is constructed; each verbose log call checks it first.
	 */
	public boolean DISABLE_LOG = Main.DISABLE_LOG;
	final String TAG = "AlShamela";

	final int SCROLL_SENSIVITY = 40;
	final char SEPARATOR = '0';
	final int FILE_SIZE_LIMIT = 10500;

	WebView webview = null;
    
	/**
	 * Builds "/sdcard/alshamela/". Both roots end with a separator, so the code appends folder and
	 * file names to them directly.
	 */
	private String books_root = "" + java.io.File.separator + "sdcard"
			+ java.io.File.separator + "alshamela" + java.io.File.separator;

	private String book_out_root = "/sdcard/.ash_temp/";
	/**
	 * Both URLs point at the "b0" file inside book_out_root.
	 */
	final String FIRST_URL = "file://" + book_out_root + "b0";
	String myURL = "file://" + book_out_root + "b0";

    
	String htmlExt = "";

	String myReadyURL = null;

	int FontSize = 2;
	int maxFont = 6;
	int FontNum = 1;
	int ii = 0;

	boolean firstSearch = false;
	boolean showPanel = true;
	String tempSearchText = null;
	String NIGHT_MODE = "_n";
	String myURL_nightMode = "";
	private final String myFont = "fonts/AlMohanad.ttf";
	boolean zoomFlag = true;
	int background_color = Color.WHITE;

	boolean needScroll = false;

	final int PART_SIZE_LIMIT = 1600000;

	String curr_book_name = null;
	/**
	 * These flags hold the values of the matching "MAIN" preference keys, read in onCreate and
	 * onActivityResult.
	 */
	private boolean showNew = true;
	private boolean help_mode = false;
	private boolean noSelectedBookYet = true;

	Thread myThread;

} // end class Splash

/*
 * Runs the book-reading screen: a full-screen WebView that shows pre-rendered HTML pages from
 * local storage, with buttons for night mode, fonts, background color, contents or parts, and
 * in-page search. Each page URL is built from a prefix ending at its first '0', then the font
 * number, the night-mode suffix, an extension and an optional '#' label. The part and font
 * dialogs, the mode toggle and link clicks all rewrite myURL and reload using that pattern.
 * Reading state such as scroll offset, zoom, part and orientation lives in fields shared by the
 * handlers. loadSettings restores it before the layout is built, and saveConfg writes it back on
 * pause, stop, destroy and Back, while a background thread can advance yPos for auto-scrolling and
 * a Handler applies it on the UI thread.
 */
package com.jaldelor.alshamelafree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ibm.icu.text.ArabicShaping;

import java.io.File;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class Main extends Activity implements View.OnTouchListener, View.OnClickListener {

	/**
	 * When true, the verbose Log calls guarded by it are skipped; a few Log calls in the search
	 * code, the handler and the auto-scroll thread are not guarded and always run.
	 */
	public static boolean DISABLE_LOG = true;

	/**
	 * Scheme prefix joined to book_out_root to form the page URLs loaded into the WebView.
	 */
	static final String fileURLHeader = "file://";

	/**
	 * Holds landscape or portrait; it picks the layout here and in both dialogs, is passed to
	 * setRequestedOrientation, and is saved per book.
	 */
	private int CurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	WebView webview;

	private ArabicShaping shaper = null;

	private boolean ans = false;

	final String TAG = "AlShamela";
	/**
	 * Pixels of overlap kept when a tap pages up or down, so the last lines of one screen stay
	 * visible on the next.
	 */
	final int SCROLL_SENSIVITY = 40;
	final char SEPARATOR = '0'; // ends the page prefix of a book URL

	final boolean netMode = false; 
	String netWebURL = "http://islamport.com/w/qym/Web/3166/1.htm";

	Button btnBack;

	Button btnOptions, btnStartReading, btnHelp, btnSearch, btnBuy, btnSelectABook, btnBColor ;
	Button btnLayly, btnFont, btnTOC;

	/**
	 * Number of parts in the current book, restored per book; from 2 upward the contents button
	 * opens the parts dialog, which has eight buttons.
	 */
	int BookNumOfParts = 1;

	int FontSize = 2;
	int maxFont = 6;
	/**
	 * 1-based font choice; it is appended to page URLs and also used as index FontNum-1 into
	 * allFonts when disabling the current font button.
	 */
	int FontNum = 1;

	int ii = 0;

	boolean firstActivityLoad = true;

	/**
	 * Milliseconds slept between 2-pixel auto-scroll steps, so a larger value scrolls more slowly.
	 */
	private int readSpeed = 160 + 50; 

	String htmlExt = ""; 

	private boolean SearchShown = false;

	private String books_root = File.separator + "sdcard"+File.separator+"alshamela"+File.separator;
	private String book_out_root = "/sdcard/.ash_temp/" ;
	/**
	 * Start page of a book; the font number, night suffix and extension are appended before it is
	 * loaded.
	 */
	final String FIRST_URL = fileURLHeader+book_out_root+"b0";

	/**
	 * 1-based index of the part being read; the parts dialog disables the button at
	 * current_part-1.
	 */
	private int current_part = 1;
	/**
	 * Screen height in pixels, subtracted from the scaled content height to find where auto-scroll
	 * stops.
	 */
	private int myHeight;

	Dialog dialog;

	private ProgressDialog progressBar;

	String lblFont, lblLayly, lblSabahy, lblTOC, lblFixed, lblZoom, msgWait;

	ColorPickerDialog.OnColorChangedListener colorChangedListener ;

	String myURL = fileURLHeader+book_out_root+"b0";
	/**
	 * When non-null, every load uses this URL as it stands instead of composing one from myURL and
	 * the other parts.
	 */
	String myReadyURL = null;
	String curr_book_name = null;

	private ArabicShaping shaper2 = null;

	boolean firstSearch = false;

	/**
	 * Whether the button panel is visible; toggled from the menu and saved globally.
	 */
	boolean showPanel = true;
	Thread myThread ;

	EditText editTextSearch;
	String tempSearchText = null;

	private int Default_zoomlevel ; // zoom level in percent
	String currentLabel = "" ; 
	/**
	 * Suffix placed after the font number to select the night version of a page; myURL_nightMode
	 * holds either this or an empty string.
	 */
	String NIGHT_MODE="_n"; 
	String myURL_nightMode = "";
	/**
	 * Vertical scroll offset written both by the UI thread and by the auto-scroll thread, hence
	 * volatile; onNewPicture reapplies it after each load.
	 */
	volatile int yPos = 0;
	private final String myFont = "fonts/AlMohanad.ttf";
	private final String[] allFonts = { "fonts/AlMohanad.ttf","fonts/ToyorAljanah-Regular.otf","fonts/DTNASKH0.TTF", "fonts/Naskh2.ttf","fonts/WinSoftThuluthPro-Bold.otf","fonts/Hayah.otf" };
	private Typeface font ; 
	AlertDialog  alertDialog ;

	/**
	 * Whether the WebView's built-in zoom controls are enabled; toggled from the menu and saved
	 * globally.
	 */
	boolean zoomFlag = true;
	boolean needScroll = false; 

	private boolean reading_mode = false;
	private boolean wait_load_mode = false;

	/**
	 * Set and cleared from the UI thread and read by the auto-scroll loop, which exits once it
	 * turns false.
	 */
	private volatile boolean autoMoveFlag = false ;

	private String folder = null;
	private String booksFileName = null;
	private String bookname = null;

	private boolean noSelectedBookYet = true;

	/**
	 * Page background, applied to the WebView at build time and again after every draw.
	 */
	int background_color = Color.WHITE ;  

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Settings must be restored first, because the layout, zoom, scroll and start URL used by
		// activateMainAndClicks come from them.
		loadSettings();
		activateMainAndClicks();
	}


	/**
	 * Fills the reading state from the private "MAIN" preferences. Font, night mode, label, panel,
	 * zoom controls, color and speed are global keys; orientation, part, URL, parts count, scroll
	 * and zoom use keys prefixed with the hash of the book name, so each book keeps its own.
	 */
	private void loadSettings() {

		// Load the UI font
		font = Typeface.createFromAsset(getAssets(), myFont );

		// Full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		lblFont = getString(R.string.lblFont);
		lblLayly = getString(R.string.lblLayly);
		lblSabahy = getString(R.string.lblSabahy);
		lblTOC = getString(R.string.lblTOC);
		lblFixed = getString(R.string.lblFixed);
		lblZoom = getString(R.string.lblZoom);

		Display display = getWindowManager().getDefaultDisplay(); 
		myHeight = display.getHeight();

		//=========================================
		//Restoring saved Configurations
		//=========================================

		// Restore preferences
		SharedPreferences settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);

		// The book name is read first because every per-book key below is built from its hashCode;
		// for a hash h the keys look like "h_myURL".
		curr_book_name = settings.getString("curr_book_name", curr_book_name );			

		if (!DISABLE_LOG) Log.v(TAG, "before CurrentOrientation = "+CurrentOrientation);
		CurrentOrientation = settings.getInt(""+curr_book_name.hashCode()+"_CurrentOrientation", CurrentOrientation);
		if (!DISABLE_LOG) Log.v(TAG, "After read it CurrentOrientation = "+CurrentOrientation);

		current_part = settings.getInt(""+curr_book_name.hashCode()+"_current_part", current_part);
		myURL= settings.getString(""+curr_book_name.hashCode()+"_myURL", myURL);
		FontNum = settings.getInt("FontNum", 1);
		myURL_nightMode= settings.getString("myURL_nightMode", myURL_nightMode);

		noSelectedBookYet = settings.getBoolean("noSelectedBookYet", noSelectedBookYet);

		currentLabel = settings.getString("currentLabel", currentLabel);
		
		BookNumOfParts = settings.getInt(""+curr_book_name.hashCode()+"_BookNumOfParts", BookNumOfParts);
		if (!DISABLE_LOG) Log.v(TAG, "in Main BookNumOfParts = "+BookNumOfParts);
		
		yPos = settings.getInt(""+curr_book_name.hashCode()+"_yPos", 0);

		int currentLabelLength = currentLabel.length(); 
		String zoomlevel = settings.getString(""+curr_book_name.hashCode()+"_zoom_level", "");
		// Zoom is stored as a string; an empty string means nothing was saved and gives 100
		// percent.
		if (zoomlevel.length() > 0 )
			Default_zoomlevel = Integer.parseInt(zoomlevel);
		else 
			Default_zoomlevel = 100 ; // default zoom

		showPanel = settings.getBoolean("showPanel", true);
		zoomFlag = settings.getBoolean("zoomFlag", true);
		background_color = settings.getInt("background_color", background_color);

		readSpeed = settings.getInt("readSpeed", readSpeed);

		if (!DISABLE_LOG) Log.v("Loadsetting", "New start URL = "+ myURL + FontNum +  myURL_nightMode + htmlExt);
		if (!DISABLE_LOG) Log.v("Loadsetting", "Default_zoomlevel = "+ Default_zoomlevel);
		if (!DISABLE_LOG) Log.v("Loadsetting", "yPos = "+ yPos);

	}

	private void showSearchDialog() { // shows or hides the search panel
		LinearLayout tr = (LinearLayout) findViewById(R.id.TableRow01);
		// The search button toggles SearchShown before this runs, so the same method either hides
		// the panel or shows it and wires its listeners.
		if (!SearchShown)
			tr.setVisibility(View.GONE);
		else {
			tr.setVisibility(View.VISIBLE);
			// A freshly shown panel starts a new search, so the next press calls findAll rather
			// than only moving to the next match.
			firstSearch = true;
			tempSearchText = "";

			editTextSearch = (EditText) findViewById(R.id.txtSearch);
			editTextSearch.setTypeface(font);
			
			// Editing the query puts the button back to its search label and restarts the search,
			// so findAll runs again on the new text.
			editTextSearch.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) { 

					String mystr = s.toString();
					if (mystr.length() > 0) {
						if (!tempSearchText.equals(mystr)) {
							Button button = (Button) findViewById(R.id.btnSearchTxt);
							button.setText(getString(R.string.btnSearch));

							firstSearch = true;
						}
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			Button button = (Button) findViewById(R.id.btnSearchTxt);
			button.setTypeface(font);

			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (editTextSearch != null) {

						Editable temp = editTextSearch.getText();
						if (temp != null) {

							String mystr = temp.toString(); 
							if (mystr.length() > 0) {

								// The typed query is shaped into Arabic presentation forms and
								// then passed through strReverse before it is searched for.
								String searchText = strReverse(arabicShaping(mystr));

								// The first press highlights all matches and relabels the button
								// to its next label; every press, the first included, then moves
								// to the next match.
								if (firstSearch) {
									webview.findAll(searchText);
									Button button = (Button) findViewById(R.id.btnSearchTxt);
									button.setText(getString(R.string.btnNext));

									tempSearchText =  searchText;
									firstSearch = false;
								}
								webview.findNext(true);

								try {
									// setFindIsUp is looked up by reflection; any failure,
									// including a missing method, is caught and only logged.
									Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
									if (m == null)
										if (!DISABLE_LOG) Log.v(TAG, "setFindIsUp method = null");
									m.invoke(webview, true);

								} catch (Exception e) {
									Log.v(TAG, "Exception in btnBack2");

								}

							}
						}
					}
				}
			});
		}
	}

	/**
	 * Offers one button per part, up to eight; choosing one remembers the current zoom, resets the
	 * scroll and loads that part's first page behind a progress dialog.
	 */
	private void showPartsDialog() {

		dialog = new Dialog(Main.this);

		if (CurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) dialog.setContentView(R.layout.partsview);
		else if (CurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) dialog.setContentView(R.layout.partsviewver);

		dialog.setCancelable(true);

		TextView tv = (TextView) dialog.findViewById(R.id.lblPartsTitle);
		tv.setTypeface(font);

		final Button[] btnParts = {(Button) dialog.findViewById(R.id.btnPart1), 
							       (Button) dialog.findViewById(R.id.btnPart2), 
							       (Button) dialog.findViewById(R.id.btnPart3),
							       (Button) dialog.findViewById(R.id.btnPart4),
							       (Button) dialog.findViewById(R.id.btnPart5),
							       (Button) dialog.findViewById(R.id.btnPart6),
							       (Button) dialog.findViewById(R.id.btnPart7),
							       (Button) dialog.findViewById(R.id.btnPart8) };

		// Making all non needed buttons invisible
		for (int i = BookNumOfParts ; i < btnParts.length ; i++) {
			// Buttons from index BookNumOfParts onward are hidden, so a 3-part book hides the
			// buttons for parts 4 to 8.
			if (!DISABLE_LOG) Log.v(TAG, "i = " + i);
				btnParts[i].setVisibility(View.GONE);
		}
		
		// The current part's button is disabled. The listeners read only the clicked view's id,
		// not ii, so using the ii field as the counter does not affect them.
		for (ii = 0; ii < BookNumOfParts; ii++) {
			if (!DISABLE_LOG) Log.v(TAG, "ii = " + ii+" BookNumOfParts="+BookNumOfParts);
			btnParts[ii].setTypeface(font);

			// Disabling the current part
			if (ii == (current_part-1) ) {
				btnParts[ii].setEnabled(false);
			}

			btnParts[ii].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The zoom in force is kept in percent so onNewPicture reapplies it to the new
					// part.
					Default_zoomlevel = (int)(webview.getScale()*100); 
					yPos = 0; // a new part starts at the top

					int k = 0;

					// Part 1 maps to k = 0, and every other part maps to its own number.
					switch (v.getId()) {
						case R.id.btnPart1: k = 0; break;
						case R.id.btnPart2: k = 2; break;
						case R.id.btnPart3: k = 3; break;
						case R.id.btnPart4: k = 4; break;
						case R.id.btnPart5: k = 5; break;
						case R.id.btnPart6: k = 6; break;
						case R.id.btnPart7: k = 7; break;
						case R.id.btnPart8: k = 8; break;
					}

					// Part 1 opens FIRST_URL at "#top"; part k uses the prefix "b"+k+"0", so part
					// 3 with FontNum 2 in night mode becomes a URL ending in "b302_n".
					if (k==0) {
						current_part = 1;
						currentLabel = "#top";
						myURL = FIRST_URL;
						
					} else {
						current_part = k ;
						currentLabel = "";
						myURL = fileURLHeader+book_out_root+"b"+ k +"0";
					}

					dialog.dismiss();
					// The progress dialog stays up until onNewPicture dismisses it once the page
					// is drawn.
					progressBar = ProgressDialog.show(Main.this, getString(R.string.msgLoading), getString(R.string.msgDownloadBook));

					if (myReadyURL == null)
						webview.loadUrl(myURL + FontNum + myURL_nightMode + htmlExt + currentLabel );
					else 
						webview.loadUrl(myReadyURL ) ;

				}
			});
		}


		Button button = (Button) dialog.findViewById(R.id.btnCancelParts);
		button.setTypeface(font);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}


	/**
	 * Shows one button per entry in allFonts, each drawn in its own typeface; picking a font
	 * reloads the book's first page with the new font number.
	 */
	private void showFontsDialog() {

		dialog = new Dialog(Main.this);

		if (CurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) dialog.setContentView(R.layout.fontsview);
		else if (CurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) dialog.setContentView(R.layout.fontsviewver);
		
		dialog.setCancelable(true);


		TextView tv = (TextView) dialog.findViewById(R.id.lblFontsTitle);
		tv.setTypeface(font);

		final Button[] btnFonts = {(Button) dialog.findViewById(R.id.btnFont1), (Button) dialog.findViewById(R.id.btnFont2), (Button) dialog.findViewById(R.id.btnFont3),
								   (Button) dialog.findViewById(R.id.btnFont4), (Button) dialog.findViewById(R.id.btnFont5), (Button) dialog.findViewById(R.id.btnFont6) };

		// Each typeface is created from assets while the dialog is built; the current font's
		// button is disabled and gets no listener.
		for (ii = 0; ii < btnFonts.length; ii++) {
			Typeface typefont = Typeface.createFromAsset(getAssets(), allFonts[ii]);

			btnFonts[ii].setTypeface(typefont);

			// Disabling the current font
			if (ii == (FontNum-1) )
				btnFonts[ii].setEnabled(false);
			else {

				btnFonts[ii].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Button n sets FontNum to n, which is the digit appended to the page URL.
						switch (v.getId()) {
							case R.id.btnFont1: FontNum = 1; break;
							case R.id.btnFont2: FontNum = 2; break;
							case R.id.btnFont3: FontNum = 3; break;
							case R.id.btnFont4: FontNum = 4; break;
							case R.id.btnFont5: FontNum = 5; break;
							case R.id.btnFont6: FontNum = 6; break;
						}

						Default_zoomlevel = (int)(webview.getScale()*100);
						if (!DISABLE_LOG) Log.v("Now in btnFont Click set Default_zoomlevel", ""+Default_zoomlevel);

						// a font change always starts at the top
						yPos = 0;

						// A font change returns to FIRST_URL at "#top" rather than staying on the
						// current page.
						myURL = FIRST_URL;
						currentLabel = "#top";
						
						if (!DISABLE_LOG) Log.v("In onClick-ToC", "myURL = "+myURL+ FontNum + myURL_nightMode + htmlExt + currentLabel);
						progressBar = ProgressDialog.show(Main.this, getString(R.string.msgLoading), getString(R.string.msgWait)+FontNum+getString(R.string.msgFont));

						if (myReadyURL == null)
							webview.loadUrl(myURL + FontNum + myURL_nightMode + htmlExt + currentLabel );
						else 
							webview.loadUrl(myReadyURL ) ;

						dialog.dismiss();
					}
				});
			}
		}

		Button button = (Button) dialog.findViewById(R.id.btnCancelFonts);
		button.setTypeface(font);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}

			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Builds the reading screen for CurrentOrientation: landscape uses the main layout, portrait
	 * uses mainver, and the same value is passed to setRequestedOrientation. It runs
	 * again after an orientation change to rebuild the layout.
	 */
	private void activateMainAndClicks() {
		 

		if (!DISABLE_LOG) Log.v(TAG, "before wait_load_mode = "+wait_load_mode);
		
		if (!DISABLE_LOG) Log.v(TAG, "in ActivateMain CurrentOrientation = "+CurrentOrientation);
		if (CurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) setContentView(R.layout.main);
		else if (CurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) setContentView(R.layout.mainver);

		// Menu items act only once this is true; otherwise onOptionsItemSelected shows a
		// not-supported toast.
		reading_mode = true ;// activate the menu 

		webview = (WebView) findViewById(R.id.mywebview);
		webview.setBackgroundColor(background_color);

		// This progress dialog is dismissed by the picture listener once the page draws.
		if (!wait_load_mode) progressBar = ProgressDialog.show(Main.this, getString(R.string.msgLoading), getString(R.string.msgDownloadBook));

		webview.setWebViewClient(new MyWebViewClient());
		// Runs after each new drawing of the page and restores the saved zoom and scroll offset,
		// so whatever yPos holds before a load decides where the new page opens.
		webview.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {

				if (!DISABLE_LOG) Log.v("Now in onNewPicture set Default_zoomlevel", ""+Default_zoomlevel);

				if (progressBar != null && progressBar.isShowing()) progressBar.dismiss();

				view.setInitialScale(Default_zoomlevel);

				view.scrollTo(0, yPos);
				if (!DISABLE_LOG) Log.v("Now in onNewPicture set New Scroll", "yPos = " + yPos);

				if (!DISABLE_LOG) Log.v("Now in onNewPicture", "needScroll=" + needScroll);

				if (!DISABLE_LOG) Log.i("in onNewPicture", "Finished loading URL: ");
				webview.setBackgroundColor(background_color);
				needScroll = false ;
			}
		});

		btnLayly = (Button) findViewById(R.id.btnLayly);
		btnFont = (Button) findViewById(R.id.btnFont);
		btnTOC = (Button) findViewById(R.id.btnTOC);
		btnBColor = (Button) findViewById(R.id.btnBColor);
		btnSearch = (Button) findViewById(R.id.btnSearch);

		// In day mode the button shows the night label, and in night mode the morning one.
		if (myURL_nightMode.equals("")){
			btnLayly.setText(lblLayly);
		}else{
			btnLayly.setText(lblSabahy);
		}

		btnLayly.setOnClickListener(this);
		btnFont.setOnClickListener(this);
		btnTOC.setOnClickListener(this);
		btnBColor.setOnClickListener(this);
		btnSearch.setOnClickListener(this);

		btnLayly.setTypeface(font);
		btnFont.setTypeface(font);
		btnTOC.setTypeface(font);
		btnBColor.setTypeface(font);
		btnSearch.setTypeface(font);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);

		webview.setInitialScale(Default_zoomlevel);
		needScroll = true;

		// Taps on the WebView go to onTouch for paging; the zoom controls then follow the saved
		// zoomFlag, replacing the true set just above.
		webview.setOnTouchListener(this);
		webview.getSettings().setBuiltInZoomControls(zoomFlag); 

		LinearLayout ll = (LinearLayout) findViewById(R.id.btnPanel);
		if (showPanel)
			ll.setVisibility(View.VISIBLE);
		else
			ll.setVisibility(View.GONE);

		// With wait_load_mode set, neither the orientation request nor the load happens here.
		// firstActivityLoad lets setRequestedOrientation run once per request, and the orientation
		// menu sets it again before rebuilding.
		if (!wait_load_mode) {
			if (firstActivityLoad) { 
				firstActivityLoad = false;
				setRequestedOrientation(CurrentOrientation);
			}

		// The start page is composed from the restored prefix, font number, mode suffix and
		// extension.
		if ( myReadyURL == null)  webview.loadUrl(myURL + FontNum+  myURL_nightMode + htmlExt );
		else webview.loadUrl(myReadyURL);
		}

		// =============== For Debugging only ==========
		if (!DISABLE_LOG) Log.v("New start", "New start URL = "+ myURL + FontNum +  myURL_nightMode + htmlExt);
		if (!DISABLE_LOG) Log.v("New start", "Default_zoomlevel = "+ Default_zoomlevel);
		if (!DISABLE_LOG) Log.v("New start", "yPos = "+ yPos);

	}

	// Shapes Arabic text and swaps the comma and semicolon for their Arabic forms
	private String arabicShaping(String str) {
		// The shaper is created on first use and reused afterwards.
		if (shaper == null) shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE_TASHKEEL_ISOLATED);

		// If shaping throws, the literal "Exception" is returned in place of the input.
		String ret =  "Exception" ;

		try {
			// Tashkeel is shaped to isolated forms; afterwards ',' becomes U+060C and ';' becomes
			// U+061B.
			ret = shaper.shape(str).replaceAll(",", "\u060c").replaceAll(";", "\u061b");
		} catch (Exception e) {
		}

		return ret ;
	}

	/**
	 * Handles the panel buttons registered in activateMainAndClicks, dispatching on the view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnBack:

			saveConfg();
			finish(); // Exit the book
			break;

		case R.id.btnTOC:
			// A book with fewer than two parts jumps straight to its first page at "#top"; larger
			// books choose a part from the dialog.
			if (BookNumOfParts < 2) {

				Default_zoomlevel = (int)(webview.getScale()*100); 
				if (!DISABLE_LOG) Log.v("Now in btnTOC Click set Default_zoomlevel", ""+Default_zoomlevel);

				// the table of contents starts at the top
				yPos = 0;

				myURL = FIRST_URL;
				currentLabel = "#top";
				
				if (!DISABLE_LOG) Log.v("In onClick-ToC", "myURL = "+myURL+ FontNum + myURL_nightMode + htmlExt + currentLabel);

				if (myReadyURL == null)
					webview.loadUrl(myURL + FontNum + myURL_nightMode + htmlExt + currentLabel );
				else 
					webview.loadUrl(myReadyURL) ;

			} else {
				showPartsDialog();
			}
			break;
			
		case R.id.btnLayly:

			// The prefix is cut from the page's original URL up to its first '0', so .../b303
			// gives .../b30. The font and the toggled suffix are then appended again, giving
			// .../b303_n for night mode.
			String originalUrl = webview.getOriginalUrl();
			myURL = originalUrl.substring(0, originalUrl.indexOf(SEPARATOR) + 1); // for decoding url

			if (!DISABLE_LOG) Log.v("In onClick-myURL", "myURL = "+myURL);

			if (myURL_nightMode.equals("")){
				progressBar = ProgressDialog.show(Main.this, getString(R.string.msgLoading), getString(R.string.msgNight)+ getString(R.string.msgWait));
				myURL_nightMode=NIGHT_MODE;
				btnLayly.setText(lblSabahy);

			} else{
				progressBar = ProgressDialog.show(Main.this, getString(R.string.msgLoading), getString(R.string.msgMorning)+ getString(R.string.msgWait));
				myURL_nightMode="";
				btnLayly.setText(lblLayly);

			}

			Default_zoomlevel = (int)(webview.getScale()*100);
			if (!DISABLE_LOG) Log.v("Now in btnLayly Click set Default_zoomlevel", ""+Default_zoomlevel);

			// Offset and zoom are carried over so that onNewPicture opens the other mode's page at
			// the same place.
			yPos = webview.getScrollY(); // keep the scroll position after switching mode
			needScroll =  true;
			
			if (myReadyURL == null)
				webview.loadUrl(myURL + FontNum+ myURL_nightMode+htmlExt);
			else 
				webview.loadUrl(myReadyURL ) ;

			if (!DISABLE_LOG) Log.v("Layly", "Layly URL = "+ myURL + FontNum + myURL_nightMode + htmlExt);
			if (!DISABLE_LOG) Log.v("Layly", "scroll Y now = "+ yPos);

			webview.setInitialScale(Default_zoomlevel);

			break;

		case R.id.btnFont:
			showFontsDialog();
			break;

		case R.id.btnBColor:

		
			// The picker calls back with the chosen color, which is stored for saveConfg, applied
			// to the WebView and followed by a reload of the current page.
			colorChangedListener = new ColorPickerDialog.OnColorChangedListener()	{
				public void colorChanged(int color){
					background_color = color ;
					webview.setBackgroundColor(background_color);
					Toast.makeText(Main.this, getString(R.string.msgColorChange), Toast.LENGTH_SHORT).show();
					
					if ( myReadyURL == null)  webview.loadUrl(myURL + FontNum+  myURL_nightMode + htmlExt );
					else webview.loadUrl(myReadyURL);
				}
			};
			new ColorPickerDialog( this, colorChangedListener ,background_color , getString(R.string.msgColorReq)).show();

			break;

		case R.id.btnSearch:
			// Each press toggles the flag, and showSearchDialog reads it to hide or show the
			// panel.
			SearchShown = !SearchShown;
			showSearchDialog();
			break;
		}
	}

	/**
	 * Turns a tap in the top or bottom sixth of the WebView into a page up or page down. It
	 * returns false, so the WebView still handles every touch itself.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		if (v.getId() == R.id.mywebview) {

			// Every touch first records the WebView's scroll offset, so yPos follows manual
			// scrolling too.
			yPos = webview.getScrollY();
			if (!DISABLE_LOG) Log.v("WebView Touched Scroll", "yPos = " + yPos);

			int eventaction = event.getAction();

			// tapping the top or bottom sixth of the view pages up or down
			int top_range = v.getHeight() / 6;
			int bottom_range = v.getHeight() - top_range;

			switch (eventaction) {
			
				case MotionEvent.ACTION_UP:

					float y1 = event.getY();

					int h = v.getHeight();

					// With height 600 the ranges are 100 and 500: a release below y 500 moves yPos
					// from 1000 to 1560, and one above y 100 moves it to 440; from a yPos of 600
					// or less a page up goes to 0.
					if (y1 > bottom_range ) {
						yPos = yPos + h - SCROLL_SENSIVITY ;
						v.scrollTo(0, yPos );
					}  else if (y1 < top_range ) {
						if (yPos <= h)
							yPos = 0;
						else
							yPos = yPos - h + SCROLL_SENSIVITY ;
						
						v.scrollTo(0, yPos );
					}

					break;

			}
		}
		return false;
	}
	
	/**
	 * Touches that no view consumes still refresh yPos from the WebView; the event is never
	 * reported as handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (webview != null) {
			
			yPos = webview.getScrollY();
			if (!DISABLE_LOG) Log.v("View Touched Scroll", "yPos = "+yPos);

		}
		return false;
	}

	@Override
	protected void onPause() {
		// Settings are written on pause, stop and destroy alike, so the reading position is kept
		// however the activity ends.
		saveConfg();
		super.onPause();
	}

	/**
	 * Stops auto-scroll, then writes global and per-book settings in one commit. When the WebView
	 * exists, the URL parts, scroll and zoom are read back from it first, so the stored values
	 * match what is shown.
	 */
	private void saveConfg() {

		if (autoMoveFlag) {
			// Interrupting wakes the sleeping auto-scroll thread, and the resulting exception ends
			// its loop.
			myThread.interrupt();
			autoMoveFlag = false ;
		}

		// We need an Editor object to make preference changes.
		SharedPreferences settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("FontNum", FontNum);
		editor.putString("myURL_nightMode", myURL_nightMode);
		
		if (webview != null) {
			
			// Splits the loaded URL back into the page prefix and the "#" label. Without a '#',
			// the label is empty. If getUrl() is null, the earlier values are saved.
			currentLabel = webview.getUrl();
			
			if (currentLabel != null) {
				int idx = currentLabel.indexOf(SEPARATOR);
				// For a URL ending in b304_n#ch2 this gives a myURL ending in b30 and a
				// currentLabel of "#ch2".
				myURL = currentLabel.substring(0, idx + 1);

				idx = currentLabel.indexOf('#');
				currentLabel = (idx != -1) ? currentLabel.substring(idx) : "";
			
			}
			
			
		}
		
		editor.putString("curr_book_name", curr_book_name );
		// Per-book values use keys prefixed with the hash of the book name, matching what
		// loadSettings reads.
		editor.putInt(""+curr_book_name.hashCode()+"_current_part", current_part);
		editor.putString(""+curr_book_name.hashCode()+"_myURL", myURL);
		if (!DISABLE_LOG) Log.v( ""+curr_book_name.hashCode()+"_myURL", "saveConfg - myURL = " + myURL);
		
		editor.putString("currentLabel", currentLabel);
		if (!DISABLE_LOG) Log.v( "currentLabel", "saveConfg - currentLabel = " + currentLabel);
		
		if (webview != null) yPos = webview.getScrollY();
		editor.putInt(""+curr_book_name.hashCode()+"_yPos", yPos);
		if (!DISABLE_LOG) Log.v(""+curr_book_name.hashCode()+"_yPos", "saveConfg - yPos = " + yPos);
		
		// Zoom is saved in percent as a string, the form that loadSettings parses.
		if (webview != null) Default_zoomlevel = (int)(webview.getScale()*100);
		editor.putString(""+curr_book_name.hashCode()+"_zoom_level", Default_zoomlevel+"");
		if (!DISABLE_LOG) Log.v("zoom_level", "in saveConfg zoom_level=" + Default_zoomlevel);
		
		editor.putBoolean("showPanel", showPanel);
		editor.putBoolean("zoomFlag", zoomFlag);
		 
		editor.putBoolean("noSelectedBookYet", noSelectedBookYet);

		editor.putInt("background_color", background_color);
		editor.putInt("readSpeed", readSpeed);
		
		editor.putInt(""+curr_book_name.hashCode()+"_BookNumOfParts", BookNumOfParts);
		
		if (!DISABLE_LOG) Log.v(TAG, "saveconf before store it CurrentOrientation = "+CurrentOrientation);
		editor.putInt(""+curr_book_name.hashCode()+"_CurrentOrientation", CurrentOrientation);
		
		// Commit the edits!
		editor.commit();
	}
	
	@Override
	protected void onStop() {
		saveConfg();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		saveConfg();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops auto-scroll, captures scroll and zoom, saves and closes the book, and
		// consumes the key; other keys get the default handling.
		boolean ans = false; 

		if (!DISABLE_LOG) Log.v(TAG, "reading_mode="+reading_mode);
		
		if (!DISABLE_LOG) Log.v(TAG, "autoMoveFlag="+autoMoveFlag);
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (autoMoveFlag) {
				myThread.interrupt();
				autoMoveFlag = false ;
			}

			ans = true;

			yPos = webview.getScrollY();
			Default_zoomlevel = (int)(webview.getScale()*100);
			if (!DISABLE_LOG) Log.v("Now in btnBack2 set Default_zoomlevel", ""+Default_zoomlevel);
			if (!DISABLE_LOG) Log.v("Now in btnBack2 set yPos", ""+ yPos);

			saveConfg();
			finish(); // Exit the book
			
		} else
			ans = super.onKeyDown(keyCode, event);

		return ans;
	}


	// Reverses the text unless it contains an Arabic hamza (plain or presentation form)
	private String strReverse(String str) {
		if (str.indexOf('\u0621') == -1) 
			if (str.indexOf('\uFE80') == -1)
				str = new StringBuffer(str).reverse().toString();
		return str;
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.layout.menu, menu);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Menu actions apply only in reading mode; the method returns true either way.
		if (reading_mode) {
		switch (item.getItemId()) {
		case R.id.mnuHide:
			LinearLayout ll = (LinearLayout) findViewById(R.id.btnPanel);
			if (showPanel) {
				ll.setVisibility(View.GONE);
				showPanel = false;
			} else{
				ll.setVisibility(View.VISIBLE);
				showPanel = true;
			}

			break;

		// This item toggles the built-in zoom controls, not the text size.
		case R.id.mnuInc:
			zoomFlag = !zoomFlag;

			if (zoomFlag)
				Toast.makeText(this, getString(R.string.msgZoomEnable) + getString(R.string.msgWait), Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, getString(R.string.msgZoomStop) + getString(R.string.msgWait), Toast.LENGTH_SHORT).show();

			webview.getSettings().setBuiltInZoomControls(zoomFlag);
			
			break;

			case R.id.mnuChangOr:
				if (!DISABLE_LOG) Log.v(TAG, "before chang it CurrentOrientation = "+CurrentOrientation);
				
				// The new value is saved right away under the book's key and the layout is
				// rebuilt. Values other than landscape and portrait are left unchanged.
				if (CurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) CurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
				else if (CurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) CurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; 

				SharedPreferences settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				if (!DISABLE_LOG) Log.v(TAG, "after chang it CurrentOrientation = "+CurrentOrientation);
				editor.putInt(""+curr_book_name.hashCode()+"_CurrentOrientation", CurrentOrientation);
				editor.commit();
				
				// Setting firstActivityLoad makes activateMainAndClicks request the new
				// orientation while it rebuilds the layout and reloads the page.
				firstActivityLoad = true ;
				activateMainAndClicks();

				break;
				
			case R.id.mnuMovDec: // slower

				// Speed changes apply only while auto-scroll runs; each step adds 50 ms while
				// readSpeed is under 600. The toast level is (800-readSpeed)/50-2 in integer math,
				// so 210 shows 9 and 160 shows 10.
				if (autoMoveFlag) {
					if ( readSpeed < 600) readSpeed = readSpeed + 50;
					 
					Toast.makeText(this, ((800-readSpeed)/50 -2) + " "+getString(R.string.msgMovChange) , Toast.LENGTH_SHORT).show();
				}
				break; 

			case R.id.mnuMovInc: // faster
				if (autoMoveFlag) {
					// Each step removes 50 ms while readSpeed is above 50, so starting from 210 it
					// goes to 160, 110, 60 and then 10.
					if ( readSpeed > 50) readSpeed = readSpeed - 50;
					 
					Toast.makeText(this, ((800-readSpeed)/50 -2) + " "+getString(R.string.msgMovChange) , Toast.LENGTH_SHORT).show();
					
				}
				break;

			

			case R.id.mnuMov:

				autoMoveFlag = !autoMoveFlag;
				if (autoMoveFlag)
					Toast.makeText(this, getString(R.string.msgMovStart), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, getString(R.string.msgMovStop), Toast.LENGTH_SHORT).show();
				
				if (autoMoveFlag) {
				 
					// WebView belongs to the UI thread, so it is measured here, before the
					// thread starts, and not in run().
					float scale = webview.getScale();
					if (!DISABLE_LOG) Log.v("RUN", "scale = " + scale);
					if (!DISABLE_LOG) Log.v("RUN", "webview.getContentHeight() = " + webview.getContentHeight());
					
					// The stop offset is the scaled content height minus the screen height, so
					// content of 5000 at scale 1.5 on an 800-pixel screen gives 6700.
					final int contentHeight = (int)(webview.getContentHeight() * scale - myHeight);
					
					if (!DISABLE_LOG) Log.v("RUN", "contentHeight scalled = " + contentHeight);

				// run the thread
					Runnable r = new Runnable() {
						// scrolling is done on the UI thread through the handler
						Handler mHandler = handler ;
						public void run() {
							try {
								
								// Each pass sleeps readSpeed ms, advances yPos by 2 and posts an
								// empty message so that handler scrolls on the UI thread. Reaching
								// contentHeight clears autoMoveFlag, and the loop ends after that
								// last post.
								while (autoMoveFlag) {
									
									
									Thread.sleep(readSpeed);
									
									if (yPos < contentHeight) yPos = yPos + 2; 
									else autoMoveFlag = false;   
									
									if (!DISABLE_LOG) Log.v("Inside run", "contentHeight with scale = " + contentHeight);
									Message msg = mHandler.obtainMessage();
									mHandler.sendMessage(msg);
									if (!DISABLE_LOG) Log.e("Inside thread", "Now in thread yPos=" + yPos);
								}
							} catch (Exception e) {
								Log.e(getClass().getName(), "Error"+e);
							}
						}
					};
					
					myThread = new Thread(r);
					myThread.start();
				
				
				} else {
					// Turning auto-scroll off also interrupts the sleeping thread, so it stops
					// without finishing its wait.
					myThread.interrupt();
				}
				
			break;
		}
		
		} else {
			Toast.makeText(this, getString(R.string.msgNotSupported), Toast.LENGTH_LONG).show();	
		}


	return true;
}

	@SuppressWarnings("unused")
	String arabicDeShaping(String str) {
		// Unshapes letters with a separate shaper created on first use; a failure returns the
		// literal "Exception", as in arabicShaping.
		if (shaper2 == null) shaper2 = new ArabicShaping( ArabicShaping.LETTERS_UNSHAPE);

		String ret =  "Exception" ;

		try {
			ret = shaper2.shape(str);
		} catch (Exception e) {
		}

		return ret ;
	}

	/**
	 * Created along with the activity, so it handles messages on the main thread; each message
	 * from the auto-scroll thread moves the WebView to the latest yPos.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			webview.scrollTo(0, yPos);

			webview.refreshDrawableState();
			Log.e("Inside handleMessage", "Now refreshDrawableState yPos=" + yPos);
		}
	};
	
	/**
	 * Rewrites every link the page follows so that the target keeps the reader's current font
	 * number, mode suffix and extension.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Rebuild the link with the current font and mode
			int idx = url.indexOf(SEPARATOR); // for decoding url
			if (!DISABLE_LOG) Log.v("in Client", "url = " + url);
			if (!DISABLE_LOG) Log.v("in Client", "idx = " + idx);

			// A link to a page ending in b301#ch2, followed while FontNum is 4 in day mode, gives
			// a prefix ending in b30 and loads b304#ch2. A link with no '#' keeps the previous
			// currentLabel.
			myURL = url.substring(0, idx + 1);
			if (!DISABLE_LOG) Log.v("in Client", "extracted myURL = " + myURL);

			idx = url.indexOf('#');
			if (idx != -1) currentLabel = url.substring(idx);

			progressBar = ProgressDialog.show(Main.this, getString(R.string.msgLoading), getString(R.string.msgDownloadBook));

			Default_zoomlevel = (int)(webview.getScale()*100);
			if (!DISABLE_LOG) Log.v("Now in should caclulate Default_zoomlevel", ""+Default_zoomlevel);

			if (myReadyURL == null)
				view.loadUrl(myURL + FontNum + myURL_nightMode + htmlExt + currentLabel);
			else 
				view.loadUrl(myReadyURL ) ;

			// The reset comes after loadUrl but still takes effect, because onNewPicture reads
			// yPos only once the new page is drawn.
			yPos = 0 ; // Scroll to the top
			needScroll = true;

			if (!DISABLE_LOG) Log.v("in Client", "yPos = "+ yPos);
			if (!DISABLE_LOG) Log.v("in Client", "myURL = "+myURL+ FontNum + myURL_nightMode + htmlExt + currentLabel);

			// Returning true tells the WebView the link was handled here, so it does not load the
			// original URL.
			return true;
		}

		 
		/**
		 * Steps back through the WebView's history when there is one; the key is reported as
		 * consumed in both cases.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
				webview.goBack();
				return true;
			}
			return true;
		}
	}
}

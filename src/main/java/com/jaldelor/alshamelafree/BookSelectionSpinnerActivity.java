/*
 * Lets the user pick a book from category folders under the sdcard alshamela directory and turns
 * the chosen book file into numbered HTML-like parts in a temporary folder. The flow is: onCreate
 * restores the "ans" preference and builds the category list; choosing a category fills the book
 * spinner; the display button calls newBookRequest. For a new book, newBookRequest runs loadFile
 * on a worker thread. loadFile may first unzip the book with extractZipFile and convert it with
 * CopyHTMLFile. It then splits the text into parts, and saveConfg records the book name and part
 * count before the activity returns RESULT_OK. The spinner positions and name arrays are shared
 * fields written by the listeners and read by the button handler.
 */
package com.jaldelor.alshamelafree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BookSelectionSpinnerActivity extends Activity 
{
	/**
	 * Copied from Main once at class load; every log call here is skipped while it is true.
	 */
	public static boolean DISABLE_LOG = Main.DISABLE_LOG;
	private static final String TAG = "Alshamela";

	private Typeface font;
	EditText editTextSearch;
		
	protected MyArrayAdapter mAdapter01;
	protected MyArrayAdapter02 mAdapter02;
	protected int mPos01, mPos02;
	protected String mSelection01, mSelection02;

         public static final String PROPERTY_DELIMITER = "=";          
         public static final String POSITION_KEY = "Position";
         public static final String POSITION_MARKER = POSITION_KEY + PROPERTY_DELIMITER;
         public static final int DEFAULT_POSITION = 1;
         public static final String SELECTION_KEY = "Selection";
         public static final String SELECTION_MARKER = SELECTION_KEY + PROPERTY_DELIMITER;
         /**
          * Root of the book library: each subdirectory is a category and each file inside it is a
          * book.
          */
         public final static String books_root = File.separator + "sdcard" + File.separator + "alshamela" + File.separator;

	int pageNum = 3;
	final private String myFont = "fonts/DTNASKH0.TTF";
        
  
    private long LoadedfileSize = 0; 
     String[] myarr = null;
     String[] myarrEn = null;
     String[] myarrAr = null;
     int[] mypageNum = null;
     private ArabicShaping shaper = null;

     private String mybookname = null;
     private String filename = null;
  
     
    private String[] categoryArr = null; 
	private String[] booksArr = null;
	private String[] booksFileNameArr = null;
	private boolean arabicNotSupportedChecked = false;
	
	private ProgressDialog progressBar;
	
	/**
	 * Target size of one output part; loadFile divides the file size by this to get the part
	 * count, then spreads the bytes evenly across the parts.
	 */
	final int PART_SIZE_LIMIT = 1100000; // bytes per output part
        /**
         * Compared with the file length divided by 1048 in newBookRequest, so a file of about 8.9
         * million bytes or more is refused.
         */
        final int FILE_SIZE_LIMIT = 8500; // 8500 KB = 8.3 MB 
        private ProgressDialog mFileLoadProgress = null;

        private boolean arabicNotSupported = false;

		private int file_load_percent = 0;
		private int html_file_load_percent = 0;
	
		/**
		 * Created with the activity on the main thread, so Runnables posted to it from the loading
		 * thread update the progress dialog on the UI thread.
		 */
		private Handler fileProgressHandler = new Handler();
		/**
		 * Set by loadFile to the number of the last part written and then stored by saveConfg;
		 * stays 1 for a single-part book.
		 */
		int BookNumOfParts = 1;
			
		/**
		 * Lazily created unshaper shared by the static helpers, so extractZipFile can use it
		 * without an instance.
		 */
		private static ArabicShaping shaper2 = null;

		/**
		 * Output folder for the generated parts; loadFile writes b_c.zip for part 1 and b<n>_c.zip
		 * for each later part.
		 */
		public final static String book_out_root = "/sdcard/.ash_temp/";
		/**
		 * Start address saved with a freshly loaded book as its first page.
		 */
		final String FIRST_URL = "file://" + book_out_root + "b0";
		
		private String folder;
		private String booksFileName;
		private String bookname;
		
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);       // Create the activity

        SharedPreferences settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);
        // 1- read boolean 
        if(DISABLE_LOG==false) Log.v(TAG, "11111 read ArabicNotSupported = " + arabicNotSupportedChecked);
        // Read before setContentView and activateSpinGUI, because activateSpinGUI sets the
        // checkbox from arabicNotSupportedChecked.
        arabicNotSupportedChecked = settings.getBoolean("ans", false);
        if(DISABLE_LOG==false) Log.v(TAG, "22222 read ArabicNotSupported = " + arabicNotSupportedChecked);
   
       setContentView(R.layout.selectbook);

		// Must be loaded before activateSpinGUI, which applies this typeface to the labels,
		// checkbox and button.
		font = Typeface.createFromAsset(getAssets(), myFont);
               
      	activateSpinGUI();
      
         // Runs after activateSpinGUI because that method is what fills categoryArr; when the
         // library folder is missing the array stays null and the category spinner is left
         // untouched.
         Spin01_init(categoryArr);
    }

    /*
     *  initialize the category spinner with the given items
     */
    public void Spin01_init(String[] my_array) 
    {
      // With a null array the spinner keeps whatever adapter and enabled state it already had.
      Spinner mySpinner01 = (Spinner)findViewById(R.id.SearchSpinner01);
      if (my_array != null)
      {
      mySpinner01.setEnabled(true);

      mAdapter01 = new MyArrayAdapter(this, android.R.layout.simple_spinner_item, my_array);
      mAdapter01.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1);
      mySpinner01.setAdapter(mAdapter01);
      
      // Selecting a category fires this listener, which reloads the book list and then calls
      // Spin02_init.
      AdapterView.OnItemSelectedListener spinnerListener = new myOnItemSelectedListener(this, mAdapter01);
      mySpinner01.setOnItemSelectedListener(spinnerListener);
      }
    }

    /*
     *  initialize the book spinner with the given items
     */
    public void Spin02_init(String[] my_array) 
    {
      Spinner mySpinner02 = (Spinner)findViewById(R.id.SearchSpinner02);
      
      if (my_array != null)
      {
      mySpinner02.setEnabled(true);

       // Replaced with a fresh adapter each time a category is chosen; the matching file names
       // live in booksFileNameArr at the same indexes.
       mAdapter02 = new MyArrayAdapter02(this, android.R.layout.simple_spinner_item, my_array);
      mAdapter02.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1);
      mySpinner02.setAdapter(mAdapter02);
      
      AdapterView.OnItemSelectedListener spinnerListener = new myOnItemSelectedListener02(this, mAdapter02);
      mySpinner02.setOnItemSelectedListener(spinnerListener);
      }
    }

	/**
	 * Styles the controls and wires the display button, then scans books_root once and fills
	 * categoryArr with the shaped directory names. Files that are not directories are ignored, so
	 * a folder holding only files gives an empty array, which the button handler treats as "no
	 * books". When books_root is not a directory, the button is disabled instead.
	 */
	private void activateSpinGUI() 
    {
    	TextView myLble = (TextView) findViewById(R.id.lblCategory);
      myLble.setTypeface(font);
    	myLble = (TextView) findViewById(R.id.lblBookName);
      myLble.setTypeface(font);
    	CheckBox myCheck01 = (CheckBox) findViewById(R.id.check1);
      myCheck01.setTypeface(font);
      myCheck01.setChecked(arabicNotSupportedChecked);
      if(DISABLE_LOG==false) Log.v(TAG, "ArabicNotSupported = " + arabicNotSupportedChecked);
    	Button myButton = (Button) findViewById(R.id.btnDisplay);
      myButton.setTypeface(font);
      myButton.setOnClickListener(new View.OnClickListener()
    	{
           public void onClick(View v) 
         {
           // Both arrays must be non-empty, because the indexes mPos01 and mPos02 are used on them
           // directly; otherwise the user is told there are no books and the activity closes.
           if (categoryArr != null && categoryArr.length > 0 && booksFileNameArr != null && booksFileNameArr.length > 0)
           {
             CheckBox myCheck01 = (CheckBox) findViewById(R.id.check1);
             arabicNotSupportedChecked = myCheck01.isChecked();
             // 2- and put it in shared prefrence
             SharedPreferences settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);
             SharedPreferences.Editor editor = settings.edit();
             editor.putBoolean("ans", arabicNotSupportedChecked);
             // commit writes synchronously, so the flag is stored before the long load starts and
             // onCreate reads it on the next launch.
             editor.commit();
             if(DISABLE_LOG==false) Log.v(TAG, "22222-2 read ans = " + arabicNotSupportedChecked);
             Button myButton = (Button) findViewById(R.id.btnDisplay);
             myButton.setText(R.string.msgwaitload);
  		     // The button stays disabled until the load finishes or newBookRequest rejects the
  		     // file as too big, which re-enables it.
  		     myButton.setEnabled(false);
             // The category name is still in its shaped display form; newBookRequest and loadFile
             // unshape it with arabicDeShaping when they build file paths.
             newBookRequest(categoryArr[mPos01], booksFileNameArr[mPos02], mSelection02, arabicNotSupportedChecked);
            }
            else
            {
              Toast.makeText(getApplicationContext(), getString(R.string.nobooks), Toast.LENGTH_LONG).show();
              finish();
            }
         }
      });
      progressBar = ProgressDialog.show(this, getString(R.string.searchInProgress), getString(R.string.searchInProgress));
      File currDir;
         currDir = new File(books_root);
         if (currDir.isDirectory())
         {
            File[] files = currDir.listFiles();
            if (files != null && files.length > 0)
            {
              // Two passes over the listing: the first counts directories so the array can be
              // sized exactly, the second fills it; e.g. 3 directories among 5 entries give an
              // array of length 3.
              int i, K =0;
              for (i = 0; i < files.length; i++)
              {
                if (files[i].isDirectory()) K++;
                }
              if(DISABLE_LOG==false) Log.v(TAG, "K now = " + K);
              categoryArr = new String[K];
              for (i = 0, K = 0; i < files.length; i++)
              {
                if (files[i].isDirectory())
                {
                  // Names are shaped for display; the same text must later go through
                  // arabicDeShaping to get back a usable path.
                  categoryArr[K++] = arabicShaping(files[i].getName(), false);
                }
               if(DISABLE_LOG==false) Log.v(TAG, "Inside loop K now = " + K + " i now = " + i);
              }
              if(DISABLE_LOG==false) Log.v(TAG, "After add files K now = " + K);
            }
            else
            {
              Toast.makeText(getApplicationContext(), getString(R.string.nobooks), Toast.LENGTH_LONG).show();
            }
         }
         else 
         {
            ((Button) findViewById(R.id.btnDisplay)).setEnabled(false);
            Toast.makeText(getApplicationContext(), getString(R.string.nobooks), Toast.LENGTH_LONG).show();
            booksArr = null; 
            // Passing null makes Spin02_init return without touching the book spinner.
            Spin02_init(booksArr);
         }
      // The scan runs synchronously on the UI thread, so the dialog is dismissed as soon as the
      // method reaches this point.
      if (progressBar != null && progressBar.isShowing()) progressBar.dismiss();
    }
   
/**
 * Converts text to Arabic presentation forms with ICU. With italic set, it also wraps a few
 * punctuation characters in </i> tags and rewrites some forms after shaping. Returns the input
 * unchanged when shaping is skipped and the literal "Exception" when ICU throws.
 */
private String  arabicShaping( String str ,boolean italic)
     {

	    String ret = str;
	    
	    // Shaping is skipped only when arabicNotSupported is false and italic is true.
	    if ( arabicNotSupported == true  || ( arabicNotSupported == false   && italic == false ) )
	    {
	    // shaping options flags
	    if(shaper == null ) shaper = new ArabicShaping( ArabicShaping.LETTERS_SHAPE_TASHKEEL_ISOLATED );

	    // A shaping failure does not propagate; the caller gets the word "Exception" in place of
	    // the text.
	    try {

	    // Done before shaping so the inserted tags pass through the shaper along with the text.
	    if ( italic )
	    str = str.replaceAll("\u061f", "</i>\u061f</i>");
	    ret = shaper.shape( str );
	    // Post-shaping replacements apply only in italic mode, which is the mode loadFile uses for
	    // book text and titles.
	    if ( italic ) // to fix italic in Arabic 
	    ret = ret.replaceAll("\u0640", ""   )
	         .replaceAll("\u0020\ufee9" , "\ufeeb"   )
	         .replaceAll("\u0621", "</i>\u0621</i>"   )
	         .replaceAll("\u060c", "</i>\u060c</i>"   )
	         .replaceAll("\u061b", "</i>\u061b</i>"   )

	         ;

	        } catch ( Exception e)
	        {
	    ret = "Exception";
	        }
	    }

	    return ret;
	    }
    
    /**
     * Reverses the display shaping so shaped folder and file names can be turned back into real
     * paths. A failure yields the literal "Exception", which then becomes part of the path.
     */
    static String  arabicDeShaping( String str )
    {

    // unshaping options flags
    if(shaper2 == null ) shaper2 = new ArabicShaping( ArabicShaping.LETTERS_UNSHAPE );
        
    String ret = "Exception";
    
    // Reverse Arabic deshaping
    try {
          // Unshaping is stateless per call, so one static instance is reused for all paths.
          ret = shaper2.shape( str );
        }  catch ( Exception e) { }
         return ret;
    }

      /**
       * Spinner adapter for the category list that draws every row in the bundled Arabic font,
       * centered, at size 28.
       */
      private class MyArrayAdapter extends ArrayAdapter  
      {
        public MyArrayAdapter(Context context, int textViewResourceId, Object[] objects) 
         {
           super(context, textViewResourceId, objects);
         }
        public TextView getView(int position, View convertView, ViewGroup parent) 
        {
          TextView v = (TextView) super.getView(position, convertView, parent);
          v.setTypeface(font);
          v.setGravity(Gravity.CENTER_HORIZONTAL);
          v.setTextSize(28);
          return v;
        }
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) 
        {
          // Drop-down rows are also built through getView, so they look the same as the closed
          // spinner row.
          TextView v = (TextView) super.getView(position, convertView, parent);
          v.setTypeface(font);
          v.setGravity(Gravity.CENTER_HORIZONTAL);
          v.setTextSize(28);
          return v;
        }
      }  
      // end spin01
      
      private class MyArrayAdapter02 extends ArrayAdapter  
      {
        /**
         * Same styling as MyArrayAdapter, used for the book list.
         */
        public MyArrayAdapter02(Context context, int textViewResourceId, Object[] objects) 
         {
           super(context, textViewResourceId, objects);
         }
        public TextView getView(int position, View convertView, ViewGroup parent) 
        {
          TextView v = (TextView) super.getView(position, convertView, parent);
          v.setTypeface(font);
          v.setGravity(Gravity.CENTER_HORIZONTAL);
          v.setTextSize(28);
          return v;
        }
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) 
        {
          TextView v = (TextView) super.getView(position, convertView, parent);
          v.setTypeface(font);
          v.setGravity(Gravity.CENTER_HORIZONTAL);
          v.setTextSize(28);
          return v;
        }
      }  
    // end Spin02

 private void newBookRequest(String argfolder, String argbooksFileName, String argbookname, boolean argArabicNotSupported) 
 {

      // Name of the book already converted in the temp folder; the empty-string default makes any
      // real book name count as new.
      String curr_book_name;
      
      SharedPreferences settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);
      curr_book_name = settings.getString("curr_book_name", "");
      
      folder =  argfolder;
      booksFileName =  argbooksFileName;
      bookname =  argbookname;
      arabicNotSupported =  argArabicNotSupported;
      
      if(DISABLE_LOG==false) Log.v(TAG, "33333 save ArabicNotSupported = " + arabicNotSupported);

      if(DISABLE_LOG==false) Log.v(TAG, "44444 save ArabicNotSupported = " + arabicNotSupported);
      if(DISABLE_LOG==false) Log.v(TAG, "curr_book_name = " + curr_book_name + " bookname = " + bookname);
      // Only a book different from the stored one is size-checked and converted; reselecting the
      // current book skips straight to returning RESULT_OK.
      if(curr_book_name!=null && curr_book_name.equals(bookname)==false)
      {
        // Path is books_root plus the unshaped "category/filename", since the category comes from
        // the shaped spinner text.
        File fs = new File(books_root + arabicDeShaping(folder + File.separator + booksFileName));
        // E.g. a 10,000,000-byte file gives 10,000,000 / 1048 = 9541, which is over 8500, so it is
        // refused; the toast shows 8500/1000 = 8.
        int fileSize = (int) (fs.length() / 1048L);
      	if(fileSize > FILE_SIZE_LIMIT)
      	{
           Toast.makeText(getApplicationContext(), getString(R.string.bigbook2) + " " + (FILE_SIZE_LIMIT/1000) + " " + getString(R.string.bigbook1), Toast.LENGTH_LONG).show();
         Button myButton = (Button) findViewById(R.id.btnDisplay);
         myButton.setText(R.string.lblBtnDisplay);
          myButton.setEnabled(true); 
      	}
      	else
      	{
        // Non-cancelable so the user cannot leave while the worker thread is still writing parts.
        mFileLoadProgress = new ProgressDialog(this);
        mFileLoadProgress.setCancelable(false);        
        mFileLoadProgress.setMessage(getString(R.string.msgBookFormat) + bookname);
        mFileLoadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
        mFileLoadProgress.setProgress(0);
        // Starting maximum only; loadFile and CopyHTMLFile reset it to the length in KiB once they
        // open the file.
        mFileLoadProgress.setMax(fileSize);
        mFileLoadProgress.show();
     	new Thread(new Runnable() 
        {
          public void run() 
          {
           // A Looper is prepared on this worker thread because loadFile may show a Toast from it.
           Looper.prepare(); //For Preparing Message Pool for the child Thread 
       		loadFile(folder, booksFileName, bookname);
          // loadFile finishes the activity when the book can't be read or its parts written; the
          // book is then neither saved nor returned. Else loadFile has set BookNumOfParts.
          if (!isFinishing())
          {
          // Records the new book, its part count and a start address of FIRST_URL at "#top" with
          // scroll position 0, so Main opens the new book from its beginning.
          saveConfg(bookname, BookNumOfParts, FIRST_URL, "#top", 0, false);
          // Posted to a Handler created on the main thread, so setResult and finish run on the UI
          // thread.
          LoadBookHandler.post(new Runnable() 
          {
            public void run() 
           {
             Intent myIntent = new Intent(getApplicationContext(), Main.class);
              setResult(RESULT_OK, myIntent);
              finish();
            }
          });
          }
          // Keeps the worker thread's message loop running after the load.
          Looper.loop(); //Loop in the message queue
         }
       }).start();

       } 
      }
      else
        if(curr_book_name!=null && curr_book_name.equals(bookname)==true)
        {
          // Same result as a fresh load but without converting anything, because the temp parts
          // already belong to this book.
          Intent myIntent = new Intent(getApplicationContext(), Main.class);
          setResult(RESULT_OK, myIntent);
          finish();
         }
}
  /**
   * Created on the main thread with the activity; the worker thread uses it to hand finishing work
   * back to the UI thread.
   */
  private Handler LoadBookHandler = new Handler();

  /**
   * Writes every entry of the zip to one file named after the archive, with ".zip" replaced by
   * newExt, in the unshaped folder. Returns only that bare file name, not the path. IOExceptions
   * are printed and the name is still returned. When DeleteIt is set, the archive is deleted after
   * an entry is written.
   */
  public static String extractZipFile(String folder, String zipFileName, String newExt, boolean DeleteIt)
  {
     // The folder and zip name come in shaped form, so both are unshaped before being used as
     // file-system names.
     String extractedFileName = arabicDeShaping(zipFileName.replaceAll(".zip", newExt));
     String extractedFileNamePath = arabicDeShaping(folder) + File.separator  + extractedFileName;
       if(DISABLE_LOG==false) Log.v(TAG, "extractedFileName = " + extractedFileName);
               if(DISABLE_LOG==false) Log.v(TAG, "extractedFileNamePath = " + extractedFileNamePath);
                     File fs = new File(arabicDeShaping(folder + File.separator + zipFileName));
                     if(DISABLE_LOG==false) Log.v(TAG, "filename path = " +  arabicDeShaping(folder + File.separator + zipFileName));
	try {		      	
       ZipFile zipFile = new ZipFile(fs);
       Enumeration<? extends ZipEntry> e = zipFile.entries();
       // Each entry opens a new FileOutputStream on the same path, so an archive with several
       // entries leaves only the last one's bytes.
       while (e.hasMoreElements()) 
		{
			ZipEntry entry = e.nextElement();
            System.out.println("Unzipping: " + entry.getName());
            
            entry.getName();
            
            BufferedInputStream is = new BufferedInputStream(zipFile
					.getInputStream(entry));
			
            int size;
            byte[] buffer = new byte[2048];

			// Opening without append truncates any earlier content at that path.
			FileOutputStream fos = new FileOutputStream(extractedFileNamePath);
			BufferedOutputStream bos = new BufferedOutputStream(fos,
			buffer.length);
			
			while ((size = is.read(buffer, 0, buffer.length)) != -1) 
            {
				 bos.write(buffer, 0, size);
            }

			bos.flush();
			bos.close();
                   fos.close();
                   is.close();
            if(DeleteIt == true)
            {
             if (!fs.delete())
             {
                if(DISABLE_LOG==false) Log.e(TAG, "extractZipFile() faile delete the file  ");
             }      
            }
                    
                          
		  }
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
		// loadFile treats this as the new book file name and continues with the .htm branch when
		// newExt is ".htm".
		return extractedFileName;
     }
  /**
   * Runs on the worker thread. It picks a format from the file extension, then reads the book line
   * by line and writes it as shaped text into several part files under book_out_root. Each full
   * part ends with a link to the next part. It reports progress through fileProgressHandler, and
   * on an I/O error it shows a toast and finishes the activity.
   */
  void loadFile(String folder, String filename, String bookname) 
 {
    FileInputStream instream = null;
    OutputStreamWriter out = null;
    boolean htmFile = false;
    boolean shamelaFile = false;
    boolean smartBook = false;

    // Plain and .شاملة books are read as Windows-1256; only the .أذكى format switches to UTF-8.
    String encoding = "cp1256";

    if(filename.endsWith(".zip"))
    {
      if(DISABLE_LOG==false) Log.v(TAG, "zipFile = " + filename);
      
      // The zip is deleted after extraction, so the extracted .htm file is what remains in the
      // category folder.
      String extractedFileName = extractZipFile(books_root + folder, filename, ".htm", true);

      filename = extractedFileName;
      if(DISABLE_LOG==false) Log.v(TAG, "zipFile = " + filename);
    }

    // An .htm book is first copied to a same-named .شاملة file with its header stripped, and the
    // rest of the method then reads that copy.
    if(filename.endsWith(".htm"))
    {
        int len = filename.length();
        // Replaces the 4-character ".htm" suffix, e.g. "x.htm" becomes "x.شاملة".
        String targetfilename = filename.substring(0, len-4) + ".شاملة";
        CopyHTMLFile(filename, targetfilename);
        htmFile = true;
        filename = targetfilename;          
        if(DISABLE_LOG==false) Log.v(TAG, "htmFile = " + htmFile);
    }
   else 
     if(filename.endsWith(".شاملة"))
      {
        // Marks the case where lines are written without an added <br>, since the text is taken to
        // carry its own markup.
        shamelaFile = true;
         if(DISABLE_LOG==false) Log.v(TAG, "shamelaFile = " + shamelaFile);
      }
   else 
   if(filename.endsWith(".أذكى"))
   {
       // For this format lines are written unshaped and with no added breaks.
       smartBook = true;
       encoding = "utf-8";
      if(DISABLE_LOG==false) Log.v(TAG, "smartBook = " + smartBook);
     }

    int max_size = 0;
    String line;
    long currentLoaded = 0;

    try {
     
         // The category and file name are joined before unshaping, as everywhere else paths are
         // built.
         File fs = new File(books_root + arabicDeShaping(folder + File.separator + filename));
         LoadedfileSize = fs.length();
        
        fileProgressHandler.post(new Runnable() 
        {
         public void run() 
        {
         // Progress maximum in KiB, while the updates below divide by 1048, so the bar can stop
         // slightly short of full.
         mFileLoadProgress.setMax((int)(LoadedfileSize/1024L));
        }
        });

        // Integer division happens before Math.round; e.g. 2,500,000 bytes / 1,100,000 gives 2,
        // plus 1 is 3 parts.
        int num_of_parts = Math.round(LoadedfileSize / PART_SIZE_LIMIT) + 1;
        // With the example above, max_size is 2,500,000 / 3 = 833,333 characters counted per part.
        max_size = (int)(LoadedfileSize / num_of_parts);
        instream = new FileInputStream(fs);

		// Part 1 always goes to b_c.zip; the name holds text written through a UTF-8 writer.
		FileOutputStream fstream = new FileOutputStream(new File(book_out_root + "b_c.zip"));
		out = new OutputStreamWriter(fstream, "utf-8");
    } 
    catch (java.io.IOException e) {
		Toast.makeText(getApplicationContext(), getString(R.string.problemSpace), Toast.LENGTH_LONG).show();
        e.printStackTrace();
        finish();
    }

    // Both are still null when the open failed and the activity was finished above, so no reading
    // happens then.
    if (instream != null && out != null) {
         try {
            // Prepare the file for reading
            int total_part_size = 0;
            int current_part = 1;
            InputStreamReader inputreader = new InputStreamReader(instream, encoding);
            BufferedReader buffreader = new BufferedReader(inputreader);

            // Every part opens with an <h3tit> heading holding the app name and the shaped book
            // name; only later parts add their part number.
            out.write("<h3tit>" + getString(R.string.lblAppName) + " - " + arabicShaping(bookname, true) + "<br>\n");

            line = buffreader.readLine();          
           if(DISABLE_LOG==false) Log.v(TAG, "line = " + line );
       while (true) 
            {
            
            // End of input closes the last part and records its number as the part count, then
            // closes the dialog on the UI thread.
            if (line == null) 
            {  instream.close();  
              out.write("</h3tit>");
             out.flush();
             out.close();
             BookNumOfParts = current_part;
             fileProgressHandler.post(new Runnable() 
              {
              public void run() 
             {
             mFileLoadProgress.setProgress(100);
             mFileLoadProgress.dismiss();
              }
              });
               return;
              }
            
            // Lines are trimmed and inner whitespace runs collapsed to one space, so indentation
            // does not count toward the part size.
            line = line.trim().replaceAll("\\s+", " ");

            if (line.length() > 0) 
            {  
               if(DISABLE_LOG==false) Log.v(TAG, "lin length  = "  + line.length());            

                // Sizes are counted in characters, not bytes, so max_size is only an approximate
                // byte budget.
                int inc = line.length();
                total_part_size += inc;

                // .أذكى lines count double, so those books split into parts and fill the progress
                // bar about twice as fast per character.
                if(smartBook)
                  total_part_size += inc;

                currentLoaded += inc;
                if(smartBook)
                  currentLoaded += inc;
                  file_load_percent = (int)(currentLoaded / 1048L);
               // For an .htm book the copy step filled the first half of the bar, so reading adds
               // only half its own count on top.
               if(htmFile)
                   file_load_percent = html_file_load_percent + file_load_percent/2;
                  fileProgressHandler.post(new Runnable() 
                  {
                  public void run() 
                  {
                  mFileLoadProgress.setProgress(file_load_percent);
                  }
                  });

                // The line that crosses the limit is not written to the old part; it becomes the
                // first line of the new one.
                if (total_part_size > max_size) 
                {
                  current_part++;
                  // The link target is "b" + part number + "01" in the temp folder.
                  out.write("<A HREF='file://" + book_out_root + "b" + current_part  + "01'><h3tit>");

					// A fixed caption in Arabic presentation forms, written inside the link to the
					// next part.
					out.write("\ufe87\ufebf\ufed0\ufec2 \ufeeb\ufee8\ufe8e \ufedf\ufe98\ufedc\ufee4\ufee0\ufe94 \ufed7\ufeae\ufe8d</i>\u0621</i>\ufe93 \ufe8d\ufedf\ufedc\ufe98\ufe8e\ufe8f");

                out.write("</h3tit></a>");
              
                  // Five breaks pad the end of the part before its heading tag is closed.
                  for (int i = 0; i<5; ++i)
                    out.write("<br>");
                  out.write("</h3tit>");
                  out.flush();
                  out.close();

                  total_part_size = 0;
                    // A later part n goes to "b" + n + "_c.zip"; e.g. the second part is b2_c.zip.
                    FileOutputStream fstream = new FileOutputStream(new File(book_out_root + "b" + current_part +  "_c.zip"));
                    out = new OutputStreamWriter(fstream, "utf-8");

                  // Later headings carry the part number, e.g. " - 2".
                  out.write("<h3tit>" + getString(R.string.lblAppName) + " - " + arabicShaping(bookname, true) + " - " + current_part + "<br>"); // for next part
                  // The crossing line is written with a <br> whatever the book format.
                  out.write(arabicShaping(line, true) + "<br>");
                } 
                  else 
                    if(smartBook)
                    {
                       // .أذكى lines are written as read, with no shaping and no break.
                       out.write(line);
                    }
              else 
                if(shamelaFile || htmFile)
                  out.write(arabicShaping(line, true));
              else 
                out.write(arabicShaping(line, true) + "<br>");

              } 
          else 
          if(!smartBook)
            {
                // A blank line becomes one break, except in .أذكى books, where it is dropped.
                out.write("<br>");
            }
           line = buffreader.readLine();
           if(DISABLE_LOG==false) Log.v(TAG, "line = " + line );
           } // end of while loop
        } 
        catch (java.io.IOException e)  {
				// Read or write failures mid-book end the activity, so newBookRequest does not
				// save the book or return a result.
				Toast.makeText(getApplicationContext(), getString(R.string.problemSpace), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish();
            }
       } // out loop
} // end of loadFile 

/**
 * Copies an .htm book in the current folder to a file named targetfilename through copyFileLoop,
 * then deletes the source .htm. Any exception is only logged, so loadFile goes on and tries to
 * read the target either way.
 */
private void CopyHTMLFile(String filename, String targetfilename) 
{
    try{
		File fs = new File(books_root + arabicDeShaping(folder + File.separator + filename));  
		
        InputStream in = new FileInputStream(fs);

		LoadedfileSize = fs.length();
        
        fileProgressHandler.post(new Runnable() 
        {
         public void run() 
        {
         mFileLoadProgress.setMax((int)(LoadedfileSize/1024L));
        }
        });

	    // Uses the folder field set by newBookRequest, not a parameter, to place the target next
	    // to the source.
	    File target = new File(books_root + arabicDeShaping(folder + File.separator + targetfilename));        
		OutputStream out = new FileOutputStream(target);
    
		copyFileLoop(in, out);
		// targetfilename  this time is ".شاملة"
		in.close();
		out.flush();
		out.close();
       
        // After a successful copy the .htm is gone, so the book exists only under its new suffix.
        if (!fs.delete())
        {
          if(DISABLE_LOG==false) Log.e(TAG, "CopyHTMLFile() faile delete the file  ");
        }      
       
    } catch(Exception e) 
      {
        Log.e(TAG, "CopyHTMLFile() " + e.getMessage());
      }
  }

  /**
   * Streams a Windows-1256 HTML file, dropping everything up to and including the body tag found
   * in the first block. It then copies the rest in 1 KiB blocks and turns the first space in each
   * block into a line break, so loadFile later gets shorter lines to split on. It updates
   * html_file_load_percent as it goes.
   */
  private void copyFileLoop(InputStream in, OutputStream out) throws IOException 
  {
    byte[] buffer = new byte[1550];
    int read;
    int total = 0;
    html_file_load_percent = 0;
    // The header is searched only in the first block of at most 1550 bytes, so the body tag must
    // appear within it.
    read = in.read(buffer);
    String temp = new String(buffer, "cp1256");
    String searchStr = "<body bgcolor='#FFFBFF'>"; 
    int searchStrLen = searchStr.length();
    // len is the index just past the tag, e.g. a tag starting at 300 with its 24 characters gives
    // 324 bytes to drop.
    int len = temp.indexOf(searchStr) + searchStrLen;
    temp = temp.substring(len);
    buffer = temp.getBytes("cp1256");
    // Windows-1256 maps one byte to one character, so read - len is the byte count left after the
    // header.
    out.write(buffer, 0, read-len);

    buffer = new byte[1024];
	  while ((read = in.read(buffer)) != -1) 
	  {
       temp = new String(buffer, "cp1256");
       // A single-byte swap, so the re-encoded block keeps the same length as the bytes read.
       temp = temp.replaceFirst(" ", "\n");
       buffer = temp.getBytes("cp1256");

      out.write(buffer, 0, read);
      total += read;
      // Divides by 1048 and then by 2 to fill half the bar; e.g. 2,096,000 bytes copied gives
      // 1000.
      html_file_load_percent = total / 1048 / 2;
      fileProgressHandler.post(new Runnable() 
      {
       public void run() 
      {
       mFileLoadProgress.setProgress(html_file_load_percent);
      }
      });
      // Display to user the progress
  }
 }
	/**
	 * Stores the current book name, label and selection flag, plus that book's part count, in the
	 * "MAIN" preferences that Main also reads. The URL and scroll position parameters are not
	 * written here.
	 */
	private void saveConfg(String curr_book_name, int newBookNumOfParts, String myURL, String currentLabel,
			int yPos, boolean noSelectedBookYet)
	{
      SharedPreferences settings = getApplication().getSharedPreferences("MAIN", MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("curr_book_name", curr_book_name);
      editor.putString("currentLabel", currentLabel);	
      if(DISABLE_LOG==false) Log.v("currentLabel", "saveConfg - currentLabel = " + currentLabel);
      editor.putBoolean("noSelectedBookYet", noSelectedBookYet);	

      // The part count key is the decimal hashCode of the book name followed by "_BookNumOfParts",
      // so each book keeps its own count.
      editor.putInt(String.valueOf(curr_book_name.hashCode()) + "_BookNumOfParts", newBookNumOfParts);
      if(DISABLE_LOG==false) Log.v(TAG, "in select BookNumOfParts = " + newBookNumOfParts);     					

     	editor.commit();

	}

   @Override
    public void onResume() 
    {
      super.onResume();      // Always call the superclass method first
      // readInstanceState always returns false, so setInitialState runs on every resume and mPos01
      // is back to DEFAULT_POSITION.
      if ( !readInstanceState(this) )
         setInitialState();

       Spinner restoreSpinner = null;
       restoreSpinner = (Spinner)findViewById(R.id.SearchSpinner01);
       // The categories are set to mPos01, which is DEFAULT_POSITION (1), i.e. the second item,
       // or the last one when there are fewer; the books to the one chosen last (mPos02).
       restoreSpinner.setSelection( Math.min(getSpinnerPosition(), restoreSpinner.getCount() - 1) );
       
       restoreSpinner = (Spinner)findViewById(R.id.SearchSpinner02);
       restoreSpinner.setSelection( mPos02 );
       
    }

    @Override
    public void onPause() 
    {
      super.onPause();  // Always call the superclass method first
    }

	public void setInitialState( )
	{
		// Initialize private UI styles / global data
		mPos01 = DEFAULT_POSITION;
	}

/*
 *  Resets the spinner state to its defaults; nothing is restored
 */

public boolean readInstanceState(Context c)
{
	// Does the same reset as setInitialState and reports that nothing was restored.
	mPos01 = DEFAULT_POSITION;
	mSelection01 = "";
	return false;
}
      
   public int getSpinnerPosition()
   {
     return mPos01;
   }
      
   public void setSpinnerPosition(int pos)
   {
     mPos01 = pos;
   }
      
  public String getSpinnerSelection()
  {
    return mSelection01;
   }
      
  public void setSpinnerSelection(String selection)
  {
     mSelection01 = selection;
  }

/**
 * Reacts to a category choice: records its position and text, then lists that folder's files as
 * books. Display names are the shaped file names without their known suffix, and booksFileNameArr
 * keeps the full names at the same indexes. The book spinner is then rebuilt with Spin02_init.
 */
public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener  
{
  Activity mLocalContext;
  MyArrayAdapter mLocalAdapter;

  public myOnItemSelectedListener(Activity c, MyArrayAdapter ad) 
  {
    mLocalContext = c;
    mLocalAdapter = ad;
  }
  public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) 
  {
    mPos01 = pos;
	mSelection01 = parent.getItemAtPosition(pos).toString();
    File currDir;
    File[] files; 
	String RetrieveBooksTxt = null;
    
    // The shaped spinner text is unshaped back into the folder name before it is looked up.
    currDir = new File(books_root + arabicDeShaping( mSelection01));
        if (currDir.isDirectory())
        {
          files = currDir.listFiles();
          // Sized by all entries, subfolders included, so every entry in the folder becomes a book
          // item.
          booksArr = new String[files.length];
          booksFileNameArr = new String[files.length];
          for (int i = 0; i < files.length; i++)
          {
        	  
        	 String name =  files[i].getName();
			 // Suffix lengths differ: these three are 4 characters, e.g. "x.txt" shows as "x".
			 if(name.endsWith(".txt") || name.endsWith(".htm") || name.endsWith(".zip"))
             {
            		RetrieveBooksTxt = name.substring(0, name.length() - 4);              	              	
             }
			 else
				 if(name.endsWith(".شاملة"))
	            {
				 	 // ".شاملة" is 6 characters including the dot.
				 	 RetrieveBooksTxt = name.substring(0, name.length() - 6);              	
	            }
			 else
					 if(name.endsWith(".أذكى"))
		            {
					 // ".أذكى" is 5 characters including the dot.
					 RetrieveBooksTxt = name.substring(0, name.length() - 5);              	
		            }
			 else
				 RetrieveBooksTxt = name;              	
      		booksArr[i] = arabicShaping(RetrieveBooksTxt, false);
            booksFileNameArr[i] = name;
        }
        // Replacing the adapter makes the book spinner select item 0 again, which updates mPos02
        // through myOnItemSelectedListener02.
        Spin02_init(booksArr);
     }
   }
   public void onNothingSelected(AdapterView<?> parent){}
 }

/**
 * Reacts to a book choice by recording its position and display name, which the display button
 * passes to newBookRequest.
 */
public class myOnItemSelectedListener02 implements AdapterView.OnItemSelectedListener  
{
  Activity mLocalContext;
  MyArrayAdapter02 mLocalAdapter;
  public myOnItemSelectedListener02(Activity c, MyArrayAdapter02 ad) 
  {
    mLocalContext = c;
    mLocalAdapter = ad;
  }
  public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) 
  {
    mPos02 = pos;
	mSelection02 = parent.getItemAtPosition(pos).toString();
    // Overwrites the bookname field that newBookRequest also sets, with the same shaped display
    // name.
    bookname  = mSelection02;
    // The same index reads the full file name, because booksArr and booksFileNameArr are filled in
    // parallel.
    filename  = booksFileNameArr[pos];
  }
   public void onNothingSelected(AdapterView<?> parent){}
 }

}

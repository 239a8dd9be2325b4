/*
 * Shared base for the app's Robolectric tests. Every test starts from empty library and work
 * folders under /sdcard, then drives activities through their real buttons and spinners.
 * Robolectric does not launch the activities an activity starts, so the helpers take the intent it
 * asked for and build the next activity from it. After each click the main looper is idled so that
 * posted work runs, and waitUntil polls for work done on other threads. Spinner entries are
 * compared after arabicDeShaping, because the screens list names in shaped form.
 */
package com.jaldelor.alshamelafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, on cleared /sdcard folders, and walks it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File LIBRARY = new File("/sdcard/alshamela"), WORK = new File("/sdcard/.ash_temp");
	static final Charset CP1256 = Charset.forName("windows-1256");

	@Before
	public void clearFolders() {
		delete(LIBRARY);
		delete(WORK);
	}

	/**
	 * Works depth first. listFiles returns null for a plain or missing file, which ends the
	 * recursion, and a failed delete is ignored, so clearing a folder that does not exist does
	 * nothing.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the UI thread run until the condition holds, for work that other threads post. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 1000 times, 20 ms apart, which gives a condition roughly 20 seconds before
		// the assertion fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Launches Splash and lets its first-run copy finish. */
	static Splash launchSplash() throws InterruptedException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		// myThread is null when there is nothing to copy, as on every launch after the first.
		if (splash.myThread != null) splash.myThread.join();
		idle();
		return splash;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The class of the activity that the given one asked for last. */
	static String started(Activity from) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started intent
		// is seen by one call only; next behaves the same way.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** Starts the activity that the given one asked for last, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Picks the spinner entry that is the given name once unshaped. */
	static void select(Activity activity, int spinnerId, String name) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++)
			if (BookSelectionSpinnerActivity.arabicDeShaping(spinner.getItemAtPosition(i).toString()).equals(name)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		throw new AssertionError(name + " is not listed");
	}

	/** The entries of a spinner, unshaped. */
	static Set<String> listed(Activity activity, int spinnerId) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < spinner.getCount(); i++)
			names.add(BookSelectionSpinnerActivity.arabicDeShaping(spinner.getItemAtPosition(i).toString()));
		return names;
	}

	/** A part file that the selection screen wrote. */
	static String read(String partFile) throws IOException {
		return new String(Files.readAllBytes(new File(WORK, partFile).toPath()), StandardCharsets.UTF_8);
	}

	/** Writes a cp1256 book of about 1.2 MB, enough for two parts, into "ابن القيم"; returns its lines. */
	static String[] writeLongBook() throws IOException {
		StringBuilder book = new StringBuilder();
		// Each line is about 70 characters and cp1256 writes one byte per character, so the loop
		// stops near 1.2 MB, roughly 17,000 lines. The category folder must already exist, so call
		// this after launchSplash has done the first-run copy.
		for (int i = 0; book.length() < 1200000; i++)
			book.append("سطر رقم ").append(i).append(" من كتاب طويل كتب لاختبار تقسيم الكتب الكبيرة إلى أجزاء\r\n");
		Files.write(new File(LIBRARY, "ابن القيم/كتاب طويل.txt").toPath(),
				book.toString().getBytes(CP1256));
		// split drops the empty string after the final line break, so the last element is the last
		// line written.
		return book.toString().split("\r\n");
	}

	/** From a launched Splash: Select a book, choose it, Display, and hand the result to Splash. */
	static BookSelectionSpinnerActivity chooseBook(Splash splash, String category, String book)
			throws InterruptedException {
		click(splash, R.id.btnSelectABook);
		final BookSelectionSpinnerActivity selection = next(splash, BookSelectionSpinnerActivity.class);
		select(selection, R.id.SearchSpinner01, category);
		select(selection, R.id.SearchSpinner02, book);
		click(selection, R.id.btnDisplay);
		// Display works off the UI thread, and the screen finishes both after a successful
		// conversion and after a failed one.
		waitUntil(() -> selection.isFinishing());
		// Results are not delivered between activities here, so the result code and data are
		// handed to Splash as the answer to its request for the selection screen.
		shadowOf(splash).receiveResult(new Intent(splash, BookSelectionSpinnerActivity.class),
				shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
		idle();
		return selection;
	}
}

/*
 * Tests the start screen: the first-run copy of the bundled books, fonts and catalogue into
 * /sdcard, the What's New dialog, the help view and where each button leads. Only @Before clears
 * the folders, so within a test each launch sees what earlier launches left. Navigation is checked
 * from the intent Splash started, without running the next activity.
 */
package com.jaldelor.alshamelafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SplashTest extends AppTest {

	@Test
	public void firstRunInstallsTheBundledContentOnce() throws Exception {
		// the copy is done on its own thread, not on the UI thread, which has not run since onCreate
		Robolectric.buildActivity(Splash.class).create().get().myThread.join();
		File smart = new File(LIBRARY, "هدية من إصدارات كتب أذكى"), others = new File(LIBRARY, "ابن القيم");
		assertTrue(new File(smart, "البخلاء للجاحظ.أذكى").isFile());
		assertTrue(new File(smart, "بنات الملكة.أذكى").isFile());
		assertTrue(new File(others, "إغاثة اللهفان في حكم طلاق الغضبان.txt").isFile());
		File book = new File(others, "الأمثال في القرآن الكريم.txt");
		assertTrue(book.isFile());
		// Each bundled font must arrive non-empty in WORK/fonts.
		for (String font : new String[] { "AlMohanad.ttf", "ToyorAljanah-Regular.otf", "DTNASKH0.TTF",
				"Naskh2.ttf", "WinSoftThuluthPro-Bold.otf", "Hayah.otf" })
			assertTrue(font, new File(WORK, "fonts/" + font).length() > 0);
		assertTrue(new File(WORK, "ver_1_0.txt").isFile());
		assertTrue(new File(WORK, "shamela.png").isFile());

		book.delete();
		// With the copy already done, no thread is started and the deleted book is not brought
		// back. The copy happens once, not whenever a file is missing.
		assertNull(launchSplash().myThread);
		assertFalse(book.exists());
	}

	@Test
	public void whatIsNewShowsUntilTheSecondButtonIsPressed() throws Exception {
		launchSplash();
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		// Button01 only closes the dialog for now; the next launch shows a new one.
		first.findViewById(R.id.Button01).performClick();
		assertFalse(first.isShowing());

		launchSplash();
		Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(first, second);
		// Button02 ends it for good: the third launch leaves dialog null and creates no dialog, so
		// the latest dialog is still the second.
		second.findViewById(R.id.Button02).performClick();
		assertFalse(second.isShowing());

		assertNull(launchSplash().dialog);
		assertSame(second, ShadowDialog.getLatestDialog());
	}

	@Test
	public void helpReturnsByItsButtonAndByTheBackKey() throws Exception {
		Splash splash = launchSplash();
		click(splash, R.id.btnHelp);
		assertNotNull(splash.findViewById(R.id.helpview));
		click(splash, R.id.btnBack);
		// The back button swaps the help view out for the start screen's own views in the same
		// activity.
		assertNull(splash.findViewById(R.id.helpview));
		assertNotNull(splash.findViewById(R.id.btnStartReading));

		click(splash, R.id.btnHelp);
		// The Back key does the same and is consumed, so the activity does not finish.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNotNull(splash.findViewById(R.id.btnStartReading));
		assertFalse(splash.isFinishing());
	}

	@Test
	public void startReadingChoosesABookFirstThenOpensTheReaderOnIt() throws Exception {
		Splash splash = launchSplash();
		click(splash, R.id.btnStartReading);
		// With no book chosen yet, Start reading leads to the selection screen first.
		assertEquals(BookSelectionSpinnerActivity.class.getName(), started(splash));

		chooseBook(splash, "ابن القيم", "الأمثال في القرآن الكريم");
		// A new launch shows the stored current book's name at the end of the label. The label is
		// shaped, so it is unshaped before comparing.
		splash = launchSplash();
		String label = ((Button) splash.findViewById(R.id.btnStartReading)).getText().toString();
		assertTrue(label, BookSelectionSpinnerActivity.arabicDeShaping(label).endsWith(" الأمثال في القرآن الكريم"));
		click(splash, R.id.btnStartReading);
		assertEquals(Main.class.getName(), started(splash));
	}

	@Test
	public void selectABookOpensTheReaderOnTheChosenBook() throws Exception {
		Splash splash = launchSplash();
		chooseBook(splash, "ابن القيم", "الأمثال في القرآن الكريم");
		// Once the selection result arrives, Splash goes straight to the reader.
		assertEquals(Main.class.getName(), started(splash));
	}

	@Test
	public void downloadABookOpensTheDownloadScreen() throws Exception {
		Splash splash = launchSplash();
		click(splash, R.id.btnDownloadABook);
		assertEquals(BookDownloadActivity.class.getName(), started(splash));
	}

	@Test
	public void buyOpensThePublishersStorePage() throws Exception {
		Splash splash = launchSplash();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.btnBuy).getVisibility());
		click(splash, R.id.btnBuy);
		Intent store = shadowOf(splash).getNextStartedActivity();
		// The store page is opened as a VIEW intent on a market search URI.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pub:\"Smarter Soft\"", store.getDataString());
	}
}

/*
 * Tests the selection screen on the books the first run installs. It checks which categories and
 * books are listed, how Display turns the chosen book into part files under /sdcard/.ash_temp, and
 * what it stores in the MAIN preferences. The preferences keep the current book's name in shaped
 * form, and keep the part count under that name's hashCode followed by _BookNumOfParts. Tests
 * therefore read the name first and build the key from it. Failure cases check the toast, the
 * result code and that no part file appears.
 */
package com.jaldelor.alshamelafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BookSelectionTest extends AppTest {
	/**
	 * The same name returns the same store from any activity, so Splash's context reads what the
	 * selection screen wrote.
	 */
	static SharedPreferences prefs(Activity activity) {
		return activity.getApplication().getSharedPreferences("MAIN", 0);
	}

	@Test
	public void listsTheCategoriesThenTheChosenOnesBooks() throws Exception {
		Splash splash = launchSplash();
		click(splash, R.id.btnSelectABook);
		BookSelectionSpinnerActivity selection = next(splash, BookSelectionSpinnerActivity.class);
		assertEquals(new HashSet<String>(Arrays.asList("ابن القيم", "هدية من إصدارات كتب أذكى")),
				listed(selection, R.id.SearchSpinner01));
		select(selection, R.id.SearchSpinner01, "هدية من إصدارات كتب أذكى");
		assertEquals(new HashSet<String>(Arrays.asList("البخلاء للجاحظ", "بنات الملكة")),
				listed(selection, R.id.SearchSpinner02));

		// a library of one category with one book
		delete(new File(LIBRARY, "ابن القيم"));
		new File(LIBRARY, "هدية من إصدارات كتب أذكى/بنات الملكة.أذكى").delete();
		click(splash, R.id.btnSelectABook);
		selection = next(splash, BookSelectionSpinnerActivity.class);
		assertEquals(new HashSet<String>(Arrays.asList("هدية من إصدارات كتب أذكى")), listed(selection, R.id.SearchSpinner01));
		assertEquals(new HashSet<String>(Arrays.asList("البخلاء للجاحظ")), listed(selection, R.id.SearchSpinner02));
	}

	@Test
	public void displayConvertsATextBookAndStoresItAsTheCurrentOne() throws Exception {
		Splash splash = launchSplash();
		BookSelectionSpinnerActivity selection = chooseBook(splash, "ابن القيم", "الأمثال في القرآن الكريم");
		assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
		String part = read("b_c.zip");
		assertTrue(part.startsWith("<h3tit>"));
		assertTrue(part, part.contains("المثل يقرّب المعنى البعيد، ويجعل الفكرة صورة يراها القارئ.<br>"));
		String current = prefs(splash).getString("curr_book_name", "");
		assertEquals("الأمثال في القرآن الكريم", BookSelectionSpinnerActivity.arabicDeShaping(current));
		// The default of 0 makes the check fail if the count was never stored; this short book has
		// one part.
		assertEquals(1, prefs(splash).getInt(current.hashCode() + "_BookNumOfParts", 0));
		assertFalse(prefs(splash).getBoolean("noSelectedBookYet", true));

		// the same book again returns at once, leaving the part file as it is
		new File(WORK, "b_c.zip").delete();
		selection = chooseBook(splash, "ابن القيم", "الأمثال في القرآن الكريم");
		assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
		assertFalse(new File(WORK, "b_c.zip").exists());

		// a book whose parts can't be written is neither stored nor returned, and is converted when chosen again
		delete(WORK);
		selection = chooseBook(splash, "ابن القيم", "إغاثة اللهفان في حكم طلاق الغضبان");
		assertEquals(selection.getString(R.string.problemSpace), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(selection).getResultCode());
		assertEquals(current, prefs(splash).getString("curr_book_name", ""));
		WORK.mkdirs();
		// Had the failed choice been stored as current, this second choice would return at once
		// without writing b_c.zip.
		chooseBook(splash, "ابن القيم", "إغاثة اللهفان في حكم طلاق الغضبان");
		assertTrue(new File(WORK, "b_c.zip").isFile());
	}

	@Test
	public void smartBooksAreReadAsUtf8AndKeepTheirMarkup() throws Exception {
		chooseBook(launchSplash(), "هدية من إصدارات كتب أذكى", "بنات الملكة");
		// The paragraph tags come through unchanged, unlike plain-text books, whose lines end in
		// <br>.
		assertTrue(read("b_c.zip").contains("<p>كان للملكة ثلاث بنات، أحبّت الكبرى الكتب، والوسطى الحدائق، والصغرى النجوم.</p>"));
	}

	@Test
	public void aBookOverOnePartSizeLinksToItsSecondPart() throws Exception {
		Splash splash = launchSplash();
		// Written after launchSplash, once the category folder exists.
		String[] lines = writeLongBook();
		chooseBook(splash, "ابن القيم", "كتاب طويل");
		String first = read("b_c.zip"), second = read("b2_c.zip");
		assertTrue(first.contains("سطر رقم 0 من"));
		// The first part ends with a link to b201, the page of the second part in font 1, followed
		// by padding breaks.
		assertTrue(first.endsWith("<A HREF='file:///sdcard/.ash_temp/b201'><h3tit>"
				+ "\ufe87\ufebf\ufed0\ufec2 \ufeeb\ufee8\ufe8e \ufedf\ufe98\ufedc\ufee4\ufee0\ufe94 \ufed7\ufeae\ufe8d</i>\u0621</i>\ufe93 \ufe8d\ufedf\ufedc\ufe98\ufe8e\ufe8f"
				+ "</h3tit></a><br><br><br><br><br></h3tit>"));
		assertFalse(second.contains("سطر رقم 0 من"));
		// The second part starts past the first line and ends with the book's last line.
		assertTrue(second.endsWith(lines[lines.length - 1] + "<br></h3tit>"));
		String current = prefs(splash).getString("curr_book_name", "");
		// About 1.2 MB of text gives exactly two parts.
		assertEquals(2, prefs(splash).getInt(current.hashCode() + "_BookNumOfParts", 0));
	}

	@Test
	public void aZipHoldingAnHtmIsUnpackedAndConverted() throws Exception {
		Splash splash = launchSplash();
		File zip = new File(LIBRARY, "ابن القيم/رسالة.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("risala.htm"));
			// The page is encoded in cp1256, and its head, title included, must not reach the
			// part.
			out.write(("<html><head><title>x</title></head><body bgcolor='#FFFBFF'>"
					+ "<p>نص الرسالة في صفحة ويب</p></body></html>").getBytes(CP1256));
		}
		chooseBook(splash, "ابن القيم", "رسالة");
		String part = read("b_c.zip");
		assertTrue(part, part.contains("<p>نص الرسالة في صفحة ويب</p>"));
		assertFalse(part.contains("<title>"));
		// After conversion the zip is removed and the book is kept beside it as a .شاملة file.
		assertFalse(zip.exists());
		assertTrue(new File(LIBRARY, "ابن القيم/رسالة.شاملة").isFile());
	}

	@Test
	public void aBookOverTheSizeLimitOnlyGetsTheTooBigMessage() throws Exception {
		Splash splash = launchSplash();
		try (RandomAccessFile big = new RandomAccessFile(new File(LIBRARY, "ابن القيم/كتاب ضخم.txt"), "rw")) {
			big.setLength(9000000);
		}
		click(splash, R.id.btnSelectABook);
		BookSelectionSpinnerActivity selection = next(splash, BookSelectionSpinnerActivity.class);
		select(selection, R.id.SearchSpinner01, "ابن القيم");
		select(selection, R.id.SearchSpinner02, "كتاب ضخم");
		// The size check comes before any conversion, so the screen stays usable and no part file
		// is written.
		click(selection, R.id.btnDisplay);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(selection.getString(R.string.bigbook2)));
		assertTrue(selection.findViewById(R.id.btnDisplay).isEnabled());
		assertFalse(selection.isFinishing());
		assertFalse(new File(WORK, "b_c.zip").exists());
	}

	@Test
	public void withoutALibraryFolderThereIsNothingToDisplay() throws Exception {
		Splash splash = launchSplash();
		// Deleting the library after the first run leaves nothing to list.
		delete(LIBRARY);
		click(splash, R.id.btnSelectABook);
		BookSelectionSpinnerActivity selection = next(splash, BookSelectionSpinnerActivity.class);
		assertEquals(selection.getString(R.string.nobooks), ShadowToast.getTextOfLatestToast());
		assertFalse(selection.findViewById(R.id.btnDisplay).isEnabled());
	}

	@Test
	public void theArabicNotSupportedBoxIsRemembered() throws Exception {
		Splash splash = launchSplash();
		click(splash, R.id.btnSelectABook);
		final BookSelectionSpinnerActivity selection = next(splash, BookSelectionSpinnerActivity.class);
		((CheckBox) selection.findViewById(R.id.check1)).setChecked(true);
		// Display is pressed on the default selections; only the box's remembered state is
		// checked.
		click(selection, R.id.btnDisplay);
		waitUntil(() -> selection.isFinishing());
		click(splash, R.id.btnSelectABook);
		assertTrue(((CheckBox) next(splash, BookSelectionSpinnerActivity.class).findViewById(R.id.check1)).isChecked());
	}
}

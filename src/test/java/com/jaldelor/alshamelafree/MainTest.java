/*
 * Tests the reader, Main, opened the way Splash opens it after a book is chosen. Each test drives
 * its buttons, dialogs, menu items and touches, then checks the URL the WebView loaded last. Page
 * names in WORK are built as b, then the part number past the first part, then 0 and the font
 * number, then _n at night, with #top when the page opens at its top. So part 2 in font 3 at night
 * is b203_n, and part 1 in font 1 is b01. Closing the reader saves its state, and a Main built
 * without Splash's intent restores it.
 */
package com.jaldelor.alshamelafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The reader, reached as a user reaches it: a book chosen on the selection screen, then Splash opening Main. */
public class MainTest extends AppTest {
	static final String PAGES = "file:///sdcard/.ash_temp/";

	static ActivityController<Main> openReader(String book) throws Exception {
		Splash splash = launchSplash();
		// The long book must be written after the first-run copy has made its category folder.
		if (book.equals("كتاب طويل")) writeLongBook();
		chooseBook(splash, "ابن القيم", book);
		// Builds Main from the intent Splash started once the chosen book came back.
		return Robolectric.buildActivity(Main.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	static Main openShortBook() throws Exception {
		return openReader("الأمثال في القرآن الكريم").get();
	}

	static String page(Main main) {
		return shadowOf(main.webview).getLastLoadedUrl();
	}

	static void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	static void pickColour(Main main, int index) {
		click(main, R.id.btnBColor);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		// The dialog's content frame holds the swatch row as its first child, and the swatches
		// follow the order of COLORS, so index picks ColorPickerDialog.COLORS[index].
		ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		swatches.getChildAt(index).performClick();
		idle();
		assertFalse(picker.isShowing());
	}

	static String text(Main main, int id) {
		return ((Button) main.findViewById(id)).getText().toString();
	}

	@Test
	public void opensTheBookWhereItWasLeft() throws Exception {
		ActivityController<Main> reader = openReader("كتاب طويل");
		Main main = reader.get();
		assertEquals(PAGES + "b01", page(main));
		// Opening writes the page file and page.js into WORK beside the parts.
		assertTrue(new File(WORK, "b01").isFile() && new File(WORK, "page.js").isFile());

		click(main, R.id.btnFont);
		clickInDialog(R.id.btnFont3);
		click(main, R.id.btnLayly);
		click(main, R.id.btnTOC);
		clickInDialog(R.id.btnPart2);
		shadowOf(main).clickMenuItem(R.id.mnuChangOr);
		shadowOf(main).clickMenuItem(R.id.mnuHide);
		pickColour(main, 2);
		main.webview.scrollTo(0, 300);
		// Closing the activity is what saves the font, mode, part, colour, scroll position and
		// panel state.
		reader.pause().stop().destroy();

		// Built without Splash's intent, so everything shown comes from the saved state.
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(PAGES + "b203_n", page(main));
		assertEquals(300, main.yPos);
		assertEquals(ColorPickerDialog.COLORS[2], shadowOf(main.webview).getBackgroundColor());
		assertEquals(main.getString(R.string.lblSabahy), text(main, R.id.btnLayly));
		assertEquals(View.GONE, main.findViewById(R.id.btnPanel).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

		// the Back key saves too
		main.webview.scrollTo(0, 120);
		// Returning true means Main handles Back itself. It still finishes, and the next reader
		// restores the newer position.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(main.isFinishing());
		assertEquals(120, Robolectric.buildActivity(Main.class).setup().get().yPos);
	}

	@Test
	public void contentsOfOnePartGoesToTheTop() throws Exception {
		Main main = openShortBook();
		main.webview.scrollTo(0, 500);
		click(main, R.id.btnTOC);
		// With one part the contents button only goes back to the top, so #top is added and yPos
		// is reset.
		assertEquals(PAGES + "b01#top", page(main));
		assertEquals(0, main.yPos);
	}

	@Test
	public void contentsOfSeveralPartsLoadsTheChosenPart() throws Exception {
		Main main = openReader("كتاب طويل").get();
		click(main, R.id.btnTOC);
		Dialog parts = ShadowDialog.getLatestDialog();
		assertFalse(parts.findViewById(R.id.btnPart1).isEnabled());
		// Part buttons show only up to the book's part count, and the button of the current part
		// is disabled.
		assertEquals(View.VISIBLE, parts.findViewById(R.id.btnPart2).getVisibility());
		assertEquals(View.GONE, parts.findViewById(R.id.btnPart3).getVisibility());
		clickInDialog(R.id.btnPart2);
		assertEquals(PAGES + "b201", page(main));

		click(main, R.id.btnTOC);
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btnPart2).isEnabled());
		clickInDialog(R.id.btnPart1);
		// Part 1 opens at its top with #top, while part 2 loads plain b201.
		assertEquals(PAGES + "b01#top", page(main));
	}

	@Test
	public void nightSwitchReloadsInTheOtherModeAndRelabels() throws Exception {
		Main main = openShortBook();
		click(main, R.id.btnLayly);
		// Night mode adds _n to the page name, and the button then offers the day label.
		assertEquals(PAGES + "b01_n", page(main));
		assertEquals(main.getString(R.string.lblSabahy), text(main, R.id.btnLayly));
		click(main, R.id.btnLayly);
		assertEquals(PAGES + "b01", page(main));
		assertEquals(main.getString(R.string.lblLayly), text(main, R.id.btnLayly));
	}

	@Test
	public void aFontChoiceReloadsThePageInThatFont() throws Exception {
		Main main = openShortBook();
		click(main, R.id.btnFont);
		Dialog fonts = ShadowDialog.getLatestDialog();
		// The font in use, 1 here, cannot be chosen again.
		assertFalse(fonts.findViewById(R.id.btnFont1).isEnabled());
		clickInDialog(R.id.btnFont6);
		assertEquals(PAGES + "b06#top", page(main));
		assertFalse(fonts.isShowing());
	}

	@Test
	public void aColourChoiceSetsThePageBackground() throws Exception {
		Main main = openShortBook();
		pickColour(main, 1);
		assertEquals(ColorPickerDialog.COLORS[1], main.background_color);
		assertEquals(ColorPickerDialog.COLORS[1], shadowOf(main.webview).getBackgroundColor());
		assertEquals(main.getString(R.string.msgColorChange), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFindsThenGoesToTheNextMatchUntilTheTextChanges() throws Exception {
		Main main = openShortBook();
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.TableRow01);
		assertEquals(View.GONE, bar.getVisibility());
		click(main, R.id.btnSearch);
		assertEquals(View.VISIBLE, bar.getVisibility());
		EditText search = (EditText) main.findViewById(R.id.txtSearch);
		// the names of the calls that reach the WebView's engine
		final List<String> calls = new ArrayList<String>();
		// mProvider is the WebView's engine. Wrapping it in a proxy records the name of every
		// method called on it and forwards each call unchanged.
		final Object engine = ReflectionHelpers.getField(main.webview, "mProvider");
		ReflectionHelpers.setField(main.webview, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WebViewProvider.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return method.invoke(engine, args);
				}));
		search.setText("المثل");
		click(main, R.id.btnSearchTxt);
		assertEquals(main.getString(R.string.btnNext), text(main, R.id.btnSearchTxt));
		click(main, R.id.btnSearchTxt);
		assertEquals(main.getString(R.string.btnNext), text(main, R.id.btnSearchTxt));
		// Across the two presses the engine got findAll once and findNext twice, so the search is
		// not run again while the text stays the same.
		assertEquals(1, Collections.frequency(calls, "findAll"));
		assertEquals(2, Collections.frequency(calls, "findNext"));
		search.setText("الفكرة");
		// Editing the text resets the button to Search.
		assertEquals(main.getString(R.string.btnSearch), text(main, R.id.btnSearchTxt));
		click(main, R.id.btnSearch);
		assertEquals(View.GONE, bar.getVisibility());
	}

	static void tap(Main main, float y) {
		// Only an ACTION_UP at x 10 is passed straight to onTouch; recycle returns the event to
		// the pool.
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0);
		main.onTouch(main.webview, up);
		up.recycle();
	}

	@Test
	public void tapsInTheTopOrBottomSixthPageUpOrDown() throws Exception {
		Main main = openShortBook();
		// Robolectric's WebView does not measure itself: give it the room its layout gives it
		idle();
		View room = (View) main.webview.getParent();
		main.webview.setRight(room.getWidth());
		main.webview.setBottom(room.getHeight());
		int h = main.webview.getHeight();
		assertTrue(h > 0);
		// A tap near the bottom scrolls down by the height less 40 pixels, a middle tap does
		// nothing, and a tap near the top scrolls back by the same amount, never below 0. With h
		// of 600 the scroll goes 560, 1120, 1120, 560, then 0.
		tap(main, h - 2);
		assertEquals(h - 40, main.webview.getScrollY());
		tap(main, h - 2);
		assertEquals(2 * (h - 40), main.webview.getScrollY());
		tap(main, h / 2);
		assertEquals(2 * (h - 40), main.webview.getScrollY());
		tap(main, 2);
		assertEquals(h - 40, main.webview.getScrollY());
		tap(main, 2);
		assertEquals(0, main.webview.getScrollY());
	}

	@Test
	public void theOptionsMenuItems() throws Exception {
		Main main = openShortBook();
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(6, menu.size());

		shadowOf(main).clickMenuItem(R.id.mnuHide);
		assertEquals(View.GONE, main.findViewById(R.id.btnPanel).getVisibility());
		shadowOf(main).clickMenuItem(R.id.mnuHide);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnPanel).getVisibility());

		assertTrue(main.webview.getSettings().getBuiltInZoomControls());
		shadowOf(main).clickMenuItem(R.id.mnuInc);
		assertFalse(main.webview.getSettings().getBuiltInZoomControls());

		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) main.findViewById(R.id.btnPanel)).getOrientation());
		shadowOf(main).clickMenuItem(R.id.mnuChangOr);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) main.findViewById(R.id.btnPanel)).getOrientation());
		// Changing the panel's orientation also locks the screen to portrait, without reloading
		// the page.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertEquals(PAGES + "b01", page(main));

		shadowOf(main).clickMenuItem(R.id.mnuMov);
		assertEquals(main.getString(R.string.msgMovStart), ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.mnuMovInc);
		// The speed is shown in the toast: one step up gives 10, then one step down gives 9.
		assertEquals("10 " + main.getString(R.string.msgMovChange), ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.mnuMovDec);
		assertEquals("9 " + main.getString(R.string.msgMovChange), ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.mnuMov);
		assertEquals(main.getString(R.string.msgMovStop), ShadowToast.getTextOfLatestToast());
		// the scrolling thread leaves the WebView to the UI thread, which Android checks and logs
		main.myThread.join();
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("WebView"))
			assertFalse(log.msg, log.msg.contains("A WebView method was called on thread"));
	}

	@Test
	public void theNextPartLinkLoadsInTheCurrentFontAndMode() throws Exception {
		Main main = openReader("كتاب طويل").get();
		// The first part's link to the second part is taken from its file.
		Matcher link = Pattern.compile("<A HREF='([^']*)'").matcher(read("b_c.zip"));
		assertTrue(link.find());
		click(main, R.id.btnLayly);
		click(main, R.id.btnFont);
		clickInDialog(R.id.btnFont2);
		// the client loads the page itself, so the WebView does not load the raw link
		assertTrue(shadowOf(main.webview).getWebViewClient().shouldOverrideUrlLoading(main.webview, link.group(1)));
		// The raw link names font 1 by day, yet the page loaded follows the current choice: part
		// 2, font 2, night.
		assertEquals(PAGES + "b202_n#top", page(main));
	}
}

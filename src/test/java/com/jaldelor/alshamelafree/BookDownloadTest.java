/*
 * Tests the download screen against a local HttpServer that serves a temporary folder of books and
 * a catalogue archive. The app's plain HTTP requests reach that server whatever host they name,
 * because the proxy host and port system properties point at the server's port.
 * BookDownloadActivity.alreadyUpdatedBookList and LibraryServer.reports are static and would carry
 * over between tests, so each test resets them after rebuilding the folder. Afterwards the server
 * is stopped and the proxy cleared. Results are read from toasts, from the library folder under
 * /sdcard and from the paths the server reports.
 */
package com.jaldelor.alshamelafree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import libraryhost.LibraryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Downloads from the library stand-in, which the app reaches through the JVM's proxy setting. */
public class BookDownloadTest extends AppTest {
	File served;
	HttpServer server;
	/**
	 * Encoded as cp1256; the downloaded file must match these bytes exactly.
	 */
	final byte[] book = "حكاية الحكيم والتلميذ".getBytes(CP1256);

	@Before
	public void startLibrary() throws Exception {
		served = Files.createTempDirectory("library").toFile();
		new File(served, "الأدب").mkdirs();
		Files.write(new File(served, "الأدب/حكايات الحكماء.txt").toPath(), book);
		new File(served, "list").mkdirs();
		// By default a 100-byte file that is not a valid zip sits at the catalogue path. Only
		// aLargerServerCatalogueIsFetchedAndUsedNextTime replaces it with a real archive.
		Files.write(new File(served, "list/shamela.zip").toPath(), new byte[100]);
		// Port 0 lets the system choose a free port, which is then read back for the proxy
		// setting.
		server = LibraryServer.start(served, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		BookDownloadActivity.alreadyUpdatedBookList = false;
		LibraryServer.reports.clear();
	}

	@After
	public void stopLibrary() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		delete(served);
	}

	BookDownloadActivity openDownloads(Splash splash) {
		click(splash, R.id.btnDownloadABook);
		return next(splash, BookDownloadActivity.class);
	}

	static void waitForToast(final String text) throws InterruptedException {
		waitUntil(() -> ShadowToast.showedToast(text));
	}

	@Test
	public void listsTheCatalogueByCategory() throws Exception {
		BookDownloadActivity downloads = openDownloads(launchSplash());
		// Three categories are listed although the served folder holds only one, so the list comes
		// from the catalogue the app already has, not from the server's folders.
		assertEquals(new HashSet<String>(Arrays.asList("الأدب", "العلوم", "الشعر")),
				listed(downloads, R.id.SearchSpinner01));
		select(downloads, R.id.SearchSpinner01, "العلوم");
		assertEquals(new HashSet<String>(Arrays.asList("أصول الحساب", "مدخل إلى الفلك")),
				listed(downloads, R.id.SearchSpinner02));
	}

	@Test
	public void downloadNowFetchesTheBookIntoItsCategoryOnce() throws Exception {
		// a server without a catalogue to offer: after the download, nothing else is fetched
		new File(served, "list/shamela.zip").delete();
		BookDownloadActivity downloads = openDownloads(launchSplash());
		select(downloads, R.id.SearchSpinner01, "الأدب");
		select(downloads, R.id.SearchSpinner02, "حكايات الحكماء");
		click(downloads, R.id.btnDisplay);
		// The download runs off the UI thread, so the test waits for the finished toast instead of
		// idling once.
		waitForToast(downloads.getString(R.string.downloadfinished));
		File fetched = new File(LIBRARY, "الأدب/حكايات الحكماء.txt");
		assertArrayEquals(book, Files.readAllBytes(fetched.toPath()));
		assertTrue(downloads.findViewById(R.id.btnDisplay).isEnabled());
		assertFalse(ShadowToast.showedToast(downloads.getString(R.string.connectionProblem)));
		assertTrue(LibraryServer.reports.isEmpty());

		ShadowToast.reset();
		// Shrinking the file to one byte lets the length check show that a second Display does not
		// overwrite a book that is already there.
		Files.write(fetched.toPath(), new byte[] { 1 });
		click(downloads, R.id.btnDisplay);
		assertEquals(downloads.getString(R.string.alreadyexists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, fetched.length());
	}

	@Test
	public void aBookOverTheSizeLimitOnlyGetsItsMessage() throws Exception {
		new File(served, "العلوم").mkdirs();
		try (RandomAccessFile big = new RandomAccessFile(new File(served, "العلوم/أصول الحساب.txt"), "rw")) {
			// setLength makes a 9,000,000-byte file without writing its content. The expected
			// message carries the number 8.
			big.setLength(9000000);
		}
		BookDownloadActivity downloads = openDownloads(launchSplash());
		select(downloads, R.id.SearchSpinner01, "العلوم");
		select(downloads, R.id.SearchSpinner02, "أصول الحساب");
		click(downloads, R.id.btnDisplay);
		assertEquals(downloads.getString(R.string.bigbook2) + " 8 " + downloads.getString(R.string.bigbook1),
				ShadowToast.getTextOfLatestToast());
		// Not even the category folder is created, so nothing is left behind.
		assertFalse(new File(LIBRARY, "العلوم").exists());
	}

	@Test
	public void aLargerServerCatalogueIsFetchedAndUsedNextTime() throws Exception {
		File db = new File(served, "shamela.png");
		// The catalogue is an SQLite file named shamela.png with a bookdb table of bookname,
		// filename and category. It is served inside list/shamela.zip, stored without compression.
		SQLiteDatabase catalogue = SQLiteDatabase.openOrCreateDatabase(db, null);
		catalogue.execSQL("CREATE TABLE bookdb (bookname TEXT, filename TEXT, category TEXT)");
		// the screen opens on the second category, here with one book
		for (String[] row : new String[][] { { "أخبار المدن", "التاريخ" }, { "أخبار الملوك", "التاريخ" },
				{ "رحلة إلى الشرق", "الرحلات" } })
			catalogue.execSQL("INSERT INTO bookdb VALUES (?, 'txt', ?)", row);
		catalogue.close();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "list/shamela.zip")))) {
			zip.setLevel(0);
			zip.putNextEntry(new ZipEntry("shamela.png"));
			zip.write(Files.readAllBytes(db.toPath()));
		}

		Splash splash = launchSplash();
		BookDownloadActivity downloads = openDownloads(splash);
		select(downloads, R.id.SearchSpinner01, "الأدب");
		select(downloads, R.id.SearchSpinner02, "حكايات الحكماء");
		click(downloads, R.id.btnDisplay);
		// availablefinished shows that the new catalogue was fetched after the book; it is kept in
		// WORK as shamela.zip.
		waitForToast(downloads.getString(R.string.availablefinished));
		assertTrue(new File(WORK, "shamela.zip").isFile());

		// A new screen now lists the fetched catalogue's categories in place of the bundled ones.
		downloads = openDownloads(splash);
		assertEquals(new HashSet<String>(Arrays.asList("التاريخ", "الرحلات")), listed(downloads, R.id.SearchSpinner01));
		assertEquals(new HashSet<String>(Arrays.asList("رحلة إلى الشرق")), listed(downloads, R.id.SearchSpinner02));
	}

	@Test
	public void aServerFailureShowsTheConnectionMessageAndIsReported() throws Exception {
		BookDownloadActivity downloads = openDownloads(launchSplash());
		select(downloads, R.id.SearchSpinner01, "الشعر");
		click(downloads, R.id.btnDisplay);
		// The book chosen by default under this category is not in the served folder, so its
		// request fails. The connection toast comes first, the report confirmation last, and the
		// server records the book's path once.
		assertTrue(ShadowToast.showedToast(downloads.getString(R.string.connectionProblem)));
		assertEquals(downloads.getString(R.string.problemReported), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("الشعر/ديوان الصباح.txt"), LibraryServer.reports);

		// a book that answers its size check, then fails when it is fetched, is not reported as downloaded
		final int[] requests = { 0 };
		// The handler's path must match the request: the name is percent-encoded in cp1256, with
		// spaces as %20, slashes kept and the hex digits lowercased.
		String path = URLEncoder.encode("الأدب/حكايات الحكماء.txt", "windows-1256").replace("+", "%20").replace("%2F", "/");
		server.createContext(URI.create("/books/" + path.toLowerCase()).getPath(), exchange -> {
			// A length of -1 sends no body. The first request gets 200 and every later one gets
			// 404, while requests counts them.
			exchange.sendResponseHeaders(requests[0]++ == 0 ? 200 : 404, -1);
			exchange.close();
		});
		ShadowToast.reset();
		select(downloads, R.id.SearchSpinner01, "الأدب");
		select(downloads, R.id.SearchSpinner02, "حكايات الحكماء");
		click(downloads, R.id.btnDisplay);
		final View button = downloads.findViewById(R.id.btnDisplay);
		// The button being enabled again marks the end of the attempt. The two requests are the
		// size check and the failed fetch.
		waitUntil(() -> button.isEnabled());
		assertEquals(2, requests[0]);
		assertTrue(ShadowToast.showedToast(downloads.getString(R.string.connectionProblem)));
		assertFalse(ShadowToast.showedToast(downloads.getString(R.string.downloadfinished)));
		assertFalse(new File(LIBRARY, "الأدب/حكايات الحكماء.txt").exists());
	}
}

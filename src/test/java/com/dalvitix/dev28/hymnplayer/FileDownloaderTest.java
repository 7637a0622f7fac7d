/*
 * Runs the file downloader service with a start intent and checks the order of its local
 * broadcasts and the bytes it writes. Each request carries the source URL, target path, a
 * timestamp and one extra of the test's own, so the tests can check that every broadcast carries
 * the request's extras through. Results are read after Loopers.idleAll has drained the loopers,
 * except in the cancel test, where a server handler blocks on latches to keep one download running
 * while cancel commands arrive.
 */
package com.dalvitix.dev28.hymnplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String PREFIX = "com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.";
	private static final String EXTRA = "com.dalvitix.dev28.hymnplayer.extra.";

	/**
	 * The receiver appends every broadcast in order; tests clear it between steps.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private LocalServer server;
	private File folder;

	@Before
	public void setUp() throws IOException {
		server = new LocalServer();
		folder = RuntimeEnvironment.getApplication().getFilesDir();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(PREFIX + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent request(String fromUri, String toPath) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		intent.putExtra(EXTRA + "TO_PATH", toPath);
		// The cancel test sends the same URI and this timestamp to match the running download.
		intent.putExtra(EXTRA + "TIMESTAMP", 42L);
		// An unprefixed extra of the test's own, used to check that every broadcast carries the
		// request's extras through.
		intent.putExtra("mine", "kept");
		return intent;
	}

	private ServiceController<FileDownloader> download(Intent intent) {
		ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
		// Drains the loopers so that all broadcasts for this request have arrived before the
		// caller asserts.
		Loopers.idleAll();
		return controller;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction().substring(PREFIX.length()));
		}
		return actions;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PREFIX + action)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadsTheFileWithProgress() throws Exception {
		byte[] body = new byte[3000000];
		// A non-zero last byte makes a short or all-zero file fail the content check.
		body[2999999] = 7;
		server.serve("/hymn.mp3", 200, "audio/mpeg", body);
		File target = new File(folder, "saved.mp3");
		download(request(server.url("/hymn.mp3"), target.getPath()));

		// For 3,000,000 bytes there are two progress reports: one near 2,097,152 bytes (2 MiB) and
		// one at completion.
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
		Intent progress = broadcasts.get(1);
		// The delta of 8192 lets the first report fall anywhere within 8192 bytes of the 2 MiB
		// mark.
		assertEquals(2097152, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0), 8192);
		assertEquals(3000000L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertEquals(3000000L, broadcasts.get(2).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		Intent done = last("DOWNLOADED");
		assertEquals(target.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
		for (Intent intent : broadcasts) {
			assertEquals("kept", intent.getStringExtra("mine"));
			assertEquals(server.url("/hymn.mp3"), intent.getStringExtra(EXTRA + "FROM_URI"));
		}
	}

	@Test
	public void aFolderGetsTheGuessedNameAndAnExistingFileIsKeptUnlessOverwritten() throws Exception {
		server.serve("/music/psalm.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3});
		// When the target is a folder, the file is named after the URL's last path segment, here
		// psalm.mp3.
		download(request(server.url("/music/psalm.mp3"), folder.getPath()));
		File saved = new File(folder, "psalm.mp3");
		assertEquals(saved.getAbsolutePath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(3, saved.length());

		Files.write(saved.toPath(), new byte[] {9});
		broadcasts.clear();
		Intent keep = request(server.url("/music/psalm.mp3"), saved.getPath());
		// With OVERWRITE false and the file present, only DOWNLOADED is sent, with no DOWNLOADING
		// or PROGRESS, and the one-byte file stays as it is.
		keep.putExtra(EXTRA + "OVERWRITE", false);
		download(keep);
		assertEquals(List.of("DOWNLOADED"), actions());
		assertEquals(1, saved.length());
	}

	@Test
	public void unacceptableTypesFailuresAndMissingParametersEndInError() throws Exception {
		server.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
		server.serve("/missing", 404, "text/plain", "gone".getBytes());
		Intent html = request(server.url("/page"), new File(folder, "page").getPath());
		// "text/html" still matches although the server adds a charset parameter to the content
		// type.
		html.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
		download(html);
		assertEquals("Unacceptable content-type.", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

		broadcasts.clear();
		download(request(server.url("/missing"), new File(folder, "missing").getPath()));
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

		broadcasts.clear();
		// A null target path fails the parameter check, so not even DOWNLOADING is sent and ERROR
		// is the only broadcast.
		download(request(server.url("/page"), null));
		assertEquals(List.of("ERROR"), actions());
		assertEquals("Invalid download parameters", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertFalse(actions().contains("DOWNLOADED"));
	}

	@Test
	public void cancelStopsTheRunningDownloadOnly() throws Exception {
		// started opens once the handler has sent the first half; go holds back the second half so
		// the download is still running when the cancels arrive.
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch go = new CountDownLatch(1);
		server.handle("/long.mp3", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The declared length of 6,000,000 is twice what is sent before the wait, so the
				// client cannot treat the body as finished early.
				exchange.sendResponseHeaders(200, 6000000);
				OutputStream out = exchange.getResponseBody();
				try {
					out.write(new byte[3000000]);
					out.flush();
					started.countDown();
					go.await(10, TimeUnit.SECONDS);
					out.write(new byte[3000000]);
					out.close();
				} catch (InterruptedException | IOException e) {
					exchange.close();
				}
			}
		});
		String url = server.url("/long.mp3");
		ServiceController<FileDownloader> controller =
				Robolectric.buildService(FileDownloader.class, request(url, new File(folder, "long.mp3").getPath())).create().startCommand(0, 1);
		// The test thread waits here while the body is read, so the download runs on another
		// thread.
		assertTrue(started.await(10, TimeUnit.SECONDS));

		Intent other = new Intent("com.dalvitix.dev28.hymnplayer.FileDownloader.action.CANCEL");
		other.putExtra(EXTRA + "FROM_URI", server.url("/other.mp3"));
		// A cancel for a different URI must leave the running download alone; start ids 2 and 3
		// mark separate commands.
		controller.withIntent(other).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(actions().contains("CANCELLED"));

		Intent cancel = new Intent("com.dalvitix.dev28.hymnplayer.FileDownloader.action.CANCEL");
		cancel.putExtra(EXTRA + "FROM_URI", url);
		cancel.putExtra(EXTRA + "TIMESTAMP", 42L);
		controller.withIntent(cancel).startCommand(0, 3);
		// The rest of the body is released only after the matching cancel, so CANCELLED in place
		// of DOWNLOADED shows the cancel stopped the transfer partway.
		go.countDown();
		Loopers.idleAll();
		assertTrue(actions().contains("CANCELLED"));
		assertFalse(actions().contains("DOWNLOADED"));
		assertFalse(actions().contains("ERROR"));
		assertEquals(url, last("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
	}
}

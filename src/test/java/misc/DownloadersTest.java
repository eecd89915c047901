/*
 * Exercises FileDownloader and AppDownloader against two kinds of server. One is the
 * DispatchServer serving 200,000 seeded random bytes from a temporary folder. The other is a set
 * of raw loopback sockets that write HTTP answers by hand, so a transfer can be cut off mid-body.
 * The FileDownloader tests check the progress dialog, the hand-off to the listener, resuming from
 * a partial file and the list of active downloads. The AppDownloader tests break the first answer
 * after 8000 bytes, press the positive button of the dialog that follows, and check either the
 * resumed Range request and install intent, or a second report.
 */
package misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import dispatchstub.DispatchServer;
import host.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class DownloadersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DispatchServer server;
    private Activity activity;
    private byte[] data;
    private String url;

    @Before
    public void setUp() throws Exception {
        data = new byte[200_000];
        // A fixed seed gives the same bytes on every run, and random content means a shifted or
        // truncated copy cannot match by chance.
        new Random(7).nextBytes(data);
        File dataDir = tmp.newFolder("served");
        // The file sits under files/ so the served URL ends with files/map.bin.
        FileUtils.writeByteArrayToFile(new File(dataDir, "files/map.bin"), data);
        server = DispatchServer.start(0);
        server.setDataDir(dataDir);
        url = server.baseUrl() + "files/map.bin";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fileDownloaderShowsProgressAndHandsTheFileToItsListener() throws Exception {
        // The maps folder is never created here, yet the file ends up written inside it.
        final File out = new File(tmp.getRoot(), "maps/map.bin");
        final File[] got = new File[1];
        new FileDownloader(activity, url, out.getPath(), true, (file, tag) -> { got[0] = file; return true; }).start();
        // The progress dialog is already the latest dialog right after start, before any bytes
        // have arrived.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppDriver.waitFor(() -> got[0] != null, 5000));
        assertEquals(out, got[0]);
        // When the listener has the file, the dialog stands at 100 and is no longer showing.
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
        assertArrayEquals(data, FileUtils.readFileToByteArray(out));
    }

    @Test
    public void resumedDownloadCompletesTheFileWhileListedAsActive() throws Exception {
        File out = new File(tmp.getRoot(), "part.bin");
        // The 50,000 bytes already on disk are the first quarter of the 200,000 served, so the
        // download has that much to resume from.
        FileUtils.writeByteArrayToFile(out, java.util.Arrays.copyOf(data, 50_000));
        final List<Integer> percents = new ArrayList<>();
        final List<String> activeUrls = new ArrayList<>();
        // -1 marks that onResuming was never called.
        final long[] lastRemaining = {-1};
        FileDownloader.OnFileDownloadProgressListener listener = new FileDownloader.OnFileDownloadProgressListener() {
            public void onResuming(long totalSkipped, long remaining, long alreadyDownloaded) { lastRemaining[0] = remaining; }
            public void onPublishProgress(int progress, long total, int fileLength) {
                percents.add(progress);
                // The list is filled only on the first progress call, while the download is still
                // running and registered.
                if (activeUrls.isEmpty())
                    for (FileDownloader.DownloadInfo info : FileDownloader.getCurrentDownloadThreads())
                        activeUrls.add(info.getUrl());
            }
        };

        // The call returns only once the file is complete, so the content checks can follow at
        // once.
        assertTrue(FileDownloader.downloadFile(activity, Thread.currentThread(), url, out.getPath(), true, listener));
        assertArrayEquals(data, FileUtils.readFileToByteArray(out));
        // onResuming was called, since the value is no longer -1, and its last report of remaining
        // was 0.
        assertEquals(0, lastRemaining[0]);
        // The first progress is at least 25 because the bytes on disk already make up a quarter of
        // the file.
        assertTrue(percents.get(0) >= 25);
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // During the transfer only this URL was listed, and the list is empty again once the call
        // returns.
        assertEquals(Collections.singletonList(url), activeUrls);
        assertTrue(FileDownloader.getCurrentDownloadThreads().isEmpty());

        // a file on disk longer than the served one: the skip runs out of stream and the call ends
        FileUtils.writeByteArrayToFile(out, new byte[250_000]);
        assertTrue(FileDownloader.downloadFile(activity, Thread.currentThread(), url, out.getPath(), true, listener));
        // The longer file keeps its 250,000 bytes and is not cut down to the served length.
        assertEquals(250_000, out.length());
    }

    @Test
    public void appDownloaderResumesWithARangeAfterAFailureAndAsksToInstall() throws Exception {
        // Synchronized because the server thread adds to it while the test thread reads it.
        final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // the first answer breaks off after 8000 bytes; later ones send the range asked for
        Thread serve = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                        String range = "";
                        // Reads header lines up to the blank line that ends them, keeping the text
                        // after "range:" in any letter case.
                        for (String line; !(line = in.readLine()).isEmpty(); )
                            if (line.toLowerCase().startsWith("range:")) range = line.substring(6).trim();
                        ranges.add(range);
                        OutputStream os = s.getOutputStream();
                        // The first answer promises the full length but sends 8000 bytes. After a
                        // pause that lets the client read them, linger 0 makes the close on
                        // continue reset the connection, so the body ends short and abruptly.
                        if (ranges.size() == 1) {
                            os.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            os.write(data, 0, 8000);
                            os.flush();
                            Thread.sleep(300);
                            s.setSoLinger(true, 0);
                            continue;
                        }
                        // Keeps only the digits of the header, so "bytes=8000-" gives 8000.
                        int from = Integer.parseInt(range.replaceAll("[^0-9]", ""));
                        // With from 8000 this answers bytes 8000-199999/200000 with a body of
                        // 192,000 bytes.
                        os.write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + (data.length - from) + "\r\nContent-Range: bytes "
                                + from + "-" + (data.length - 1) + "/" + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        os.write(data, from, data.length - from);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // The thread ends when the finally block closes the server socket and the pending accept
        // throws.
        serve.start();
        try {
            File apk = new File(tmp.getRoot(), "new.apk");
            new AppDownloader(activity, "http://localhost:" + socket.getLocalPort() + "/app.apk", apk.getPath()).start();
            // Waits until the progress dialog has given way to the dialog shown after the broken
            // transfer.
            assertTrue(AppDriver.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
            long partial = apk.length();
            // At most the 8000 bytes sent before the reset were kept, and this length becomes the
            // offset the retry must ask for.
            assertTrue(partial > 0 && partial <= 8000);
            // The positive button of that dialog starts the retry.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            Intent[] install = new Intent[1];
            assertTrue(AppDriver.waitFor(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000));
            assertEquals(Uri.fromFile(apk), install[0].getData());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertArrayEquals(data, FileUtils.readFileToByteArray(apk));
            // The first request asked from 0, and the retry from exactly the number of bytes
            // already on disk.
            assertEquals(List.of("bytes=0-", "bytes=" + partial + "-"), ranges);
        } finally {
            socket.close();
        }
    }

    @Test
    public void appDownloaderReportsAResumedAnswerThatEndsBeforeTheBytesItHas() throws Exception {
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // the first answer breaks off after 8000 bytes; the next ignores the range and ends after 4000
        final int[] answers = {0};
        Thread serve = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                        // Headers are read and discarded, since this server ignores any Range.
                        while (!in.readLine().isEmpty()) { }
                        OutputStream os = s.getOutputStream();
                        boolean first = answers[0]++ == 0;
                        // The second answer has no Content-Length and closes after 4000 bytes,
                        // fewer than the client already holds from the first.
                        os.write(("HTTP/1.1 200 OK\r\n" + (first ? "Content-Length: " + data.length : "Connection: close") + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        os.write(data, 0, first ? 8000 : 4000);
                        os.flush();
                        if (first) {
                            Thread.sleep(300);
                            s.setSoLinger(true, 0);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
        serve.start();
        try {
            new AppDownloader(activity, "http://localhost:" + socket.getLocalPort() + "/app.apk", new File(tmp.getRoot(), "new.apk").getPath()).start();
            assertTrue(AppDriver.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A new dialog that is neither the first failure dialog nor a progress dialog shows
            // that the short resumed answer was reported.
            assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
        } finally {
            // Closing the socket also ends the serve thread through the exception from accept.
            socket.close();
        }
    }
}

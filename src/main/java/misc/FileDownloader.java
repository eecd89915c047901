/*
 * Downloads a URL to a file path on a background thread, by plain GET with optional resume or by
 * POST, and can mirror progress into a horizontal ProgressDialog through the shared handler. The
 * static downloadFile does the GET transfer: it registers the calling thread with a DownloadInfo
 * in a static map and broadcasts LIST_CHANGED. It then streams the body in 8192-byte chunks while
 * reporting percent to a progress listener, and finally removes the thread and broadcasts again.
 * run wraps that call, records whether it succeeded, then posts to the handler to dismiss the
 * dialog and hand the file to the OnFileDownloadedListener. getCurrentDownloadThreads returns a
 * snapshot of the registered downloads ordered by start time.
 */
package misc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Thread that downloads one URL to one file path, optionally showing a progress dialog. When the
 * download succeeds, it reports the file on the shared handler.
 */
public class FileDownloader extends Thread {
    /**
     * Maps each downloading thread to its DownloadInfo. Every access synchronizes on the map
     * itself, because downloads and readers of getCurrentDownloadThreads run on different threads;
     * a second download on the same thread replaces that thread's entry.
     */
    private static final HashMap<Thread, DownloadInfo> downloadThreads = new HashMap<>();
    private static final String TAG = FileDownloader.class.getSimpleName();
    /**
     * Action of the local broadcast sent each time a thread is added to or removed from
     * downloadThreads.
     */
    public static final String LIST_CHANGED = "gr.iqs.lanleza.download_threads_list_changed";
    private static DownloadInfosComparator downloadInfosComparator = new DownloadInfosComparator();
    /**
     * Shared by all instances and used for dialog updates and the completion callback, so it has
     * to exist before run posts to it; Init and the constructor each create it only when it is
     * still null.
     */
    private static Handler handler;
    public static void Init() {
        if (handler == null) {
            handler = MiscUtils.createNewHandler();
        }
    }

    private boolean show_progress;
    /**
     * Orders entries by creation time, oldest first; e.g. timestamps 1000 and 2000 compare
     * negative, so the 1000 entry comes first.
     */
    private static class DownloadInfosComparator implements Comparator<DownloadInfo> {
        @Override
        public int compare(final DownloadInfo lhs, final DownloadInfo rhs) {
            return Long.valueOf(lhs.timestamp).compareTo(rhs.timestamp);
        }
    }
    /**
     * Weak, so the download thread holds no strong reference to the context; get() returns null
     * once the context has been collected.
     */
    private final WeakReference<Context> context;
    /**
     * Typed as Object but only ever set from the constructor's OnFileDownloadedListener argument,
     * which is why the completion runnable can cast it back.
     */
    private Object listener;
    private String path;
    private ProgressDialog mProgressDialog;
    private int previousProgress = -1;
    private String file_url;
    /**
     * Set from the static transfer's result in downloadFile(DownloadInfo) and read later by the
     * runnable posted from run.
     */
    private boolean downloadOK;

    /**
     * Only stores the arguments and, when show_progress is true, builds and immediately shows a
     * non-cancelable 0 to 100 horizontal dialog on the calling thread; the download itself begins
     * only when the thread is started.
     */
    public FileDownloader(Context context, String url,  String path, boolean show_progress, FileDownloader.OnFileDownloadedListener listener) {
        this.context = new WeakReference<>(context);
        if (handler == null) {
            handler = MiscUtils.createNewHandler();
        }
        this.listener =  listener;
        this.path = path;
        file_url = url;
        this.show_progress = show_progress;


        debug(file_url);
        if (show_progress) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage("");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();
        }
    }

    /**
     * One entry of the download snapshot: the URL, the creation time in milliseconds used for
     * sorting, and the last percent written to it.
     */
    public static class DownloadInfo {
        private String url;
        private long timestamp;
        private float progress;

        public DownloadInfo(final String file_url) {
            url = file_url;
            timestamp = System.currentTimeMillis();
        }

        public String getUrl() {
            return url;
        }

        /**
         * For example, progress 42 with URL u gives "42.000000 u".
         */
        public String getDescription() {
            return String.format("%f %s", progress, url);
        }
    }
    @Override
    public void run() {
        // Receives each percent through the listener set up in downloadFile(DownloadInfo).
        final DownloadInfo downloadInfo = new DownloadInfo(file_url);
        downloadFile(downloadInfo);
        // This is posted whether or not the download succeeded; the listener only gets the path
        // when it did.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // mProgressDialog exists only when show_progress was set, hence the check before
                // dismissing.
                if (show_progress) {
                    mProgressDialog.dismiss();
                }
                if (listener != null && downloadOK) {
                    ((OnFileDownloadedListener)listener).onFileDownloaded(new File(path), path);
                }
            }
        });
    }
    /**
     * A null thread leaves the map alone and sends no broadcast; otherwise the broadcast goes out
     * after the lock is released.
     */
    private static void removeThread(final Context context, final Thread thread) {
        if (thread != null) {
            synchronized (downloadThreads) {
                downloadThreads.remove(thread);
            }

            Intent intent = new Intent(LIST_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
    /**
     * Same null rule as removeThread; the broadcast lets receivers refresh their list from
     * getCurrentDownloadThreads.
     */
    private static void addThread(final Context context, final Thread thread, final DownloadInfo downloadInfo) {
        if (thread != null) {
            synchronized (downloadThreads) {
                downloadThreads.put(thread, downloadInfo);
            }
            Intent intent = new Intent(LIST_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
    public interface OnFileDownloadedListener {
        boolean onFileDownloaded(File file, String TAG);
    }


    /**
     * Sends a HEAD request so only headers are fetched and returns the Content-Length. The result
     * is -1 when the header is absent or any IOException occurs, and the connection is
     * disconnected in every case.
     */
    private int tryGetFileSize(URL url)
    {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.getInputStream();
            return conn.getContentLength();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
    /**
     * Runs the static transfer on this thread without resume, forwarding each percent both to the
     * dialog and into downloadInfo, and keeps the outcome in downloadOK.
     */
    public void downloadFile(final DownloadInfo downloadInfo) {
        downloadOK = downloadFile(context.get(), this, file_url, path, false, new OnFileDonwloadProgressListener() {
            @Override
            public void onPublishProgress(int progress, long total, int fileLength) {
                publishProgress(progress);
                downloadInfo.progress = progress;
            }
        });
    }
    /**
     * Same as the resume overload with resume false, so an existing file at path is overwritten
     * from the start.
     */
    public static boolean downloadFile(final Context context, final Thread thread, final String file_url, final String path, final OnFileDonwloadProgressListener listener) {
        return downloadFile(context, thread, file_url, path, false, listener);
    }

    /**
     * Returns true only when the whole body was read without an exception or interruption; any
     * failure yields false. The thread is registered before the request and unregistered after it
     * in every case, because removeThread runs after the finally block.
     */
    public static boolean downloadFile(final Context context, final Thread thread, final String file_url, final String path, boolean resume, final OnFileDonwloadProgressListener listener) {

        DownloadInfo downloadInfo = new DownloadInfo(file_url);
        addThread(context, thread, downloadInfo);

        debug(new StringBuilder().append("File to be downloaded ").append(file_url).toString());
        boolean resultOK = true;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(file_url);
            File out = new File(path);
            // A path without a parent directory makes getParentFile null, which throws here and
            // ends the call with false.
            if (!out.getParentFile().exists()) {
                out.getParentFile().mkdirs();
            }

            // This connection supplies both the Content-Length and the data.
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // -1 when the response carries no Content-Length.
            int fileLength = connection.getContentLength();
            long alreadyDownloaded = 0;


            // Size of a previous partial file; it matters only when resume is true.
            if (out.exists()) {
                alreadyDownloaded = out.length();
            }

            input = new BufferedInputStream(connection.getInputStream());
            if (fileLength < 0) {
                // available() is only what can be read without blocking right now, not the body
                // size. When it is 0, every percent below comes out as 0.
                fileLength = input.available();
            }
            // Appends when resuming, so the bytes skipped from the response line up with those
            // already on disk; otherwise the file is truncated.
            output = new FileOutputStream(path, resume);
            byte[] data = new byte[8192];
            long total = 0;
            int count;
            // Besides end of stream, the loop also stops once total reaches this value.
            int max = Integer.MAX_VALUE;

            if (resume) {
                debug(new StringBuilder().append("Resume already downloaded ").append(alreadyDownloaded).toString());
                long remaining = alreadyDownloaded;
                long totalSkipped = 0;
                do {
                    // Asks to skip 1/1024 of what remains while more than 1024 bytes are left,
                    // then the rest in one go. E.g. 1048576 bytes on disk: the first request is
                    // 1024 bytes, the next 1023.
                    final long skipped = input.skip(remaining > 1024L ? remaining / 1024L : remaining);
                    if (skipped <= 0) break; // the stream ended before the bytes on disk
                    totalSkipped += skipped;
                    remaining -= skipped;

                    // Only the extended listener type is told about skip steps; a plain progress
                    // listener hears nothing until data is read.
                    if (listener != null && OnFileDownloadProgressListener.class.isAssignableFrom(listener.getClass())) {
                        OnFileDownloadProgressListener onFileDonwloadProgressListener = (OnFileDownloadProgressListener)listener;
                        onFileDonwloadProgressListener.onResuming(totalSkipped, remaining, alreadyDownloaded);
                    }
                } while (remaining > 0);
                debug(new StringBuilder().append("Resume and skipped ").append(alreadyDownloaded).toString());
                // Counting the on-disk bytes makes the percent continue from the partial size
                // instead of restarting at 0.
                total = alreadyDownloaded;
            }
            while ((count = input.read(data)) != -1 &&  total < max) {
                total += count;
                if (listener != null) {
                    // total is a long, so total * 100 cannot overflow int arithmetic; e.g. 5000 of
                    // 20000 bytes gives 25, and an unknown or zero length reports 0.
                    final int percent = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                    listener.onPublishProgress(percent, total, fileLength);
                    downloadInfo.progress = percent;
                }
                output.write(data, 0, count);

                // Interruption is checked after each chunk is written. The thrown exception lands
                // in the catch, so a cancelled download returns false and leaves the bytes written
                // so far on disk.
                if (thread != null && thread.isInterrupted()) {
                    debug("Cancelling thread");
                    throw new InterruptedException("Thread cancelled");
                }
            }
            output.flush();
            output.close();
            input.close();
            debug(String.format("%s downloaded successfully", file_url));
        } catch (Exception e) {
            e.printStackTrace();
            resultOK = false;
        } finally {
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
            if (connection != null) connection.disconnect();
        }
        // Runs after the finally, so the thread is unregistered whether the transfer succeeded or
        // failed.
        removeThread(context, thread);
        return resultOK;
    }
    private static void debug(final String message) {
        Log.d(TAG, message);
    }

    /**
     * Joins the pairs as name=value with &. An empty list gives "". Names and values are
     * URL-encoded as UTF-8, and a null value becomes "null".
     */
    public static String postDataToString(List<BasicNameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            // For example, name "a b" with value "x&y" becomes a+b=x%26y.
            result.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
        }

        return result.toString();
    }
    /**
     * Encodes the pairs with postDataToString, then sends them as the request body.
     */
    public void downloadFileWithPost(final List<org.apache.http.message.BasicNameValuePair> params) throws UnsupportedEncodingException {
        downloadFileWithPost(postDataToString(params));
    }
    /**
     * Sends postData as a UTF-8 body and, for a status below 400, writes the reply to path,
     * overwriting it. Unlike the static transfer, it does not register the thread, notify a
     * listener or return a result, and exceptions are only printed.
     */
    public void downloadFileWithPost(final String postData) {
        debug(new StringBuilder().append("File to be downloaded ").append(file_url).toString());

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream output = null;
        try {
            URL url = new URL(file_url);
            File out = new File(path);
            if (!out.getParentFile().exists()) {
                out.getParentFile().mkdirs();
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            // Two-minute connect and read timeouts, in milliseconds.
            urlConnection.setConnectTimeout(120000);
            urlConnection.setReadTimeout(120000);
            final OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);

            writer.flush();
            writer.close();
            os.close(); //don't forget to close the OutputStream

            urlConnection.connect();
            int fileLength = urlConnection.getContentLength();
            int status = urlConnection.getResponseCode();
            // A status of 400 or more leaves the file untouched; the error stream is opened here
            // only so it gets closed.
            if (status < 400) {
                inputStream = urlConnection.getInputStream();
                output = new FileOutputStream(path);
                byte[] data = new byte[8192];
                long total = 0;
                int count;
                int max = Integer.MAX_VALUE;
                while ((count = inputStream.read(data)) != -1 &&  total < max) {
                    total += count;
                    // Without a known length, no progress is published for the POST download.
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
            } else {
                inputStream = urlConnection.getErrorStream();
            }
            inputStream.close();// this is closing the input stream
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(inputStream);
            if (urlConnection != null) urlConnection.disconnect();
        }
    }
    /**
     * The dialog update is posted to the shared handler and runs later on the handler's thread,
     * not on the download thread.
     */
    private void publishProgress(final int progress) {
        // Stores the value only when it is more than 1 above the stored one: starting from -1, 0
        // is not stored but 2 is.
        if (progress - previousProgress > 1) {
            previousProgress = progress;
        }
        if (show_progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setProgress(progress);
                }
            });
        }
    }

    /**
     * Gets the percent (0 when the length is unknown), the bytes so far including any resumed
     * bytes, and the reported length.
     */
    public interface OnFileDonwloadProgressListener {
        void onPublishProgress(int progress, long total, int fileLength);
    }

    /**
     * Also hears each skip step while resuming: bytes skipped so far, bytes still to skip, and the
     * size already on disk.
     */
    public interface OnFileDownloadProgressListener extends OnFileDonwloadProgressListener {
        void onResuming(long totalSkipped, long remaining, long alreadyDownloaded);
    }

    /**
     * Copies the entries under the lock and sorts them oldest first, so callers can keep the list
     * without holding the lock. The DownloadInfo objects themselves are shared, and their progress
     * keeps changing while downloads run.
     */
    public static ArrayList<DownloadInfo> getCurrentDownloadThreads() {
        final ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();
        synchronized (downloadThreads) {
            for(Thread thread : downloadThreads.keySet()) {
                downloadInfos.add(downloadThreads.get(thread));
            }
            Collections.sort(downloadInfos, FileDownloader.downloadInfosComparator);
        }
        return downloadInfos;
    }
}

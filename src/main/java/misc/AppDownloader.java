/*
 * Downloads a file from a URL into a local path while a non-cancelable horizontal progress dialog
 * is shown, then opens it as an Android package or offers a retry. Calling start shows the dialog
 * on the UI thread, and the dialog's show listener starts a background thread that runs download.
 * That thread reports progress and the final result back through runOnUiThread. The same instance
 * keeps lastOffset across attempts, so a retry from the error dialog calls start again and
 * download appends only the bytes not yet written.
 */
package misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lanleza.miscutils.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class AppDownloader {
    private static final String TAG = AppDownloader.class.getSimpleName();
    /**
     * Held weakly so this object does not keep the activity alive; every UI call dereferences it
     * at the moment of use.
     */
    private final WeakReference<Activity> _activity;
    private final String path;
    private ProgressDialog mProgressDialog;
    private String surl;
    /**
     * Count of bytes already written to path. Zero means a fresh download that truncates the file;
     * any other value makes the next attempt request and append only the remainder.
     */
    private long lastOffset;

    public AppDownloader(final Activity activity, String newVersionUrl, String path) {
        this.path = path;
        this.surl = newVersionUrl;
        this._activity = new WeakReference<>(activity);
        mProgressDialog = new ProgressDialog(_activity.get());
        mProgressDialog.setMessage(_activity.get().getString(R.string.donwloading_version));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The download thread starts each time the dialog is shown, so showing it again from start
        // is what triggers a retry.
        mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        download();
                    }
                }.start();
            }
        });
    }

    /**
     * Called from the download thread; the dialog is only touched on the UI thread, and only the
     * first value is used.
     */
    private void onProgressUpdate(final Integer... progress) {
        _activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setProgress(progress[0]);
            }
        });
    }

    public void download() {
        InputStream input = null;
        OutputStream output = null;
        Exception error = null;
        boolean success;
        try {
            URL url = new URL(surl);
            URLConnection connection = url.openConnection();
            // A read that blocks for more than 15 seconds throws, which ends in the error dialog
            // with a retry button.
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Range", "bytes=" + lastOffset + "-");
            connection.connect();
            // A server that honours the Range header sends only the rest (with a Content-Range);
            // one that ignores it sends the whole file, whose first bytes are skipped below.
            boolean partial = connection.getHeaderField("Content-Range") != null;
            // this will be useful to display download percentage
            int contentLength = connection.getContentLength();
            // Total size used for the percentage, or -1 when the server sends no length. Example:
            // with lastOffset 4000, a partial response of 6000 bytes gives 10000, and a full
            // response that ignored the range already reports 10000.
            int fileLength = contentLength < 0 ? -1 : contentLength + (partial ? (int) lastOffset : 0);

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            // Appends when resuming so earlier bytes are kept; with lastOffset 0 any old file is
            // truncated.
            output = new FileOutputStream(path, lastOffset != 0);

            byte data[] = new byte[1024];

            long total = lastOffset;
            int count;
            // skip may move fewer bytes than asked, so the loop below repeats until the whole
            // offset has been passed.
            long skipped = partial ? total : input.skip(total);
            long diff = total - skipped;
            while (diff != 0) {
                long n = input.skip(diff);
                // When skip makes no progress, a single read tells a stall apart from end of
                // stream, and the byte read counts as one skipped.
                if (n == 0) {
                    if (input.read() == -1)
                        throw new IOException("Unexpected end of stream");
                    n = 1;
                }
                skipped += n;
                diff = total - skipped;
            }
            Log.d(TAG, "Resuming: skipped " + skipped);
            // Progress uses long arithmetic, so total * 100 does not overflow; 5024 of 10000 bytes
            // shows 50.
            while ((count = input.read(data)) != -1) {
                total += count;
                if (fileLength > 0)
                    onProgressUpdate((int) ((total * 100) / fileLength));
                output.write(data, 0, count);
                // Updated after each write, so a failure mid-loop leaves lastOffset equal to the
                // bytes actually in the file.
                lastOffset = total;
            }
            Log.d(TAG, String.format("Downloaded total %d of %d", lastOffset, fileLength));


            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            success = false;
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input != null)
                try {

                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // Runs only after both streams are closed, so the installer or a retry sees the file as
        // fully written so far.
        onPostExecute(success, error);
    }

    private FileOutputStream resume(boolean resume) {
        FileOutputStream fileOutputStream = null;

        try {

            String tempFilename = path + ".temp";
            if (resume) {
                FileInputStream fileInputStream = new FileInputStream(path);
                FileOutputStream outputStream = new FileOutputStream(tempFilename);
                Log.d(TAG, String.format("Resuming: copying from %s to temp file %s", path, tempFilename));
                int copied = IOUtils.copy(fileInputStream, outputStream);
                Log.d(TAG, String.format("Resuming: copied %d bytes to temp file ", copied));
            }
            fileOutputStream = new FileOutputStream(path, resume);
            if (resume) {
                int copied = IOUtils.copy(new FileInputStream(tempFilename), fileOutputStream);
                Log.d(TAG, String.format("Resuming: copied from temp %d bytes to output stream", copied));
                File tmpFile = new File(tempFilename);
                boolean deleted = tmpFile.delete();
                Log.d(TAG, "Resuming: deleted tempFile " + deleted);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileOutputStream;
    }


    public void start() {
        _activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
    }

    /**
     * On success opens the file with the package archive MIME type; on failure shows the exception
     * message with Cancel and Retry, where Retry calls start and resumes from lastOffset.
     */
    protected void onPostExecute(final boolean success, final Exception error) {
        _activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                if (success) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                    _activity.get().startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(_activity.get());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(error.getMessage());
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            start();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }
}

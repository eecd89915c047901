/*
 * Uploads one file as the POST body on a background thread and keeps the server's reply as a UTF-8
 * string. run reports start, then progress from 0 to 0.5 while the file is written and from 0.5
 * toward 1 while the reply is read, and finishes with either completed or failed on the listener.
 * The reply is stored for getResponse even when the status is 400 or more. Listener callbacks run
 * on whichever thread executes run, which is a new thread when start is used.
 */
package misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class FileUpload implements Runnable {
    public interface FileUploadListener {
        void onFileUploadStarted(final FileUpload fileUpload);
        void onFileUploadCompleted(final FileUpload fileUpload);
        void onFileUploadFailed(final FileUpload fileUpload, final Exception e);
        void onFileUploadProgress(final FileUpload fileUpload, final float percentage);
    }


    private final FileUploadListener _fileUploadListener;
    private String urlServer;
    private String pathToOurFile;
    /**
     * 0 means no timeout for HttpURLConnection; the same holds for readTimeout.
     */
    private int connectTimeout = 0;
    private int readTimeout = 0;
    private String response;
    /**
     * Upper bound, in bytes, of each chunk read from the file and of each read of the reply;
     * 1048576 by default.
     */
    private int  maxBufferSize = 1024 * 1024;

    public String getResponse() {
        return response;
    }

    public void setMaxBufferSize(int maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    /**
     * Runs the upload on a new thread; calling run directly does the work on the caller's thread
     * instead.
     */
    public void start() {
        new Thread(this).start();
    }
    public String getUrl() {
        return urlServer;
    }

    public String getFilePath() {
        return pathToOurFile;
    }

    public FileUpload(String urlServer, String pathToOurFile, final FileUploadListener fileUploadListener) {
        this.urlServer = urlServer;
        this.pathToOurFile = pathToOurFile;
        this._fileUploadListener = fileUploadListener;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public void run() {
        _fileUploadListener.onFileUploadStarted(this);
        FileInputStream fileInputStream = null;
        HttpURLConnection connection = null;
        try {
            final File file = new File(pathToOurFile);
            fileInputStream = new FileInputStream( file );

            final URL url = new URL( urlServer );
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoInput( true );
            connection.setDoOutput( true );
            connection.setUseCaches( false );
            connection.setRequestMethod( "POST" );

            connection.setRequestProperty( "Connection", "Keep-Alive" );
            connection.setRequestProperty( "Content-Type", "multipart/form-data;" );

            final DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
            // The chunk size is what available() reports, capped by maxBufferSize: a 300000-byte
            // file uses a single 300000-byte buffer, while a 5000000-byte file goes out in
            // 1048576-byte chunks.
            int bytesAvailable = fileInputStream.available();
            int bufferSize = Math.min( bytesAvailable, maxBufferSize );
            byte[] buffer = new byte[ bufferSize ];

            float totalSize = file.length();
            int bytesRead = -1;
            float bytesReadSum = 0;
            final float firstStep = 0.5f;
            // The loop ends once available() reports 0, which is taken as the end of the file.
            while( bytesAvailable > 0 ) {
                bytesRead = fileInputStream.read( buffer, 0, bufferSize);
                outputStream.write( buffer, 0, bytesRead );
                bytesReadSum += bytesRead;
                bytesAvailable = fileInputStream.available();
                // Sending maps to the first half of the range; e.g. 2000000 of 4000000 bytes sent
                // gives 0.5 × 0.5 = 0.25.
                _fileUploadListener.onFileUploadProgress(this, bytesReadSum  / totalSize * firstStep);
            }

            fileInputStream.close();
            outputStream.flush();
            outputStream.close();
            InputStream stream;
            // Asking for the response code completes the request. A status of 400 or more is read
            // from the error stream, so its body still ends up in response.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                stream = connection.getErrorStream();
            } else {
                stream = connection.getInputStream();
            }
            connection.connect();
            _fileUploadListener.onFileUploadProgress(this, firstStep);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // available is only what is buffered right now, so reply progress is measured against
            // the larger of that and the bytes read so far. E.g. available 100 with 50 read gives
            // 0.5 + 0.5 × 0.5 = 0.75, and past 100 it stays at 1.0.
            float available = bufferedInputStream.available();
            float remaining = 0;
            // Uses a buffer of maxBufferSize, so an empty upload still reads the response.
            bufferSize = maxBufferSize;
            buffer = new byte[ bufferSize ];
            while ((bytesRead = bufferedInputStream.read(buffer, 0, bufferSize)) > 0) {
                remaining += bytesRead;
                byteArrayOutputStream.write(buffer, 0, bytesRead);
                _fileUploadListener.onFileUploadProgress(this, (1.0f - firstStep) * (remaining / Math.max(available, remaining)) + firstStep);
            }
            byteArrayOutputStream.close();
            response = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
            bufferedInputStream.close();
            _fileUploadListener.onFileUploadCompleted(this);
        } catch (final Exception e) {
            e.printStackTrace();
            IOUtils.closeQuietly(fileInputStream);
            if (connection != null) {
                connection.disconnect();
            }
            _fileUploadListener.onFileUploadFailed(this, e);
        }

    }
}

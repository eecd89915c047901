/*
 * Sends HTTP POST and GET requests through HttpURLConnection and also hands out one shared Volley
 * queue. Every POST overload funnels into performPOSTWithResponse, which opens the connection and
 * lets the private performPost write the body a POSTable serializes and pick the response stream.
 * It then reads that stream as text. GET overloads funnel into performGETToStream, which returns
 * the open connection with its stream; performGET drains that into a string and closes both.
 * Overloads without timeouts read the mutable static defaults at call time, and header pairs of
 * name and value become request properties.
 */
package comms;

import android.content.Context;
import android.support.v4.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Implements a set of communication methods
 *
 */
public class Comms {
    /**
     * Read and connect timeouts in milliseconds (30 s and 10 s). They are public and not final, so
     * assigning them changes every later call made through an overload without explicit timeouts.
     */
    public static int READ_TIMEOUT = 30000;
    public static int CONNECTION_TIMEOUT = 10000;
    private static final String TAG = Comms.class.getSimpleName();
    /**
     * Null until requestQueue(Context) first runs; only that synchronized method reads or sets it.
     */
    private static RequestQueue requestQueue;

    /**
     * The app's one Volley queue, made on the application context at the first call and never
     * stopped, so the requests of screens and lists that come and go share its threads.
     */
    public static synchronized RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Perform a HTTP POST to the specified URL using the specified {@link POSTable} to serialize the payload
     *
     * @param dataToPOST    {@link POSTable} instance (e.g. {@link JSONtoPOST}) to serialize to HTTP post payload
     * @param urlPath       Path to which data should be posted
     */
    public static String performPOST(POSTable dataToPOST, String urlPath) throws Exception {
        // An empty header array stands for no extra request properties; the raw array type is
        // unchecked but holds no elements.
        return performPOST(dataToPOST,urlPath, new Pair[]{});
    }

    public static String performPOST(POSTable dataToPOST, String urlPath, Pair<String, String>... headers) throws Exception {
        Comms.HttpURLConnectionResponse response = performPOSTWithResponse(dataToPOST, urlPath, READ_TIMEOUT,
                CONNECTION_TIMEOUT, headers);

        return response.getResponse();
    }

    public static String performPOST(POSTable dataToPOST, String urlPath, int readTimeOut, int connectionTimeOut, Pair<String, String>... headers) throws Exception
    {
        Comms.HttpURLConnectionResponse response = performPOSTWithResponse(dataToPOST, urlPath, readTimeOut,
                connectionTimeOut, headers);

        return response.getResponse();
    }


    public static String performPOST(POSTable dataToPOST, String urlPath, int readTimeOut, int connectionTimeOut) throws Exception
    {
        return performPOST(dataToPOST, urlPath, readTimeOut, connectionTimeOut, new Pair[]{});
    }


    public static HttpURLConnectionResponse performPOSTWithResponse(POSTable dataToPOST, String urlPath, Pair<String, String>... headers) throws Exception {
        return performPOSTWithResponse(dataToPOST, urlPath, READ_TIMEOUT,
                CONNECTION_TIMEOUT, headers);
    }

    /**
     * Returns only for statuses below 400, with statusCode and response set. A status of 400 or
     * more becomes an HttpException whose message is the code as text, e.g. "404", and the error
     * body is not read. Protocol, I/O and HTTP exceptions are held until the finally block has
     * disconnected, then rethrown unchanged; any other exception passes out directly, still after
     * the disconnect.
     */
    public static HttpURLConnectionResponse performPOSTWithResponse(POSTable dataToPOST, String urlPath, int readTimeOut, int connectionTimeOut, Pair<String, String>... headers) throws Exception
    {
        HttpURLConnectionResponse httpURLConnectionResponse = new HttpURLConnectionResponse();

        Exception exception = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(readTimeOut);
            urlConnection.setConnectTimeout(connectionTimeOut);

            InputStream stream = performPost(urlPath, dataToPOST, urlConnection, headers);

            // The connection caches the code that performPost already read, so asking again does
            // not resend the request.
            int status = urlConnection.getResponseCode();
            httpURLConnectionResponse.statusCode = status;

            if (status >= HttpStatus.SC_BAD_REQUEST) {
                throw new HttpException(String.valueOf(status));
            }

            BufferedInputStream in = new BufferedInputStream(stream);
            StringWriter wrt = new StringWriter();

            // Decoded as UTF-8 whatever charset the server declares.
            IOUtils.copy(in, wrt, "UTF-8");
            httpURLConnectionResponse.response = wrt.toString();
        } catch (ProtocolException e) {
            exception = e;
            debug(e);
        } catch (IOException e) {
            exception = e;
            debug(e);
        } catch (HttpException e) {
            exception = e;
            debug(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        if (exception != null) {
            throw exception;
        }

        return httpURLConnectionResponse;
    }

    private static InputStream performPost(String urlPath, POSTable dataToPOST, HttpURLConnection urlConnection, Pair<String, String>... headers) throws IOException, Exception, NoSuchAlgorithmException, KeyManagementException
    {
        if (HttpsURLConnection.class.isAssignableFrom(urlConnection.getClass()))
        {

        }
        // The method and the header loop must come before getOutputStream below, because opening
        // the output stream connects, and HttpURLConnection refuses to change the method or
        // request properties once connected.
        urlConnection.setRequestMethod("POST");

        // A null array, as when a caller passes null explicitly for the varargs, skips the loop.
        if(headers != null)
        {
            for(Pair<String, String> header : headers)
            {
                urlConnection.setRequestProperty(header.first, header.second);
            }
        }

        // setDoOutput(true) is what lets getOutputStream be called to send a body.
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);

        OutputStream os = urlConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));

        // serializePOST may throw UnsupportedEncodingException for an unknown encoding name; as an
        // IOException it is caught by performPOSTWithResponse and rethrown after the disconnect.
        writer.write(dataToPOST.serializePOST());
        writer.flush();
        writer.close();
        os.close();

        // The connection is already open from getOutputStream, so this call has no further effect.
        urlConnection.connect();

        // Reading the code waits for the server's reply; statuses of 400 and up carry their body
        // on the error stream, so that stream is returned instead.
        if (urlConnection.getResponseCode() >= HttpStatus.SC_BAD_REQUEST) {
            return urlConnection.getErrorStream();
        }

        return urlConnection.getInputStream();
    }

    public static String performGET(String urlPath){
        return performGET(urlPath, new Pair[]{});
    }
    public static String performGET(String urlPath, Pair<String, String>... headers)
    {
        return performGET(urlPath, READ_TIMEOUT, CONNECTION_TIMEOUT, headers);
    }

    /**
     * Any exception, such as a malformed URL or a timeout, is caught and leaves the result null,
     * so null means failure, while the error body of a status of 400 or more comes back as an
     * ordinary string.
     */
    public static String performGET(String urlPath, int readTimeOut, int connectionTimeOut, Pair<String, String>... headers)
    {
        HttpURLConnection urlConnection = null;
        BufferedInputStream bis = null;

        String responseString = null;

        try {
            android.util.Pair<HttpURLConnection, InputStream> pair = performGETToStream(urlPath, readTimeOut, connectionTimeOut, headers);
            urlConnection = pair.first;
            bis = new BufferedInputStream(pair.second);

            StringWriter wrt = new StringWriter();

            IOUtils.copy(bis, wrt, "UTF-8");
            responseString = wrt.toString();
        } catch (Exception e) {
            debug(e);
        } finally {
            // The buffered stream is closed before the disconnect, which also closes the
            // underlying response stream.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return responseString;
    }

    public static android.util.Pair<HttpURLConnection, InputStream> performGETToStream(String urlPath, Pair<String, String>... headers) throws Exception
    {
        return performGETToStream(urlPath, READ_TIMEOUT, CONNECTION_TIMEOUT, headers);
    }

    /**
     * The caller owns the returned connection and stream and must close the stream and call
     * disconnect, as performGET does. For statuses of 400 and up the stream is the error body;
     * pair.first.getResponseCode() tells the two cases apart.
     */
    public static android.util.Pair<HttpURLConnection, InputStream> performGETToStream(String urlPath, int readTimeOut, int connectionTimeOut, Pair<String, String>... headers) throws Exception
    {
        HttpURLConnection urlConnection;

        URL url = new URL(urlPath);
        urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setReadTimeout(readTimeOut);
        urlConnection.setConnectTimeout(connectionTimeOut);

        if(headers != null)
        {
            for(Pair<String, String> requestProperty : headers)
            {
                urlConnection.setRequestProperty(requestProperty.first, requestProperty.second);
            }
        }

        // No body is sent; doInput is true by default, and setting it keeps the response readable.
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);

        // This sends a GET, the default method, since setRequestMethod is never called here.
        urlConnection.connect();

        InputStream stream;

        if (urlConnection.getResponseCode() >= HttpStatus.SC_BAD_REQUEST) {
            stream = urlConnection.getErrorStream();
        } else {
            stream = urlConnection.getInputStream();
        }

        return new android.util.Pair<>(urlConnection, stream);
    }

    /**
     * Whatever string an implementation returns, performPost writes it to the request as UTF-8.
     */
    public interface POSTable
    {
        public String serializePOST() throws UnsupportedEncodingException;
    }

    public static class JSONtoPOST implements POSTable
    {
        private final JSONObject json;
        private final String encoding;

        public JSONtoPOST(JSONObject json, String encoding)
        {
            this.json = json;
            this.encoding = encoding;
        }

        @Override
        public String serializePOST() throws UnsupportedEncodingException
        {
            // Bytes are encoded and decoded with the given encoding, so the JSON text is kept
            // wherever that encoding can represent it.
            return EncodingUtils.getString(EncodingUtils.getBytes(json.toString(), encoding), encoding);
        }
    }

    public static class UrlEncodedFormEntity implements POSTable
    {
        private final ArrayList<NameValuePair> params;
        /**
         * The constructor always overwrites this default with its argument.
         */
        private String encoding = "UTF-8";

        public UrlEncodedFormEntity(ArrayList<NameValuePair> params, String encoding)
        {
            this.params = params;
            this.encoding = encoding;
        }

        @Override
        public String serializePOST() throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            // Example: pairs (name, "a b") and (q, "1&2") give "name=a+b&q=1%262"; the first pair
            // gets no leading "&", spaces become "+" and reserved characters are percent-escaped
            // in the given encoding. An empty list yields an empty string.
            for (NameValuePair pair : params)
            {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(pair.getName(), encoding));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), encoding));
            }

            return result.toString();
        }
    }

    private static void debug(Throwable e) {}

    /**
     * Result of performPOSTWithResponse, the only code that fills these package-private fields;
     * code outside the package reads them through the getters. A returned instance always has a
     * statusCode below 400.
     */
    public static class HttpURLConnectionResponse
    {
        String response;
        int statusCode;

        public String getResponse() {
            return response;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}

/*
 * Sends JSON to the management server over HTTPS and probes whether it is reachable. Request
 * senders call post, which logs and hands off to doPost: it encodes the body as UTF-8, writes it,
 * records the status code, stores an https redirect location as the new server URL, and reads the
 * body into a ServerResponse when asked. isServerReachable runs its GET only after
 * isNetworkAvailable says a network is connected. No failure is thrown to callers; it is kept in
 * the response or becomes false.
 */
package mdm.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.wellavan.mdm.DeepFreezeMDM;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public abstract class ConnectionHelper {

    /**
     * Falls back to the platform charset if the UTF-8 lookup throws; a null string yields one zero
     * byte, so a body is always sent, e.g. null gives {0} and Content-Length 1.
     */
    private static byte[] toUtf8Bytes(String in) {
        byte[] bytes = null;

        if (in != null) {
            try {
                bytes = in.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = in.getBytes();
            }
        }

        return (bytes == null) ? new byte[]{0} : bytes;
    }

    /**
     * success stays false unless doPost reads a body; exception holds the last failure recorded
     * while posting or closing.
     */
    static class ResponseBase {

        public boolean success;
        public String message;
        public Exception exception;

        ResponseBase() {
            reset();
        }

        private void reset() {
            success = false;
            message = null;
            exception = null;
        }
    }

    public static class ServerResponse extends ResponseBase {

        /**
         * -1 means no status was read, e.g. the connection or the cast to HttpsURLConnection
         * failed; body stays null unless a body was read.
         */
        public int httpCode = -1;
        public String body = null;
    }

    /**
     * True only when a network is connected and a GET to the stored reachability URL answers 200;
     * any exception, such as a malformed URL or a timeout, leaves false.
     */
    public static boolean isServerReachable(Context context) {

        boolean result = false;
        if (isNetworkAvailable(context)) {

            HttpURLConnection conn = null;
            try {

                URL url = new URL(new SettingsStore(context).getReachabilityUrl());
                conn = (HttpURLConnection) url.openConnection();
                if (conn != null) {
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(25 * 1000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    result = (responseCode == HttpURLConnection.HTTP_OK);
                } else {
                    result = false;
                }
            } catch (Exception e) {
                // any failure counts as unreachable
            } finally {
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * A null active network, or any exception such as a null context, is logged and gives false.
     */
    public static boolean isNetworkAvailable(Context context) {

        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                MdmHelper.logMessage("DFMDM", "ConnectionHelper::isNetworkAvailable - Is connected to network...");
                result = true;
            } else {
                MdmHelper.logMessage("DFMDM", "ConnectionHelper::isNetworkAvailable - Is not connected to network...");
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "ConnectionHelper::isNetworkAvailable... ", e);
        }
        return result;
    }

    /**
     * The result is never null, since doPost always returns its response object.
     */
    static ServerResponse post(final String strUrl, final String strData, boolean isResponseRequired) {

        MdmHelper.logWarning("DFMDM", String.format("strUrl: %s\nPost Data: %s", strUrl, strData));
        return doPost(strUrl, strData, "application/json", isResponseRequired);
    }

    /**
     * Never throws: success turns true only when a body was requested, its header length is not
     * zero, and it was read fully.
     */
    private static ServerResponse doPost(final String strUrl, final String strData, final String strContentType,
                                         boolean isResponseRequired) {

        final String strLen;
        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        OutputStream os = null;

        final byte[] postData = toUtf8Bytes(strData);
        // The header must count encoded bytes, not characters: "héllo" has 5 characters but 6
        // UTF-8 bytes.
        strLen = Integer.toString(postData.length);

        final ServerResponse resp = new ServerResponse();
        try {

            final URL url = new URL(strUrl);
            // An http URL yields a plain HttpURLConnection, so this cast throws
            // ClassCastException, recorded below with httpCode still -1.
            urlConnection = (HttpsURLConnection) url.openConnection();
            if (urlConnection != null) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setConnectTimeout(45 * 1000);
                urlConnection.setRequestProperty("Content-Type", strContentType);
                urlConnection.setRequestProperty("Content-Length", strLen);
                // Asks the server not to compress, so the bytes read are the body as sent.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.connect();
                os = urlConnection.getOutputStream();

                os.write(postData);

                // getResponseCode sends the written body and waits for the status; an IOException
                // here skips the inner block and is caught by the outer one.
                resp.httpCode = urlConnection.getResponseCode();

                try {
                    int contentLength = urlConnection.getContentLength();
                    MdmHelper.logInfo("DFMDM", "strUrl: " + strUrl);
                    MdmHelper.logInfo("DFMDM", "strData: " + strData);
                    MdmHelper.logInfo("DFMDM", "getResponseMessage: " + urlConnection.getResponseMessage());
                    MdmHelper.logInfo("DFMDM", "getContentEncoding: " + urlConnection.getContentEncoding());
                    MdmHelper.logInfo("DFMDM", "Response resp.iHttpCode = " + resp.httpCode + ", Content-Length: " + contentLength);

                    // redirects are not followed; the https location of a redirect response becomes the new server URL
                    String strRedirectedUrl = urlConnection.getHeaderField("Location");
                    if (!TextUtils.isEmpty(strRedirectedUrl) && resp.httpCode >= 300 && resp.httpCode < 400
                            && isHttpsUrl(strRedirectedUrl)) {
                        DeepFreezeMDM.getInstance().setServerUrl(strRedirectedUrl);
                        MdmHelper.logInfo("DFMDM", "Response resp.getHeaderField location = " + strRedirectedUrl);
                    }

                    // -1 is an unsized (chunked) body, which is read to its end as well
                    if (isResponseRequired && contentLength != 0) {

                        in = urlConnection.getInputStream();
                        // For a 4xx or 5xx status getInputStream throws, so the inner catch
                        // records it; httpCode keeps the status and success stays false.
                        resp.body = readString(in, "UTF-8");
                        resp.success = true;
                        MdmHelper.logInfo("DFMDM", String.format("strUrl: %s\nResponse: %s", strUrl, resp.body));

                    } else {

                        // With no body requested, success stays false even for a 200, so such
                        // callers must judge by httpCode.
                        MdmHelper.logMessage("DFMDM", String.format("strUrl: %s\nResponse: No response failed", strUrl));
                    }

                } catch (Exception e) {
                    resp.exception = e;
                    e.printStackTrace();
                    MdmHelper.logMessage("DFMDM", String.format("strUrl: %s\nException: %s", strUrl, e.getMessage()));
                }
            }
        } catch (Exception e) {
            resp.exception = e;
        } finally {

            // in and os close before the disconnect; each failure replaces any earlier exception,
            // so resp.exception ends up holding the last one.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                resp.exception = e;
            }

            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                resp.exception = e;
            }

            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                resp.exception = e;
            }
        }

        return resp;
    }

    private static boolean isHttpsUrl(String strUrl) {
        try {
            URL url = new URL(strUrl);
            return "https".equalsIgnoreCase(url.getProtocol()) && !TextUtils.isEmpty(url.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, holding the whole body in memory.
     */
    private static ByteArrayOutputStream readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output;
    }


    /**
     * An unknown charset name makes toString throw UnsupportedEncodingException, which is an
     * IOException, to the caller.
     */
    private static String readString(InputStream inputStream, String encoding) throws IOException {
        String readString;
        MdmHelper.logInfo("DFMDM", "Response inputStream = " + inputStream);
        ByteArrayOutputStream bytes = readAll(inputStream);
        readString = bytes.toString(encoding);
        return readString;
    }
}

/*
 * Sends HTTP requests and turns their replies into text. sendGetRequest and sendPostRequest share
 * one path: check the URL, check the network, open a connection instrumented by Firebase
 * Performance, apply the timeout from Settings to both connect and read, check the status code,
 * and read the body through readStream. Every failure leaves either method as an HttpException
 * carrying an ErrorCode name. The connection and its stream are released in finally on every path.
 * The remaining helpers build form-encoded strings and classify status codes, URLs and content
 * encodings.
 */
package app.net;

import android.content.Context;
import android.webkit.URLUtil;

import app.errors.ErrorCode;
import app.exceptions.HttpException;
import app.http.HttpMethod;
import app.http.HttpResponse;
import app.logging.Logger;
import app.settings.Settings;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Holds only static methods; being abstract keeps it from being instantiated.
 */
public abstract class HttpUtils {

    /**
     * Joins the lines back with "\n", so "a\r\nb\r\n" becomes "a\nb". The final trim also drops
     * leading and trailing whitespace from the body. Closing the reader closes the stream passed
     * in.
     */
    public static String readStream(InputStream in, boolean gzip) throws IOException {
        StringBuilder response = new StringBuilder();
        String line;
        BufferedReader reader = null;
        if (gzip) {
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(in)));
        } else {
            reader = new BufferedReader(new InputStreamReader(in));
        }
        while ((line = reader.readLine()) != null) {
            response.append(line).append("\n");
        }
        reader.close();
        return response.toString().trim();
    }

    public static HttpResponse sendGetRequest(String url, Context context) throws HttpException {
        URL givenUrl = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        String response = "";
        boolean successCode;
        HttpResponse httpResponse = null;
        // Rejected before the try, so this exception is thrown bare, without being logged or
        // mapped to an ErrorCode.
        if (!Validator.isValidString(url)) {
            throw new HttpException("Invalid request URL ! " + url);
        }
        
        try {
            // The check is made inside the try, so this HttpException passes through the last
            // catch, where it is logged and rethrown unchanged.
            if (!Clock.isNetworkAvailable(context)) {
                throw new HttpException(ErrorCode.ERROR_NO_CONNECTION.toString());
            }
            givenUrl = new URL(url);
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(givenUrl.openConnection());
            // One Settings timeout value serves both the read and the connect timeout.
            conn.setReadTimeout(Settings.getInstance(context).getTimeout());
            conn.setConnectTimeout(Settings.getInstance(context).getTimeout());
            conn.setRequestMethod(HttpMethod.GET.getValue());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Because Accept-Encoding is set by hand, the body is checked for gzip below and
            // inflated by readStream instead of by the connection.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.connect();
            int responseCode = conn.getResponseCode();

            // Only 301 and 302 that reach this point are retried, by recursing on the first
            // Location value with the same context. The finally block still disconnects this first
            // connection after the recursive call returns.
            if (isRedirectCode(responseCode)) {
                List<String> redirectUrls = conn.getHeaderFields().get("Location");
                Logger.debug("Test Redirect header : " + redirectUrls);
                return sendGetRequest(redirectUrls.get(0), context);

            }
            // Any code from 200 to 206 passes. Everything else, including 304 or 404, throws
            // ERROR_SERVER.
            successCode = isSuccessCode(responseCode);
            
            if (!successCode) {
                Logger.warn("Response Code : " + responseCode);
                throw new HttpException(ErrorCode.ERROR_SERVER.toString());
            }
            in = conn.getInputStream();
            if (isGzipEncoded(conn)) {
                response = readStream(in, true);
            } else {
                response = readStream(in, false);
            }
            
        } catch (MalformedURLException e) {
            Logger.logException(e);
            throw new HttpException(ErrorCode.ERROR_INVALID_URL.toString());
        } catch (EOFException e) {
            Logger.error("EOF Exception !", e);
            throw new HttpException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (IOException e) {
            Logger.error("IOException !", e);
            throw new HttpException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (Exception ex) {
            Logger.error("HTTP Request Failed !", ex);
            if(ex instanceof HttpException) {
                throw ex;
            } else {
                throw new HttpException(ErrorCode.ERROR_UNKNOWN.toString());
            }
            
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            
        }
        // Failing codes throw earlier, so successCode is always true here.
        httpResponse = new HttpResponse(response, successCode);
        return httpResponse;
    }

    /**
     * Sends any method given, such as POST or PUT, with postRequest as a form-encoded body.
     */
    public static HttpResponse sendPostRequest(String url, String postRequest, HttpMethod method, Context context) throws HttpException {
        URL givenUrl = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        String response = "";
        boolean successCode;
        HttpResponse httpResponse = null;
        if (!Validator.isValidString(url)) {
            throw new HttpException("Invalid request URL ! " + url);
        }
        
        try {
            if (!Clock.isNetworkAvailable(context)) {
                throw new HttpException(ErrorCode.ERROR_NO_CONNECTION.toString());            
            }
            
            givenUrl = new URL(url);                        
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(givenUrl.openConnection());
            // The length is counted on the same getBytes() result that is written below, so the
            // declared length matches the body. It must be set before getOutputStream is called.
            conn.setFixedLengthStreamingMode(postRequest.getBytes().length);
            conn.setReadTimeout(Settings.getInstance(context).getTimeout());
            conn.setConnectTimeout(Settings.getInstance(context).getTimeout());
            conn.setRequestMethod(method.getValue());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Asks the server to close the connection after this exchange.
            conn.setRequestProperty("Connection", "close");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(postRequest.getBytes());
            out.flush();
            out.close();
            // getResponseCode sends the request and waits for the reply, so the body must be
            // written and closed before this call.
            int responseCode = conn.getResponseCode();

            successCode = isSuccessCode(responseCode);
            
            if (!successCode) {
                Logger.warn("Response Code : " + responseCode );
                throw new HttpException(ErrorCode.ERROR_SERVER.toString());
            }
            in = conn.getInputStream();
            // No Accept-Encoding is requested here, so the body is always read as plain text.
            response = readStream(in, false);           
            
        } catch (MalformedURLException e) {
            Logger.logException(e);
            throw new HttpException(ErrorCode.ERROR_INVALID_URL.toString());
        } catch (EOFException e) {
            Logger.error("EOF Exception !", e);
            throw new HttpException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (IOException e) {
            Logger.logException(e);
            throw new HttpException(ErrorCode.ERROR_CONNECTION.toString());            
        } catch (Exception ex) {
            Logger.error("HTTP Request Failed !", ex);
            if(ex instanceof HttpException) {
                throw ex;
            } else {
                throw new HttpException(ErrorCode.ERROR_UNKNOWN.toString());
            }
             
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }    
        }
        httpResponse = new HttpResponse(response, successCode);
        return httpResponse;
    }
    
    /**
     * The key is appended as-is, without encoding. A null or empty value still appends the key,
     * followed by an empty value. Errors are logged and swallowed, so sb may be left unchanged.
     */
    public static void appendEncodedParam(StringBuilder sb, String key, String value) {
        try {
            if (!StringUtils.isNotEmpty(value)) {
                value = "";
            }
            sb.append(key).append(URLEncoder.encode(value.trim(), "UTF-8"));
        } catch (Throwable e) {
            Logger.error("Could not add " + key + " to request with value " + value, e);
        }
    }
    
    /**
     * Only 302 and 301 count as redirects. Codes such as 303 or 307 return false.
     */
    public static boolean isRedirectCode(int code) {
        if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM) {
            return true;
        }
        return false;
    }
    
    public static boolean isHttpUrl(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            return true;
        }
        return false;
    }
    
    /**
     * First compares the parsed Content-Encoding with "gzip". If that fails, it looks for "gzip"
     * as one element of the raw header's list of values.
     */
    public static boolean isGzipEncoded(HttpURLConnection conn) {
        if ("gzip".equals(conn.getContentEncoding())) {
            return true;
        }
        
        if (conn.getHeaderFields().get("Content-Encoding") != null) {
            return conn.getHeaderFields().get("Content-Encoding").contains("gzip");
        }
        Logger.verbose("UnCompressed stream");
        return false;
    }

    /**
     * Trims the value, then encodes it: "a b " becomes "a+b". Null, empty input or an encoding
     * error all give "".
     */
    public static String urlEncode(String value) {
        try {
            if (StringUtils.isNotEmpty(value)) {
                return URLEncoder.encode(value.trim(), "UTF-8");
            }
        } catch (Throwable e) {
            Logger.error("Could not encode " + value, e);
        }
        return "";
    }
    
    // GET appends the data to the URL as a query; other methods send it as the request body
    public static String requestText(String url, String data, HttpMethod method, Context context) throws HttpException {
        return (method == HttpMethod.GET) ? sendGetRequest(url + data, context).body : sendPostRequest(url, data, method, context).body;
    }

    /**
     * Accepts 200 through 206 inclusive, so 207 and 3xx codes return false.
     */
    public static boolean isSuccessCode(int code) {
        if (code == 200 || code == 201 || code == 202 || code == 203 || code == 204 || code == 205 || code == 206) {
            return true;
        }
        return false;
    }
    
}

/*
 * Downloads an image over HTTP and hands the decoded Bitmap, or a failure message, to a callback.
 * sendRequest skips the string request path and calls loadBitmap directly, so parseResponse plays
 * no part in the result. onPostExecute then sends the bitmap through deliverResult. Any error
 * inside loadBitmap is logged and becomes a null result, which the callback receives as a failure.
 */
package app.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import app.net.Clock;
import app.net.HttpUtils;
import data.Settings;
import errors.ErrorCode;
import exceptions.HttpException;
import logging.Logger;

public class ImageLoadTask extends BaseTask<Void,Void,Bitmap>{

	public String imageUrl;
	public ImageResultCallback delegate;

	public interface ImageResultCallback extends ResultCallback{ }
	
	public ImageLoadTask(Context context,String imageUrl, ImageResultCallback delegate) {
		super(context);
		this.imageUrl = imageUrl;
		this.delegate = delegate;
	}

	@Override
	public String getParams() {
		return "";
	}

	@Override
	public String getUrl() {
		return imageUrl;
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public Bitmap sendRequest(Void... params) {
		return loadBitmap(imageUrl);
	}

	@Override
	public Bitmap parseResponse(String response) {
		return null;
	}

	public void deliverResult(Bitmap result) {

		// Without a delegate, the result is dropped after a warning.
		if(delegate==null) {
			Logger.warn("resultDelegate for GetImageTask not present, cannot notify result!");
			return;
		}

		if(result != null) {
			delegate.onSuccess(result);
		}
		else {
			delegate.onFailure("failed to load image: " + imageUrl);
		}
	
	}
	
	public final Bitmap loadBitmap(String url) {
		Bitmap result = null;
		InputStream inputStream = null;
	    HttpURLConnection conn = null;
	    try {
	    	// Having no connection throws here, and the catch below turns that into a null bitmap.
	    	if(!Clock.isConnected(context))
				throw new HttpException(ErrorCode.ERROR_NO_CONNECTION.toString());

			Logger.info("start ImageShowTask : "+url);
	        conn = (HttpURLConnection)FirebasePerfUrlConnection
					.instrument(new URL(url).openConnection());
	        conn.setReadTimeout(Settings.getInstance(context).getTimeout());
	        conn.setConnectTimeout(Settings.getInstance(context).getTimeout());
	        conn.setRequestMethod(HttpMethod.GET.getValue());
	        conn.setInstanceFollowRedirects(true);
	        conn.setDoInput(true);

	        conn.connect();
			// Redirects that the connection did not follow itself, such as a switch between http
			// and https, are followed by recursing on the first Location value. The finally block
			// still closes this connection first.
			if (HttpUtils.isRedirectCode(conn.getResponseCode()))
			{
				List<String> headers = conn.getHeaderFields().get("Location");
				Logger.info("Test Redirect header : "+headers);
				return loadBitmap(headers.get(0));
			}

			// Non-success codes leave result null, and decodeStream also yields null for data it
			// cannot decode.
			if(HttpUtils.isSuccessCode(conn.getResponseCode())) {
	        	inputStream = conn.getInputStream();
		    	result = BitmapFactory.decodeStream(inputStream);
	        }
	    } 
		catch (Throwable e) {
	    	Logger.error("ImageShowTask Image load failed", e);
		}
	    finally {
			try {
	      	    if (inputStream != null)
				    inputStream.close();
			} 
			catch (IOException ignored) { }
					
	      	if (conn != null)
	      	    conn.disconnect();
	    }
		return result;
	}

	@Override
	public void onPostExecute(Bitmap result) {
		deliverResult(result);
	}
}

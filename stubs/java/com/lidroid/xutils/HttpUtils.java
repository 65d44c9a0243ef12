/* Stand-in for xUtils 2's HttpUtils: sends a GET or POST with Apache HttpClient on a background
 * thread and reports the outcome to a RequestCallBack on the main thread. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.UnsupportedEncodingException;

public class HttpUtils {

	private final DefaultHttpClient httpClient = new DefaultHttpClient();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public HttpUtils configTimeout(int timeout) {
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
		return this;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Returns nothing, while xUtils' HttpUtils.send returns an HttpHandler that can be used to
	 * cancel the request.
	 */
	public <T> void send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				execute(method, url, params, callBack);
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	private <T> void execute(HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<T> callBack) {
		try {
			HttpRequestBase request;
			if (method == HttpRequest.HttpMethod.POST) {
				HttpPost post = new HttpPost(encodeUrl(url));
				if (params != null && params.getBodyEntity() != null) {
					post.setEntity(params.getBodyEntity());
				}
				request = post;
			} else {
				request = new HttpGet(encodeUrl(url));
			}
			if (params != null) {
				for (Header header : params.getHeaders()) {
					request.addHeader(header);
				}
			}

			// This stub has no response cache, while xUtils' HttpUtils can answer GET requests
			// from its HTTP cache.
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			if (status >= 200 && status < 300) {
				final ResponseInfo<T> info = new ResponseInfo<T>((T) body);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onSuccess(info);
					}
				});
			} else {
				String msg = status + " " + response.getStatusLine().getReasonPhrase();
				postFailure(callBack, new HttpException(status, msg), msg);
			}
		} catch (Exception e) {
			postFailure(callBack, new HttpException(e), e.toString());
		}
	}

	private <T> void postFailure(final RequestCallBack<T> callBack, final HttpException error,
			final String msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}

	/* Percent-encodes spaces and non-ASCII characters (as UTF-8); everything else stays as is. */
	private static String encodeUrl(String url) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < url.length()) {
			int cp = url.codePointAt(i);
			int len = Character.charCount(cp);
			if (cp == ' ' || cp > 127) {
				for (byte b : url.substring(i, i + len).getBytes("UTF-8")) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
			} else {
				sb.append((char) cp);
			}
			i += len;
		}
		return sb.toString();
	}
}

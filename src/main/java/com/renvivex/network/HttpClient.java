/*
 * Wraps an OkHttpClient with fixed default timeouts, an in-memory cookie manager, an optional
 * on-disk response cache and an optional single-certificate TLS trust setting. send enqueues a
 * call whose MyCallback runs on an OkHttp worker thread and posts each result or IOException as a
 * Message to one static MyHandler. MyHandler then calls the request's ResponseHandler. sendSync
 * and sendForCache run the call on the caller's thread instead. When debug is set, printRequest
 * and printResponse log the method, URL, headers and body or result of each call.
 */
package com.renvivex.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.renvivex.log.L;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * 简单封装
 */
public class HttpClient {
	private static final String TAG = HttpClient.class.getName();

	/**
	 * Connect timeout is 5,000 ms; the read and write timeouts below are 10,000 ms each.
	 */
	private static final int CONNECTTIMEOUT = 5 * 1000;
	private static final int READTIMEOUT = 10 * 1000;
	private static final int WRITETIMEOUT = 10 * 1000;

	/**
	 * Dispatches to ResponseHandler on its Looper: message what 1 carries a Response, and any
	 * other value carries an Object[] of {Request, Exception}.
	 */
	private static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int action = msg.what;
			if (action == 1) {
				//handler' onResponse
				Response response = (Response) msg.obj;
				Request request = response.getRequest();

				if (request.getResponseHandler() != null) {
					request.getResponseHandler().onResponse(response);
				}
			} else {
				//handler's onException
				Object[] objs = (Object[]) msg.obj;
				Request request = (Request) objs[0];
				Exception exception = (Exception) objs[1];

				if (request.getResponseHandler() != null) {
					request.getResponseHandler().onException(request, exception);
				}
			}


		}
	}

	/**
	 * Created with the no-argument Handler constructor during class initialization, so it binds to
	 * the Looper of the thread that first uses HttpClient. That thread needs a Looper, and every
	 * async callback from every instance is delivered there.
	 */
	private static final MyHandler handler = new MyHandler();

	private OkHttpClient client = null;
	private boolean debug = false;

	/**
	 * 复制另一个HttpClient的OkHttpClient配置和debug设置
	 */
	private HttpClient(HttpClient httpclient) {
		// OkHttpClient.clone carries over the configured timeouts, cookie handler, cache and SSL
		// factory; debug is copied separately because it lives in this wrapper.
		client = httpclient.client.clone();
		debug = httpclient.debug;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public HttpClient() {
		client = new OkHttpClient();
		client.setConnectTimeout(CONNECTTIMEOUT, TimeUnit.MILLISECONDS);
		client.setReadTimeout(READTIMEOUT, TimeUnit.MILLISECONDS);
		client.setWriteTimeout(WRITETIMEOUT, TimeUnit.MILLISECONDS);

		// A null store makes CookieManager use its in-memory store, and ACCEPT_ORIGINAL_SERVER
		// keeps only cookies whose domain matches the responding host.
		CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
		client.setCookieHandler(cookieManager);
	}

	/**
	 * 具有cache缓存的httpclient
	 *
	 * @param cacheName 缓存文件夹，系统会自动添加到{@link Context#getCacheDir()}后面
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public HttpClient(Context context, String cacheName) {
		this();
		File dir = context.getCacheDir();
		File cacheFile = new File(dir.getPath() + "/" + cacheName);
		// If mkdirs fails, only a warning is logged and construction goes on.
		if (!cacheFile.exists()) {
			boolean f = cacheFile.mkdirs();
			if (!f) {
				L.w(TAG, "cache create failed, no cache used");
			}
		}

		// The cache limit is 20 * 1024 * 1024 = 20,971,520 bytes.
		Cache cache = new Cache(cacheFile, 20 * 1024 * 1024);
		client.setCache(cache);
	}

	public OkHttpClient getOkHttpClient() {
		return client;
	}

	/**
	 * 设置Https证书
	 *
	 * @param is 输入流，为了通用性，这里不需要关心输入流的来源，且close由这里操作
	 * @throws RuntimeException if the certificate cannot be read or trusted; the client then keeps
	 *                          its earlier trust
	 */
	public void setSslCert(InputStream is) {
		try {
			// Builds a keystore holding just this one X.509 certificate, so the resulting socket
			// factory trusts only servers whose chain leads to it rather than the platform's
			// default CAs.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate ca = cf.generateCertificate(is);
			String keystoreType = KeyStore.getDefaultType();
			KeyStore keystore = KeyStore.getInstance(keystoreType);
			keystore.load(null, null);
			keystore.setCertificateEntry("ca", ca);
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keystore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			client.setSslSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			L.e(TAG, "", e);
			throw new RuntimeException("ssl cert not set", e);
		} finally {
			// A close failure is only logged, so it does not replace the RuntimeException thrown
			// from the catch.
			try {
				is.close();
			} catch (IOException e) {
				L.e(TAG, "", e);
			}
		}
	}

	/**
	 * 设置Https证书
	 *
	 * @param rawResourceId res/raw下的cert文件id
	 */
	public void setSslCert(Context context, int rawResourceId) {
		InputStream is = context.getResources().openRawResource(rawResourceId);
		setSslCert(is);
	}

	public void send(Request request) {
		// Debug logging runs before the call is enqueued; the result arrives later through
		// MyCallback and MyHandler, never as a return value.
		com.squareup.okhttp.Request rawRequest = request.build();
		printRequest(rawRequest);

		Call call = client.newCall(rawRequest);
		call.enqueue(new MyCallback(request));
	}

	/**
	 * <b>请注意这里会抛出异常，在非UI线程下完成，因为IO网络是非UI操作，UI中使用就不要取result数据了</b>
	 */
	public Response sendSync(Request request) throws IOException {
		com.squareup.okhttp.Request rawRequest = request.build();
		printRequest(rawRequest);

		Call call = client.newCall(rawRequest);
		// execute blocks the calling thread until a response arrives or an IOException ends the
		// call; the request's ResponseHandler is not invoked on this path.
		com.squareup.okhttp.Response rawResponse = call.execute();
		Response response = new Response(rawResponse, request);
		printResponse(response);

		return response;
	}

	/**
	 * 强制使用缓存，一般在无网络环境使用，或者非常明确使用缓存的情况下
	 * 失败时返回null
	 */
	public Response sendForCache(Request request) {
		// FORCE_CACHE answers only from the cache, and OkHttp reports a miss as a 504 response
		// rather than an exception. Any IOException yields null, so callers must check for both
		// null and an unsuccessful response.
		request = new Request(request).cacheControl(CacheControl.FORCE_CACHE);
		Response response = null;
		try {
			response = sendSync(request);
		} catch (IOException e) {
			L.w(TAG, "", e);
		}

		return response;
	}

	/**
	 * call cancel
	 *
	 * @param tag 请求的标识 {@link com.squareup.okhttp.Request#tag()}
	 */
	public void cancel(Object tag) {
		// Cancels this client's calls whose request tag equals the given tag.
		client.cancel(tag);
	}

	/**
	 * 清空缓存
	 */
	public void clearCache() {
		Cache cache = client.getCache();
		if (cache != null) {
			File directory = cache.getDirectory();
			long maxSize = cache.getMaxSize();
			try {
				// Cache.delete closes the cache as well as removing its files, so a new Cache with
				// the same directory and size is installed to keep caching working.
				cache.delete();
			} catch (IOException e) {
				L.w(TAG, "", e);
			}
			cache = new Cache(directory, maxSize);
			client.setCache(cache);
		}
	}

	/**
	 * 得到缓存大小
	 *
	 * @return 单位Byte字节
	 */
	public long getCacheSize() {
		// Stays 0 when there is no cache or reading its size fails.
		long size = 0;
		Cache cache = client.getCache();
		if (cache != null) {
			try {
				size = cache.getSize();
			} catch (IOException e) {
				L.e(TAG, "", e);
			}
		}

		return size;
	}

	/**
	 * 获得缓存最大值，无缓存时返回0
	 */
	public long getCacheMaxSize() {
		Cache cache = client.getCache();
		if (cache != null) {
			return cache.getMaxSize();
		}

		return 0;
	}

	/**
	 * Sets the default connect timeout for new connections.
	 */
	public final void setConnectTimeout(long timeout, TimeUnit unit) {
		client.setConnectTimeout(timeout, unit);
	}

	/**
	 * Returns the default connect timeout in milliseconds.
	 */
	public final int getConnectTimeout() {
		return client.getConnectTimeout();
	}

	/**
	 * Sets the default read timeout for new connections.
	 */
	public final void setReadTimeout(long timeout, TimeUnit unit) {
		client.setReadTimeout(timeout, unit);
	}

	/**
	 * Returns the default read timeout in milliseconds.
	 */
	public final int getReadTimeout() {
		return client.getReadTimeout();
	}

	/**
	 * Sets the default write timeout for new connections.
	 */
	public final void setWriteTimeout(long timeout, TimeUnit unit) {
		client.setWriteTimeout(timeout, unit);
	}

	/**
	 * Returns the default write timeout in milliseconds.
	 */
	public final int getWriteTimeout() {
		return client.getWriteTimeout();
	}

	public void setFollowRedirects(boolean followRedirects) {
		client.setFollowRedirects(followRedirects);
	}

	public boolean getFollowRedirects() {
		return client.getFollowRedirects();
	}

	/**
	 * Sets the cookie handler to be used to read outgoing cookies and write
	 * incoming cookies.
	 *
	 * @see #getCookieHandler()
	 */
	public HttpClient setCookieHandler(CookieHandler cookieHandler) {
		client.setCookieHandler(cookieHandler);
		return this;
	}

	/**
	 * Returns the CookieHandler used by this instance
	 *
	 * @see #setCookieHandler for details
	 */
	public CookieHandler getCookieHandler() {
		return client.getCookieHandler();
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * 设置为true则会把request，response部分信息打印出来
	 * 默认false
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public HttpClient clone() {
		return new HttpClient(this);
	}

	/**
	 * Runs on an OkHttp worker thread and hands each outcome to the shared static handler, so
	 * ResponseHandler code runs on that handler's Looper.
	 */
	private class MyCallback implements com.squareup.okhttp.Callback {
		private Request request = null;

		public MyCallback(Request request) {
			this.request = request;
		}

		@Override
		public void onFailure(com.squareup.okhttp.Request rawRequest, IOException e) {
			if (debug) {
				L.ws(TAG);
				L.w(TAG, String.format("response: error (%s) %s", rawRequest.method(), rawRequest.urlString()));
			}

			Object[] objs = new Object[]{request, e};
			// A what value of 0 with {request, e} selects MyHandler's exception branch.
			handler.obtainMessage(0, objs).sendToTarget();
		}

		@Override
		public void onResponse(com.squareup.okhttp.Response rawResponse) throws IOException {
			// The Response is built and logged on the worker thread before it is posted with what
			// 1.
			Response response = new Response(rawResponse, request);

			printResponse(response);
			handler.obtainMessage(1, response).sendToTarget();
		}
	}

	private String getHeaderString(Headers headers) {
		StringBuilder sb = new StringBuilder();
		int count = headers.size();
		for (int i = 0; i < count; i++) {
			String name = headers.name(i);
			String value = headers.value(i);
			sb.append(name).append(": ").append(value).append("\t");
		}

		return sb.toString();
	}

	private void printRequest(com.squareup.okhttp.Request rawRequest) {
		if (debug) {
			L.ws(TAG);
			L.w(TAG, String.format("request: (%s) %s", rawRequest.method(), rawRequest.urlString()));
			L.w(TAG, "header: " + getHeaderString(rawRequest.headers()));

			// Writes the body into a DebugBufferedSink only to capture its text; an IOException
			// here is logged at info level and the request still goes out.
			if (rawRequest.body() != null) {
				DebugBufferedSink bufferedSink = new DebugBufferedSink();
				try {
					rawRequest.body().writeTo(bufferedSink);
					L.w(TAG, "body: " + bufferedSink.getContent());
				} catch (IOException e) {
					L.i(TAG, "", e);
				}
			}
		}
	}

	private void printResponse(Response response) {
		if (debug) {
			com.squareup.okhttp.Response rawResponse = response.getRawResponse();
			L.ws(TAG);
			L.w(TAG, String.format("response: %d (%s) %s", rawResponse.code(), rawResponse.request().method(), rawResponse.request().url()));
			L.w(TAG, String.format("header: %s", getHeaderString(rawResponse.headers())));

			// The result line is skipped when getResult is null; the status line and headers are
			// still logged.
			if (response.getResult() != null) {
				L.w(TAG, String.format("result: %s", response.desc()));
			}
		}
	}
}

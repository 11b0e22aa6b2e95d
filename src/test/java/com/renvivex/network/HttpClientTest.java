/*
 * Runs HttpClient against a real HttpServer on the loopback address, which serves a JSON list at
 * /list and a 404 with a JSON error body at /missing. A fresh server starts before each test and
 * stops after it. send stores whatever the response handler receives in outcome, then idles the
 * Robolectric main looper until that slot fills.
 */
package com.renvivex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.renvivex.application.CBSApplication;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.utils.F;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = CBSApplication.class)
public class HttpClientTest {
	private HttpServer server;
	private String base;
	/**
	 * A one-slot array so the anonymous handler can write to it; null means no callback yet. JUnit
	 * makes a new instance for each test, so it starts empty.
	 */
	private final Object[] outcome = new Object[1];

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 selects the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list", ex -> reply(ex, 200, "[\"a\",\"b\"]"));
		server.createContext("/missing", ex -> reply(ex, 404, "{\"errorNo\":4040,\"errorMsg\":\"没有找到\"}"));
		server.start();
		// The real port is only known once the server is bound, so the base URL is built here.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "application/json");
		// The length counts UTF-8 bytes, not characters: 没有找到 is 4 characters but 12 bytes.
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** sends, then runs the main looper until the handler has been called */
	private Object send(String path) throws InterruptedException {
		Request request = new Request(base + path)
				.setDecoder(new GsonDecoder(new TypeToken<List<String>>() {}.getType()))
				.setResponseHandler(new SimpleResponseHandler<List<String>>() {
					@Override
					public void onSuccess(List<String> result) {
						outcome[0] = result;
					}

					@Override
					public void onFailure(int statusCode, String errorMessage) {
						outcome[0] = statusCode + " " + errorMessage;
					}
				});
		new HttpClient().send(request);
		// At most 500 rounds of 10 ms, about 5 seconds; if no callback runs, send returns null and
		// the test fails.
		for (int i = 0; i < 500 && outcome[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return outcome[0];
	}

	@Test
	public void successIsDecodedOnMainThread() throws Exception {
		assertEquals(Arrays.asList("a", "b"), send("/list"));
	}

	@Test
	public void errorBodyReachesOnFailure() throws Exception {
		String failure = (String) send("/missing");
		// onFailure writes status, a space, then the message, so the first four characters are
		// "404 " and the rest must be the raw error body.
		assertEquals("404 ", failure.substring(0, 4));
		ErrorResponse error = F.getGson().fromJson(failure.substring(4), ErrorResponse.class);
		assertEquals(4040, error.getErrorNo());
		assertEquals("没有找到", error.getErrorMsg());
	}

	@Test
	public void clearCacheKeepsTheCacheSize() {
		HttpClient client = new HttpClient(RuntimeEnvironment.getApplication(), "test");
		client.clearCache();
		// 20 * 1024 * 1024 = 20971520 bytes.
		assertEquals(20 * 1024 * 1024, client.getCacheMaxSize());
	}

	@Test
	public void aCertificateThatCannotBeReadIsReported() {
		try {
			new HttpClient().setSslCert(new ByteArrayInputStream("not a certificate".getBytes()));
			// fail() throws an AssertionError, which is not a RuntimeException, so the catch below
			// does not swallow it.
			fail();
		} catch (RuntimeException expected) {
		}
	}
}

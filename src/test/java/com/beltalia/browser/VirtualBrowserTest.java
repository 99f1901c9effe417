/*
 * Tests drive VirtualBrowser, along with its keep-alive strategy and retry handler, against a
 * local com.sun HttpServer bound to a free port. The server's handler records the last exchange,
 * its raw request body and a running request count in fields that each test reads after its call
 * returns. The request path picks the behaviour: /cookie sets a cookie, /redirect answers 302 to
 * /target, /slow sleeps three seconds, and /latin encodes the body in ISO-8859-1. Each test gets a
 * fresh server and a browser that keeps cookies and follows redirects, and both are released and
 * stopped afterwards.
 */
package com.beltalia.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.beltalia.entity.VirtualBrowserRequestBodyEntity;
import com.beltalia.entity.VirtualBrowserResponseContentEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs each job of VirtualBrowser against an HttpServer on 127.0.0.1 that records the last request
 * it received.
 */
public class VirtualBrowserTest {
	/**
	 * The non-ASCII character makes the UTF-8 encoding (6 bytes) differ from the ISO-8859-1
	 * encoding (5 bytes), so decoding with the wrong charset cannot pass unnoticed.
	 */
	private static final String BODY = "h\u00e9llo";
	
	/**
	 * Counts handled requests, so a test can show that a call reached no server at all.
	 */
	private final AtomicInteger count = new AtomicInteger();
	/**
	 * Volatile because the handler runs on the server's pool threads while the test thread reads
	 * these values.
	 */
	private volatile HttpExchange last;
	private volatile byte[] lastBody;
	private HttpServer server;
	private VirtualBrowser browser;
	
	@Before
	public void setUp() throws Exception {
		server = startServer();
		// The first flag keeps cookies and the second follows redirects, as the cookie and
		// redirect tests show by turning each one off.
		browser = new VirtualBrowser(true, true);
	}
	
	@After
	public void tearDown() throws Exception {
		browser.release();
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}
	
	private HttpServer startServer() throws IOException {
		// Port 0 lets the system pick a free port; url() reads the chosen port back.
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With a thread pool, a sleeping /slow handler does not hold up the server's dispatcher
		// thread.
		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.createContext("/", exchange -> {
			// The whole body is read before the exchange is recorded, so lastBody belongs to the
			// same request as last.
			lastBody = readAll(exchange.getRequestBody());
			last = exchange;
			count.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			int status = 200;
			if (path.equals("/cookie")) {
				exchange.getResponseHeaders().add("Set-Cookie", "s=1");
			} else if (path.equals("/redirect")) {
				exchange.getResponseHeaders().add("Location", "/target");
				status = 302;
			} else if (path.equals("/slow")) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// If the sleep is interrupted, the handler returns without sending any
					// response.
					return;
				}
			}
			// Every response carries one Single header and two Rep headers, which the GET test
			// counts.
			exchange.getResponseHeaders().add("Single", "1");
			exchange.getResponseHeaders().add("Rep", "a");
			exchange.getResponseHeaders().add("Rep", "b");
			byte[] out = BODY.getBytes(path.equals("/latin") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// For HEAD, a length of -1 tells HttpServer there is no body; any other method gets a
			// fixed length.
			exchange.sendResponseHeaders(status, head ? -1 : out.length);
			if (!head) {
				exchange.getResponseBody().write(out);
			}
			exchange.close();
		});
		httpServer.start();
		return httpServer;
	}
	
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends when read returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
	
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	@Test
	public void getSendsHeadersAndReadsTheResponse() throws Exception {
		VirtualBrowserResponseContentEntity response = browser.requestGet(url("/"), Collections.singletonMap("X-Test", "1"));
		assertEquals("1", last.getRequestHeaders().getFirst("X-Test"));
		// The browser adds its own User-Agent, which carries a Firefox/38.0 token.
		assertTrue(last.getRequestHeaders().getFirst("User-Agent").contains("Firefox/38.0"));
		assertEquals(200, response.getHttpStatus());
		// Asking for "single" returns the header under its sent name "Single", so the lookup
		// ignores case.
		assertEquals(Collections.singletonMap("Single", "1"), response.getResponseHeader("single")[0]);
		int repeated = 0;
		for (Map<String, String> header : response.getResponseHeaders()) {
			repeated += header.containsKey("Rep") ? 1 : 0;
		}
		assertEquals(2, repeated);
		
		byte[] bytes = BODY.getBytes(StandardCharsets.UTF_8);
		// Buffering the entity lets the content be read again: two getContent calls, writeTo and
		// getContentStream all yield the same bytes.
		response.getBufferedEntity();
		assertEquals(BODY, response.getContent());
		assertEquals(BODY, response.getContent());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.writeTo(out);
		assertArrayEquals(bytes, out.toByteArray());
		assertArrayEquals(bytes, readAll(response.getContentStream()));
		response.release();
		
		// The Latin-1 body decodes back to BODY only when its charset is given.
		assertEquals(BODY, browser.requestGet(url("/latin")).getContent(StandardCharsets.ISO_8859_1));
	}
	
	/**
	 * Posts the body, releases the response, then checks the method, the exact bytes received and
	 * the Content-Type header.
	 */
	private void assertPost(VirtualBrowserRequestBodyEntity body, byte[] bytes, String contentType) throws Exception {
		browser.requestPost(url("/post"), body).release();
		assertEquals("POST", last.getRequestMethod());
		assertArrayEquals(bytes, lastBody);
		assertEquals(contentType, last.getRequestHeaders().getFirst("Content-Type"));
	}
	
	@Test
	public void postSendsTheLastBodySet() throws Exception {
		VirtualBrowserRequestBodyEntity body = new VirtualBrowserRequestBodyEntity();
		body.setContent("a=1");
		// Each setter replaces the payload that is sent; only the most recently set kind goes out.
		assertPost(body, "a=1".getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
		Map<String, String> form = Collections.singletonMap("k", "v w");
		body.setForm(form);
		// URL form encoding turns the space into "+", so "v w" is sent as k=v+w.
		assertPost(body, "k=v+w".getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded; charset=UTF-8");
		byte[] bytes = {1, 2, 3};
		body.setBytes(bytes);
		assertPost(body, bytes, "application/octet-stream");
		File file = File.createTempFile("body", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), bytes);
		// An explicit content type and charset are combined into a single Content-Type value.
		body.setFile(file, "text/csv", StandardCharsets.ISO_8859_1);
		assertPost(body, bytes, "text/csv; charset=ISO-8859-1");
		InputStream stream = new ByteArrayInputStream(bytes);
		body.setInputStream(stream);
		assertPost(body, bytes, "application/octet-stream");
		
		// After all the setters, each getter still returns the same instance that was given to it.
		assertEquals("a=1", body.getContent());
		assertSame(form, body.getFormMap());
		assertSame(bytes, body.getBytes());
		assertSame(file, body.getFile());
		assertSame(stream, body.getInputStream());
	}
	
	@Test
	public void otherMethodsArriveAsThemselves() throws Exception {
		browser.requestHead(url("/"));
		assertEquals("HEAD", last.getRequestMethod());
		browser.requestPut(url("/")).release();
		assertEquals("PUT", last.getRequestMethod());
		browser.requestDelete(url("/")).release();
		assertEquals("DELETE", last.getRequestMethod());
		// Method names are matched without regard to case and always arrive in upper case.
		for (String method : Arrays.asList("TRACE", "patch", "Options")) {
			browser.request(method, url("/"), null, null).release();
			assertEquals(method.toUpperCase(), last.getRequestMethod());
		}
		int sent = count.get();
		// An unknown method gives null, and the unchanged count shows that no request was sent.
		assertNull(browser.request("brew", url("/"), null, null));
		assertEquals(sent, count.get());
	}
	
	@Test
	public void cookiesAreKeptOnlyWhenEnabled() throws Exception {
		browser.requestGet(url("/cookie")).release();
		browser.requestGet(url("/")).release();
		// The cookie set by /cookie comes back on the next request.
		assertEquals("s=1", last.getRequestHeaders().getFirst("Cookie"));
		
		VirtualBrowser noCookies = new VirtualBrowser(false, true);
		noCookies.requestGet(url("/cookie")).release();
		noCookies.requestGet(url("/")).release();
		noCookies.release();
		assertNull(last.getRequestHeaders().getFirst("Cookie"));
	}
	
	@Test
	public void redirectsAreFollowedOnlyWhenEnabled() throws Exception {
		// The POST to /redirect is followed to /target, which answers 200.
		VirtualBrowserResponseContentEntity followed = browser.requestPost(url("/redirect"), null);
		assertEquals(200, followed.getHttpStatus());
		assertEquals("/target", last.getRequestURI().getPath());
		
		VirtualBrowser noRedirects = new VirtualBrowser(false, false);
		// With redirects off, the 302 is returned as it is.
		assertEquals(302, noRedirects.requestPost(url("/redirect"), null).getHttpStatus());
		noRedirects.release();
		assertEquals("/redirect", last.getRequestURI().getPath());
	}
	
	@Test
	public void proxyReceivesTheAbsoluteUri() throws Exception {
		HttpServer proxy = startServer();
		// The proxy is a second server with the same handler, so last records what the proxy
		// received; target.test is never contacted directly.
		VirtualBrowser proxied = new VirtualBrowser("127.0.0.1", proxy.getAddress().getPort(), false, false);
		assertEquals(200, proxied.requestGet("http://target.test/page").getHttpStatus());
		proxied.release();
		proxy.stop(0);
		// A request through a proxy puts the absolute URI in the request line.
		assertEquals("http://target.test/page", last.getRequestURI().toString());
	}
	
	@Test(expected = SocketTimeoutException.class)
	public void socketTimeoutComesFromHcProperties() throws Exception {
		browser.requestGet(url("/slow"));
	}
	
	@Test(expected = IllegalStateException.class)
	public void releasedBrowserSendsNothing() throws Exception {
		// A released browser refuses to send and throws IllegalStateException.
		browser.release();
		browser.requestGet(url("/"));
	}
	
	@Test
	public void keepAliveDefaultsTo3000AndRetriesAreDeclined() throws Exception {
		VirtualBrowserConnKeepAliveStrategy keepAlive = new VirtualBrowserConnKeepAliveStrategy();
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// Without a Keep-Alive header the duration is 3000 ms; timeout=5 means 5 seconds, which
		// becomes 5000 ms.
		assertEquals(3000, keepAlive.getKeepAliveDuration(response, null));
		response.addHeader("Keep-Alive", "timeout=5");
		assertEquals(5000, keepAlive.getKeepAliveDuration(response, null));
		
		// The retry handler declines even the first retry of an IOException.
		assertFalse(new VirtualBrowserRequestRetryHandler().retryRequest(new IOException(), 1, HttpClientContext.create()));
	}
}

/*
 * Builds one Apache HttpClient per instance, tuned by class-wide timeouts and pool limits that a
 * static block may override from a classpath properties file, and sends requests through it. The
 * requestX helpers all funnel into request, which maps a method name to a request object, adds
 * caller headers, and executes it with a context kept for the instance's lifetime. It then wraps
 * the response for reading. Callers construct once, issue any number of requests, then call
 * release.
 */
package com.beltalia.browser;

import com.beltalia.entity.VirtualBrowserRequestBodyEntity;
import com.beltalia.entity.VirtualBrowserResponseContentEntity;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;

public final class VirtualBrowser {
	private final static Log LOG = LogFactory.getLog(VirtualBrowser.class);
	/**
	 * Milliseconds: 30 * 1000 gives a 30 second limit for opening a connection, and socketTimeout
	 * bounds the wait between incoming data the same way. These values are read only when a client
	 * is built, so later changes leave existing instances as they were.
	 */
	private static int connectTimeout = 30 * 1000;
	private static int socketTimeout = 30 * 1000;
	/**
	 * Upper limit on pooled connections across all hosts (200 * 100 = 20000), while maxPerRoute
	 * caps any single host at 20 by default.
	 */
	private static int currentMaxTotal = 200 * 100;
	private static int maxPerRoute = 20;
	
	private CloseableHttpClient httpClient;
	/**
	 * One context is passed on every call from this instance, so state the client keeps in it
	 * carries from one request to the next.
	 */
	private HttpClientContext httpClientContext;
	/**
	 * Holds only the response of the most recent request, since each call to request overwrites
	 * it.
	 */
	private CloseableHttpResponse httpResponse;
	
	static {
		try {
			Properties httpProp = new Properties();
			// Looked up as hc.properties at the classpath root, and when it is absent all four
			// defaults stay as declared.
			InputStream propInput = VirtualBrowser.class.getClassLoader().getResourceAsStream("hc.properties");
			if (propInput != null) {
				try {
					httpProp.load(propInput);
				} finally {
					propInput.close();
				}
				
				// A missing or empty key keeps its default. A value that is not an integer throws,
				// which skips every later key but keeps the ones already assigned.
				String connectTimeoutStr = httpProp.getProperty("connectTimeout");
				if (connectTimeoutStr != null && !connectTimeoutStr.isEmpty()) {
					connectTimeout = Integer.parseInt(connectTimeoutStr);
				}
				String socketTimeoutStr = httpProp.getProperty("socketTimeout");
				if (socketTimeoutStr != null && !socketTimeoutStr.isEmpty()) {
					socketTimeout = Integer.parseInt(socketTimeoutStr);
				}
				String currentMaxTotalStr = httpProp.getProperty("currentMaxTotal");
				if (currentMaxTotalStr != null && !currentMaxTotalStr.isEmpty()) {
					currentMaxTotal = Integer.parseInt(currentMaxTotalStr);
				}
				String maxPerRouteStr = httpProp.getProperty("maxPerRoute");
				if (maxPerRouteStr != null && !maxPerRouteStr.isEmpty()) {
					maxPerRoute = Integer.parseInt(maxPerRouteStr);
				}
			}
		} catch (Exception e) {
			// Errors are logged rather than rethrown, so a bad file does not stop the class from
			// loading.
			LOG.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Passing a null host and port -1 fails the proxy check in the main constructor, so this
	 * client connects directly.
	 */
	public VirtualBrowser(boolean cookieEnable, boolean redirectEnable) {
		this(null, -1, cookieEnable, redirectEnable);
	}
	
	public VirtualBrowser(String proxyHost, int proxyPort, boolean cookieEnable, boolean redirectEnable) {
		// Applied as the default for every request: IGNORE_COOKIES makes the client neither store
		// nor send cookies when cookieEnable is false, and redirectEnable switches automatic
		// following on or off.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout)
				.setCookieSpec(cookieEnable ? CookieSpecs.DEFAULT : CookieSpecs.IGNORE_COOKIES)
				.setRedirectsEnabled(redirectEnable)
				.build();
		
		PlainConnectionSocketFactory plainConnFac = PlainConnectionSocketFactory.getSocketFactory();
		// HTTPS uses the JVM's default trust material and the default hostname verifier, so a
		// server whose certificate the JVM does not trust fails the handshake.
		SSLContext sslContext = SSLContexts.createSystemDefault();
		SSLConnectionSocketFactory sslConnFac = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", plainConnFac)
				.register("https", sslConnFac).build();
		PoolingHttpClientConnectionManager connMng = new PoolingHttpClientConnectionManager(registry);
		connMng.setMaxTotal(currentMaxTotal);
		connMng.setDefaultMaxPerRoute(maxPerRoute);
		
		// LaxRedirectStrategy also follows redirects after POST, and it is consulted only when
		// redirects are enabled in the request config.
		LaxRedirectStrategy redirectStrategy = new LaxRedirectStrategy();
		
		VirtualBrowserRequestRetryHandler retryHandler = new VirtualBrowserRequestRetryHandler();
		
		VirtualBrowserConnKeepAliveStrategy connStrategy = new VirtualBrowserConnKeepAliveStrategy();
		
		Set<BasicHeader> headers = new HashSet<BasicHeader>();
		BasicHeader defaultUserAgent = new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:38.0) Gecko/20100101 Firefox/38.0");
		headers.add(defaultUserAgent);
		
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		httpClientBuilder.setDefaultRequestConfig(requestConfig)
				.setConnectionManager(connMng)
				.setRedirectStrategy(redirectStrategy)
				.setRetryHandler(retryHandler)
				.setKeepAliveStrategy(connStrategy)
				.setDefaultHeaders(headers);
		// A proxy is used only when the host is non-empty and the port is positive; otherwise
		// requests go direct.
		if (proxyHost != null && !proxyHost.equals("") && proxyPort > 0) {
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(new HttpHost(proxyHost, proxyPort));
			httpClientBuilder.setRoutePlanner(routePlanner);
		}
		httpClient = httpClientBuilder.build();
		if (httpClient != null) {
			httpClientContext = HttpClientContext.create();
		}
	}
	
	public VirtualBrowserResponseContentEntity requestGet(String uri) throws Exception {
		return requestGet(uri, null);
	}
	
	public VirtualBrowserResponseContentEntity requestGet(String uri, Map<String, String> headers)
			throws Exception {
		return request("get", uri, headers, null);
	}
	
	public VirtualBrowserResponseContentEntity requestPost(String uri, VirtualBrowserRequestBodyEntity entity) throws Exception {
		return requestPost(uri, null, entity);
	}
	
	public VirtualBrowserResponseContentEntity requestPost(String uri, Map<String, String>headers, VirtualBrowserRequestBodyEntity entity)
			throws Exception {
		return request("post", uri, headers, entity);
	}
	
	public VirtualBrowserResponseContentEntity requestHead(String uri) throws Exception {
		return requestHead(uri, null);
	}
	
	public VirtualBrowserResponseContentEntity requestHead(String uri, Map<String, String>headers) 
			throws Exception {
		return request("head", uri, headers, null);
	}
	
	public VirtualBrowserResponseContentEntity requestPut(String uri) throws Exception {
		return requestPut(uri, null);
	}
	
	public VirtualBrowserResponseContentEntity requestPut(String uri, Map<String, String>headers)
			throws Exception {
		return request("put", uri, headers, null);
	}
	
	public VirtualBrowserResponseContentEntity requestDelete(String uri) throws Exception {
		return requestDelete(uri, null);
	}
	
	public VirtualBrowserResponseContentEntity requestDelete(String uri, Map<String, String>headers)
			throws Exception {
		return request("delete", uri, headers, null);
	}
	
	/**
	 * Dispatch ignores case, so "GET" and "get" both build HttpGet. trace, patch and options have
	 * no helper and are reached only through this method.
	 */
	public VirtualBrowserResponseContentEntity request(String requestMethod, String uri, Map<String, String>headers,
			VirtualBrowserRequestBodyEntity bodyEntity) throws Exception {
		HttpRequestBase httpRequest = null;
		
		switch (requestMethod.toLowerCase()) {
		case "get":
			httpRequest = new HttpGet(uri);
			break;
			
		case "post":
			httpRequest = new HttpPost(uri);
			if (bodyEntity != null) {
				((HttpPost) httpRequest).setEntity(bodyEntity.getHttpEntity());
			}
			break;
			
		case "head":
			httpRequest = new HttpHead(uri);
			break;
			
		case "put":
			httpRequest = new HttpPut(uri);
			break;
			
		case "delete":
			httpRequest = new HttpDelete(uri);
			break;
			
		case "trace":
			httpRequest = new HttpTrace(uri);
			break;
			
		case "patch":
			httpRequest = new HttpPatch(uri);
			break;
			
		case "options":
			httpRequest = new HttpOptions(uri);
			break;
			
		}
		
		// An unrecognised method name leaves httpRequest null, so nothing is sent and null is
		// returned.
		if (httpRequest != null) {
			if (headers != null && headers.size() > 0) {
				for (Entry<String, String> entry : headers.entrySet()) {
					httpRequest.addHeader(new BasicHeader(entry.getKey(), entry.getValue()));
				}
			}
			
			// Throws on connection or protocol failure, while an HTTP error status such as 404
			// still returns normally as a response.
			httpResponse = httpClient.execute(httpRequest, httpClientContext);
			// The body is not consumed here: the caller reads it through the wrapper and should
			// release that wrapper to free the pooled connection.
			return VirtualBrowserResponseContentEntity.convertFrom(httpResponse, httpRequest);
		}
		return null;
	}
	
	/**
	 * Closing the client shuts down its connection pool, so this instance cannot send further
	 * requests afterwards.
	 */
	public void release() throws Exception {
		if (httpClient != null) {
			httpClient.close();
		}
		if (httpResponse != null) {
			httpResponse.close();
		}
	}
}

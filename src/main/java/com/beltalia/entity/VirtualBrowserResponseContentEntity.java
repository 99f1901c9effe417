/*
 * Wraps the response and request from one VirtualBrowser call so callers can read the body, status
 * and headers, then free the connection. A streamed body can be read only once unless
 * getBufferedEntity is called first, which holds it in memory for repeated reads.
 */
package com.beltalia.entity;

import com.beltalia.lang.VirtualBrowserCharsetConsts;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public final class VirtualBrowserResponseContentEntity {
	private HttpEntity httpEntity;
	private CloseableHttpResponse response;
	private HttpRequestBase httpRequestBase;

	private VirtualBrowserResponseContentEntity(CloseableHttpResponse response, HttpRequestBase httpRequestBase) {
		httpEntity = response.getEntity();
		this.response = response;
		this.httpRequestBase = httpRequestBase;
	}
	
	public static VirtualBrowserResponseContentEntity convertFrom(CloseableHttpResponse response, HttpRequestBase httpRequestBase) {
		return new VirtualBrowserResponseContentEntity(response, httpRequestBase);
	}
	
	public String getContent() throws Exception {
		return getContent(VirtualBrowserCharsetConsts.UTF_8);
	}
	
	public String getContent(Charset charset) throws Exception {
		// The charset is used only when the response's Content-Type names none, and reading
		// consumes a streamed body.
		return EntityUtils.toString(httpEntity, charset);
	}
	
	public InputStream getContentStream() throws Exception {
		return httpEntity.getContent();
	}
	
	public void writeTo(OutputStream outputStream) throws Exception {
		httpEntity.writeTo(outputStream);
	}
	
	/**
	 * Must run before any other read, because buffering reads the remaining content into memory.
	 */
	public VirtualBrowserResponseContentEntity getBufferedEntity() throws Exception {
		httpEntity = new BufferedHttpEntity(httpEntity);
		return this;
	}
	
	public HashMap<String, String>[] getResponseHeaders() {
		return convertToMapArray(response.getAllHeaders());
	}
	
	public HashMap<String, String>[] getResponseHeader(String name) {
		return convertToMapArray(response.getHeaders(name));
	}
	
	public int getHttpStatus() {
		return response.getStatusLine().getStatusCode();
	}
	
	/**
	 * Closes the response first, then releaseConnection frees the connection held by the request.
	 */
	public void release() throws Exception {
		if (response != null) {
			response.close();
		}
		if (httpRequestBase != null) {
			httpRequestBase.releaseConnection();
		}
	}
	
	/**
	 * Builds one single-entry map per header, keeping order and repeats: two Set-Cookie headers
	 * give two maps, each keyed Set-Cookie. When there are no headers, the result is an empty
	 * array.
	 */
	private HashMap<String, String>[] convertToMapArray(Header[] headers) {
		@SuppressWarnings("unchecked")
		HashMap<String, String>[] headersArray = new HashMap[headers.length];
		for (int i = 0; i < headers.length; i++) {
			HashMap<String, String> headerMap = new HashMap<String, String>();
			headerMap.put(headers[i].getName(), headers[i].getValue());
			headersArray[i] = headerMap;
		}
		return headersArray;
	}
}

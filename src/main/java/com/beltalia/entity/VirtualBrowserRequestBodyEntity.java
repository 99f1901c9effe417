/*
 * Holds a request body in one of five forms: file, stream, byte array, string or URL-encoded form.
 * Each setter stores the raw value and builds the matching HttpEntity, and VirtualBrowser.request
 * sends whatever getHttpEntity returns for a POST.
 */
package com.beltalia.entity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class VirtualBrowserRequestBodyEntity {
	private File file;
	private InputStream inputStream;
	private byte[] bytes;
	private String content;
	private Map<String, String> formMap;
	/**
	 * Every setter rebuilds this, so the last setter called decides the body. Fields stored by
	 * earlier setters keep their values but are no longer sent.
	 */
	private HttpEntity httpEntity;
	
	public VirtualBrowserRequestBodyEntity() {
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		setFile(file, "application/octet-stream", null);
	}
	
	/**
	 * A null charset gives a Content-Type without a charset parameter, such as plain
	 * application/octet-stream.
	 */
	public void setFile(File file, String mimeType, Charset charset) {
		this.file = file;
		httpEntity = new FileEntity(file, ContentType.create(mimeType, charset));
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) throws Exception {
		setInputStream(inputStream, "application/octet-stream", null);
	}
	
	public void setInputStream(InputStream inputStream, String mimeType, Charset charset)
			throws Exception {
		this.inputStream = inputStream;
		// The stream is read only when the request is sent. The entity's length is unknown (-1)
		// and its content can be read only once.
		httpEntity = new InputStreamEntity(inputStream, ContentType.create(mimeType, charset));
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		setBytes(bytes, "application/octet-stream", null);
	}
	
	public void setBytes(byte[] bytes, String mimeType, Charset charset) {
		this.bytes = bytes;
		httpEntity = new ByteArrayEntity(bytes, ContentType.create(mimeType, charset));
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) throws Exception {
		// Strings default to text/plain encoded as UTF-8.
		setContent(content, "text/plain", Consts.UTF_8);
	}
	
	public void setContent(String content, String mimeType, Charset charset)
			throws Exception {
		this.content = content;
		httpEntity = new StringEntity(content, ContentType.create(mimeType, charset));
	}

	public Map<String, String> getFormMap() {
		return formMap;
	}

	public void setForm(Map<String, String> formMap) throws Exception {
		setForm(formMap, Consts.UTF_8);
	}
	
	/**
	 * Sent as application/x-www-form-urlencoded in the given charset, so {q=a b} becomes q=a+b.
	 * Pair order follows the map's iteration order, and a null map throws.
	 */
	public void setForm(Map<String, String> formMap, Charset charset)
			throws Exception {
		this.formMap = formMap;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Entry<String, String> entry : formMap.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		httpEntity = new UrlEncodedFormEntity(pairs, charset);
	}
	
	public HttpEntity getHttpEntity() {
		return httpEntity;
	}
}

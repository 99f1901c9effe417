/*
 * Retry policy plugged into the client that VirtualBrowser builds. The client calls retryRequest
 * after an I/O failure, passing how many times the request has run so far.
 */
package com.beltalia.browser;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

public class VirtualBrowserRequestRetryHandler implements HttpRequestRetryHandler {

    public boolean retryRequest(IOException e, int executionCount, HttpContext httpContext) {
    	// 如果连接次数超过3次，则放弃
    	if (executionCount > 3) {
    		return false;
    	}
    	// 如果是IO异常则不重试
    	if (e instanceof IOException) {
    		return false;
    	}
    	// The request being executed is read from the context the client passes in.
    	HttpClientContext httpClientContext = HttpClientContext.adapt(httpContext);
    	HttpRequest httpRequest = httpClientContext.getRequest();
    	boolean idempotent = !(httpRequest instanceof HttpEntityEnclosingRequest);
    	// 如果请求不带请求体（非POST、PUT、PATCH）则重试
    	if (idempotent) {
    		return true;
    	}
        return false;
    }
    
}

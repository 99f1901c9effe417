/*
 * Keep-alive policy for pooled connections: it uses the server's Keep-Alive timeout when one is
 * given, and otherwise keeps an idle connection reusable for 3000 ms.
 */
package com.beltalia.browser;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

public class VirtualBrowserConnKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {

	@Override
	public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		long duration = super.getKeepAliveDuration(response, context);
		if (duration == -1) {
			duration = 3000;
		}
		return duration;
	}

}

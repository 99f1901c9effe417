package com.beltalia.lang;

import java.nio.charset.Charset;

/**
 * Charsets used by the entity classes.
 */
public final class VirtualBrowserCharsetConsts {
	public final static Charset UTF_8 = Charset.forName("UTF-8");
	
	private VirtualBrowserCharsetConsts() {
	}
}

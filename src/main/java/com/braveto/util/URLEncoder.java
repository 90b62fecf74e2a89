package com.braveto.util;

import java.io.UnsupportedEncodingException;

public class URLEncoder {

	/** Form-encodes one component as UTF-8 (space becomes "+"). */
	public static String encodeUTF8(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

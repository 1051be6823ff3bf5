/*
 * Hands out the JDK's basic Base64 encoder and decoder, which add no line breaks.
 */
package com.ws.commons.utils;

import java.util.Base64;

public class Base64Util {

	public static Base64.Decoder getDecoder() {
		return Base64.getDecoder();
	}

	public static Base64.Encoder getEncoder() {
		return Base64.getEncoder();
	}
}

/*
 * Hashes the UTF-8 bytes of a string with the platform SHA-1 digest and writes the 20 bytes as 40
 * lowercase hex characters; "b & 0xff" keeps negative bytes from printing sign-extended.
 */
package com.braveto.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

	/** Lowercase hex SHA-1 of the UTF-8 bytes of s. */
	public static String hex_sha1(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

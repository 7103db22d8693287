/*
 * Turns a Serializable into Java serialization bytes and stores them as letters, two per byte, and
 * reverses both steps. serialize and deserialize must be used as a pair, because the text holds
 * only the letters 'a' to 'p'.
 */
package com.fenbenor.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class serializes objects to Strings and vice versa.
 *
 */
public class ObjectSerializer {

	public static String serialize(Serializable object) throws IOException {
		// "" stands for null and deserialize maps it back to null.
		if (object == null) {
			return "";
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream objOut = new ObjectOutputStream(out);
		objOut.writeObject(object);
		objOut.close();
		return encodeBytes(out.toByteArray());
	}

	public static Object deserialize(String serializedString)
			throws IOException, ClassNotFoundException {
		if (serializedString == null || serializedString.length() == 0) {
			return null;
		}

		ByteArrayInputStream in = new ByteArrayInputStream(
				decodeBytes(serializedString));
		ObjectInputStream objIn = new ObjectInputStream(in);
		return objIn.readObject();
	}

	public static String encodeBytes(byte[] bytes) {
		StringBuffer strBuf = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// The high nibble comes first, then the low nibble, each added to 'a'. Masking with
			// 0xF drops the sign bits of negative bytes. Example: 0x3C becomes 'd' then 'm'.
			strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
			strBuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
		}

		return strBuf.toString();
	}

	public static byte[] decodeBytes(String str) {
		// Expects the even-length form that encodeBytes produces.
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2) {
			char c = str.charAt(i);
			bytes[i / 2] = (byte) ((c - 'a') << 4);
			c = str.charAt(i + 1);
			// Adds the low nibble to the shifted high nibble, rebuilding the original byte.
			bytes[i / 2] += (c - 'a');
		}
		return bytes;
	}

}

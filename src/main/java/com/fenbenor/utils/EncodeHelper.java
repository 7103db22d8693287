/*
 * Turns images, byte arrays and streams into text forms: Base64 of a JPEG re-encoding, lowercase
 * hex MD5 digests, and HTML escaping and unescaping. The File overloads decode the file to a
 * Bitmap and pass it to the Bitmap overloads, which compress it to JPEG at quality 100 before
 * encoding or hashing. md5(byte[]) wraps the bytes in a stream for md5(InputStream). Failures in
 * the image, digest and stream methods are caught and turned into an empty string, or into null
 * for convertToByte, so callers test the result instead of catching.
 */
package com.fenbenor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.fenbenor.utils.log.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.lang3.StringEscapeUtils;

public class EncodeHelper {
	public final static String SEP_COMMA = ",";
	public final static String SEP_SEMICOLON = ";";

	public static String htmlEncode(String str) {
		return TextUtils.htmlEncode(str);
	}

	public static String htmlDecode(String str) {
		return StringEscapeUtils.unescapeHtml4(str);
	}
	
	
	/**
	 * Decodes the file with BitmapFactory and forwards the Bitmap; a missing or non-image file
	 * gives "" because the exception is caught or the decoded Bitmap is null.
	 */
	public static String getBase64(File pathToImg) {
		if (pathToImg == null) {
			return "";
		}
		try (FileInputStream stream = new FileInputStream(pathToImg)) {
			return EncodeHelper.getBase64(BitmapFactory.decodeStream(stream));
		} catch (Exception e) {
		}
		return "";
	}

	public static String getBase64(Bitmap bm) {
		if (bm == null) {
			return "";
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The Base64 text is of this quality-100 JPEG re-encoding, not of the source file's
			// own bytes.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			String temp = Base64.encodeToString(byteArray, Base64.DEFAULT);
			// The bitmap is recycled once encoded, so the caller must not draw or reuse it
			// afterwards; md5(Bitmap) does not recycle its input.
			if (bm != null)
				bm.recycle();
			return temp;
		} catch (Exception e) {
			Log.v("Error getBase64", e);
		}
		return "";
	}

	/**
	 * The digest covers the JPEG re-encoding of the decoded image, so it differs from an MD5 of
	 * the raw file bytes and equals what md5(Bitmap) gives for the decoded bitmap.
	 */
	public static String md5(File pathToImg) {
		if (pathToImg == null) {
			return "";
		}
		try (FileInputStream stream = new FileInputStream(pathToImg)) {
			return EncodeHelper.md5(BitmapFactory.decodeStream(stream));
		} catch (Exception e) {
		}
		return "";
	}

	public static String md5(Bitmap bm) {
		String result = "";
		if (bm == null) {
			return "";
		}

		try {

			Log.d("===========bitmap: " + bm);
			Log.d("===========bitmap w: " + bm.getWidth());
			Log.d("===========bitmap h: " + bm.getHeight());

			MessageDigest messagedigest = MessageDigest.getInstance("MD5");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] byteArray = baos.toByteArray();

			InputStream is = new ByteArrayInputStream(byteArray);
			BufferedInputStream bis = new BufferedInputStream(is);

			byte[] dataBytes = new byte[1024];

			int nread = 0;
			while ((nread = bis.read(dataBytes)) > 0) {
				messagedigest.update(dataBytes, 0, nread);
			}

			StringBuffer sb = new StringBuffer();

			byte[] mdbytes = messagedigest.digest();
			for (int i = 0; i < mdbytes.length; i++) {
				// %02x writes each signed byte as two lowercase hex digits (-1 gives "ff"), so the
				// 16-byte digest becomes a 32-character string.
				sb.append(String.format("%02x", mdbytes[i]));
			}
			result = sb.toString();

			baos.close();
			is.close();

		} catch (Exception e) {
		}
		// Any exception leaves result at "", which is then the failure value.
		return result;
	}

	public static String md5(byte[] bytes) {
		String result = "";
		if (bytes == null) {
			return "";
		}

		try {
			InputStream is = new ByteArrayInputStream(bytes);
			result = md5(is);
			is.close();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Reads until read returns 0 or -1 and does not close the stream, so closing stays with the
	 * caller; md5(byte[]) closes its own wrapper.
	 */
	public static String md5(InputStream is) {
		String result = "";
		if (is == null) {
			return "";
		}

		try {

			MessageDigest messagedigest = MessageDigest.getInstance("MD5");

			BufferedInputStream bis = new BufferedInputStream(is);

			byte[] dataBytes = new byte[2048];

			int nread = 0;
			while ((nread = bis.read(dataBytes)) > 0) {
				messagedigest.update(dataBytes, 0, nread);
			}

			StringBuffer sb = new StringBuffer();

			byte[] mdbytes = messagedigest.digest();
			for (int i = 0; i < mdbytes.length; i++) {
				sb.append(String.format("%02x", mdbytes[i]));
			}
			result = sb.toString();

			return result;

		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Copies the stream into memory in 2048-byte chunks; returns null on an IOException or an
	 * OutOfMemoryError and leaves the stream open.
	 */
	public static byte[] convertToByte(InputStream in) {
		java.io.ByteArrayOutputStream bytebuff = new java.io.ByteArrayOutputStream();
		byte[] data = new byte[2048];
		int count = -1;
		try {
			while ((count = in.read(data, 0, 2048)) != -1)
				bytebuff.write(data, 0, count);
			bytebuff.flush();
            return bytebuff.toByteArray();
            
		} catch (IOException e) {
            Log.e("IOException", e);
        } catch (OutOfMemoryError oom) {
            Log.e("OutOfMemoryError", oom);
        }
        
        return null;

	}

}

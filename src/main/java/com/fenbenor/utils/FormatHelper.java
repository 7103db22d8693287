/*
 * Static conversion and formatting helpers: lenient parsing of strings into numbers that returns
 * defaults instead of throwing, digit grouping, list and array conversions, name-value pairs for
 * HTTP parameters, separator-based list serialization, two-colour text spans, rounding, URL and
 * email checks, stream-to-string conversion and media time formatting. serialize and deserialize
 * work as a pair and need the same separator. stringForTime reuses one static StringBuilder and
 * Formatter, so it clears the builder on every call.
 */
package com.fenbenor.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FormatHelper {
	
	/**
	 * Returns 0 for null or "", and Integer.MAX_VALUE for any other text that does not parse:
	 * "abc" and "99999999999" give MAX_VALUE, and so does "-99999999999".
	 */
	public static int str2int(String str) {
		int result = 0;
		try {
			result = Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			if (str != null && str.length() > 0) {
				result = Integer.MAX_VALUE;
			}
		} catch (Exception e) {
			// we dont want crash
		}
		return result;
	}



	// gere les x0 inclus dans la string
	public static int str2intExtended(String str) {
		if (ObjectHelper.isEmpty(str)) {
			return 0;
		}
		// Every character except digits and 'x' is dropped before parsing, so "a1b2" gives 12 and
		// "-5" gives 5; a string that still contains an x, such as "2x0", fails to parse and gives
		// Integer.MAX_VALUE.
		return str2int(str.replaceAll("[^x0-9]", ""));
	}

	public static String int2str(int i) {
		return String.valueOf(i);
	}

	/**
	 * Prepends zeros until the length reaches nombreCaractere: (7, 3) gives "007", while a number
	 * already that long or longer comes back unchanged.
	 */
	public static String int2strLeadingZeros(int i, int nombreCaractere) {
		String result = int2str(i);
		for (int nb = result.length(); nb < nombreCaractere; nb++) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Null or unparsable text gives 0, the same value as a parsed "0".
	 */
	public static double str2dbl(String str) {
		double result = 0;
		try {
			result = Double.parseDouble(str);
		} catch (Exception e) {
			// we dont want crash
		}
		return result;
	}
	
	public static float str2flt(String str) {
		float result = 0;
		try {
			result = Float.parseFloat(str);
		} catch (Exception e) {
			// we dont want crash
		}
		return result;
	}
	
	public static String dbl2str(double i) {
		return String.valueOf(i);
	}

	/**
	 * Inserts a space every three characters, counting from the right: "1234567" gives "1 234 567"
	 * and "" gives "". A leading minus sign stays against the digits: "-123" gives "-123".
	 */
	public static String thousands(String str) {
		String result = "";

		if (str == null) {
			return "";
		}
		if (str.startsWith("-")) {
			return "-" + thousands(str.substring(1));
		}

		// Walking from the rightmost character, a space is put in front before the 1st, 4th,
		// 7th... character: "1234" builds "4 ", then "234 ", then "1 234 ", and trim removes the
		// space at the end.
		int nb = 0;
		for (int i = str.length(); i > 0; i--) {
			if (nb++ % 3 == 0) {
				result = " " + result;
			}
			result = str.substring(i - 1, i) + result;
		}
		return result.trim();
	}

	public static String thousands(int intt) {
		return thousands(int2str(intt));
	}

	/**
	 * The rest of the word is lowercased, so "hELLO" gives "Hello"; both case changes use the
	 * default locale.
	 */
	public static String firstUppercase(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		return str.substring(0, 1).toUpperCase(Locale.getDefault()) + str.substring(1).toLowerCase(Locale.getDefault());
	}

	public static String[] arrayList2arrayString(ArrayList<String> pList) {
		return pList.toArray(new String[pList.size()]);
	}

	/**
	 * A null element in the list throws a NullPointerException when unboxed into the int array;
	 * arrayList2arrayBool behaves the same way.
	 */
	public static int[] arrayList2arrayInt(ArrayList<Integer> pList) {
		int count = pList.size();
		int[] tab = new int[count];
		for (int i = 0; i < count; i++) {
			tab[i] = pList.get(i);
		}
		return tab;
	}

	public static boolean[] arrayList2arrayBool(ArrayList<Boolean> pList) {
		int count = pList.size();
		boolean[] tab = new boolean[count];
		for (int i = 0; i < count; i++) {
			tab[i] = pList.get(i);
		}
		return tab;
	}

	/**
	 * An array that ObjectHelper.isEmpty reports as empty yields a new empty list, so callers
	 * never get null back; the int and boolean versions follow the same rule.
	 */
	public static ArrayList<String> arrayString2arrayList(String[] tab) {
		ArrayList<String> pList = new ArrayList<>();
		if (ObjectHelper.isEmpty(tab)) {
			return pList;
		}
		for (int i = 0; i < tab.length; i++) {
			pList.add(tab[i]);
		}
		return pList;
	}

	public static ArrayList<Integer> arrayInt2arrayList(int[] tab) {
		ArrayList<Integer> pList = new ArrayList<>();
		if (ObjectHelper.isEmpty(tab)) {
			return pList;
		}
		for (int i = 0; i < tab.length; i++) {
			pList.add(tab[i]);
		}
		return pList;
	}

	public static ArrayList<Boolean> arrayBool2arrayList(boolean[] tab) {
		ArrayList<Boolean> pList = new ArrayList<>();
		if (ObjectHelper.isEmpty(tab)) {
			return pList;
		}
		for (int i = 0; i < tab.length; i++) {
			pList.add(tab[i]);
		}
		return pList;
	}

	/**
	 * Each value goes through String.valueOf, so a null value becomes the text "null"; pair order
	 * follows the HashMap's iteration order.
	 */
	public static List<NameValuePair> hashMap2arrayNameValuePair(HashMap<String, Object> hmParams) {
		List<NameValuePair> restParams = new ArrayList<>();

		for (Map.Entry<String, Object> entry : hmParams.entrySet()) {
			restParams.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));

		}
		return restParams;

	}

	/**
	 * Unlike hashMap2arrayNameValuePair, keys whose value is null are left out, and other values
	 * use their toString.
	 */
	public static List<BasicNameValuePair> bundle2NameValuePair(Bundle bundle) {
		final List<BasicNameValuePair> parameters = new ArrayList<>(bundle.size());

		for (String key : bundle.keySet()) {
			Object parameterObject = bundle.get(key);
			if (parameterObject != null) {
				BasicNameValuePair valuePair = new BasicNameValuePair(key, parameterObject.toString());
				parameters.add(valuePair);
			}
		}
		return parameters;
	}

	public final static String SEP_COMMA = ",";
	public final static String SEP_DOT = ".";
	public final static String SEP_SPACE_COMMA = ", ";

	public static String serialize(ArrayList<String> listToSave) {
		return serialize(listToSave, SEP_COMMA);
	}

	/**
	 * Null items become "" and every item is trimmed, so ["a ", " b", null] gives "a,b,"; items
	 * are not escaped, so one that contains sep splits into several items on deserialize.
	 */
	public static String serialize(ArrayList<String> listToSave, String sep) {
		if (listToSave == null) {
			return "";
		}

		String chaineSauvegarde = "";
		boolean first = true;
		for (String str : listToSave) {
			if (str == null) {
				str = "";
			}
			str = str.trim();
			if (first) {
				chaineSauvegarde = str;
			} else {
				chaineSauvegarde += sep + str;
			}
			first = false;
		}
		return chaineSauvegarde;
	}

	public static ArrayList<String> deserialize(String stringToRead) {
		return deserialize(stringToRead, SEP_COMMA);
	}

	public static ArrayList<String> deserialize(final String stringToRead, String sep) {
		if (ObjectHelper.isEmpty(stringToRead)) {
			return new ArrayList<>();
		}
		// String.split treats sep as a regular expression and drops trailing empty strings, so
		// "a,b," comes back as [a, b] and a trailing empty item from serialize is lost.
		return arrayString2arrayList(stringToRead.split(sep));
	}

	/**
	 * Colours the two words separated by one space; nothing changes if either word is empty.
	 */
	public static void setColorWords(TextView textView, String word1, int color1, String word2, int color2) {
		if (ObjectHelper.isEmpty(word1) || ObjectHelper.isEmpty(word2)) {
			return;
		}

		String str = word1 + " " + word2;
		// BufferType.SPANNABLE makes getText return a Spannable, which the cast on the next line
		// depends on.
		textView.setText(str, TextView.BufferType.SPANNABLE);
		Spannable span = (Spannable) textView.getText();
		// For "ab" and "cd", the text is "ab cd", len1 is 3 and len2 is 5: color1 covers [0,3),
		// including the space, and color2 covers [3,5).
		int len1 = word1.length() + 1;
		int len2 = word2.length() + len1;
		span.setSpan(new ForegroundColorSpan(color1), 0, len1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(color2), len1, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	}

	/**
	 * Rounds half up on the decimal text of the float: 2.345f gives "2.345", then 2.35. The result
	 * is converted back to float, so it is the nearest float to that decimal.
	 */
	public static float round(float d, int decimalPlace) {
		// see the Javadoc about why we use a String in the constructor
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	/**
	 * Looks only at the text after the last dot, so "a.mp4?x=1" gives true because "mp4?x=1"
	 * contains mp4; a URL with no dot is checked as a whole.
	 */
	public static boolean isVideoUrl(String url) {
		String ext = url.substring(url.lastIndexOf(".") + 1);
		return ext.contains("mp4");
	}

	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9]"
			+ "[a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	public static boolean isValidEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Decodes with the platform default charset and appends "\n" to every line read, so "\r\n"
	 * endings become "\n" and non-empty text always ends with a newline; the stream is closed in
	 * finally, and after an IOException the text read so far is returned.
	 */
	static public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Decodes the buffered bytes as UTF-8; if that charset is reported unsupported, the result is
	 * "".
	 */
	static public String convertStreamToString(ByteArrayOutputStream stream) {
		String str="";
        try {
            str = stream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
	}

	/**
	 * Uses the platform default charset, matching the decoding in
	 * convertStreamToString(InputStream).
	 */
	static public InputStream convertStringtoStream(String str) {
		return new ByteArrayInputStream(str.getBytes());
	}

	// **********************************
	// formating time in hh:mm:ss
	// **********************************

	private static StringBuilder mFormatBuilder = new StringBuilder();
	/**
	 * The Formatter writes into mFormatBuilder, so stringForTime clears the builder before each
	 * format; without that, each call would return the text of all earlier calls as well.
	 */
	private static Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

	/**
	 * Milliseconds are truncated and hours are not wrapped: 3723000 gives "1:02:03" and 65000
	 * gives "01:05", with no hour field below one hour.
	 */
	public static String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}
	
	/**
	 * Uses the date format from the user's system settings for this context rather than a fixed
	 * pattern.
	 */
	public static String localizerDate(Context context, Date date) {
        final java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(date);
	}
}

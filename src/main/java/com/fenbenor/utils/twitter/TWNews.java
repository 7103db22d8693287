/*
 * Turns one post JSON object into a serializable record of author name, avatar URL, text and
 * creation time, then answers two questions about it. getFromJsonObject fills the public fields
 * and rewrites each short link in the text to its expanded form. isTodaysService checks that time
 * against the current service day in Paris time, and shouldShowBanner tests the text against
 * keywords from MyRerHelper. A record whose parse stopped before time or message was set yields
 * false from the matching check.
 */
package com.fenbenor.utils.twitter;

import android.content.Context;

import fr.bramero.rera.helper.MyRerHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWNews implements Serializable {

	public Date time;
	public String userName;
	public String thumbURL;
	public String message;

	/**
	 * Matches dates like "Wed Aug 27 13:08:45 +0000 2008"; Locale.US keeps English day and month
	 * names parsable whatever the device locale, and this one instance is shared by every call.
	 */
	private static SimpleDateFormat sDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

	/**
	 * Fields are filled in the order user, entities, text, created_at. A JSONException or
	 * ParseException is printed and the partly filled record is still returned; for example, a
	 * missing "entities" leaves thumbURL and userName set but message and time null.
	 */
	public static TWNews getFromJsonObject(JSONObject iObject) {
		TWNews lNews = new TWNews();
		try {
			JSONObject lUser = iObject.getJSONObject("user");
			lNews.thumbURL = lUser.getString("profile_image_url");
			lNews.userName = lUser.getString("screen_name");
			JSONObject lEntities = iObject.getJSONObject("entities");
			JSONArray lUrls = lEntities.getJSONArray("urls");
			String lOriText = iObject.getString("text");
			for (int i = 0; i < lUrls.length(); ++i) {
				JSONObject lUrl = lUrls.getJSONObject(i);
				// String.replace swaps every occurrence of the short link, so a link repeated in
				// the text is expanded everywhere.
				lOriText = lOriText.replace(lUrl.getString("url"), lUrl.getString("expanded_url"));
			}
			lNews.message = lOriText;
			lNews.time = sDateFormat.parse(iObject.getString("created_at"));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return lNews;
	}
	
	/**
	 * Time from 5am to 2am of the following day
	 */
	public boolean isTodaysService(Context iContext) {
		try {
			// A fixed rule rather than a zone lookup: UTC+1, plus one hour from the last Sunday of
			// March to the last Sunday of October, each switch at 01:00 UTC.
			SimpleTimeZone lST = new SimpleTimeZone(1 * 3600 * 1000,
			"Europe/Paris", Calendar.MARCH, -1, Calendar.SUNDAY,
					1 * 3600 * 1000, SimpleTimeZone.UTC_TIME, Calendar.OCTOBER, -1, Calendar.SUNDAY,
					1 * 3600 * 1000, SimpleTimeZone.UTC_TIME, 1 * 3600 * 1000);
			Calendar lCal = Calendar.getInstance(lST); // current Paris time
			Calendar lTodayMorning = Calendar.getInstance(lST);
			lTodayMorning.set(Calendar.HOUR_OF_DAY, 5); // defines today's morning @ 5am
			lTodayMorning.set(Calendar.MINUTE, 0);
			lTodayMorning.set(Calendar.SECOND, 0);
			lTodayMorning.set(Calendar.MILLISECOND, 0);
			if (lCal.get(Calendar.HOUR_OF_DAY) >= 2 && lCal.get(Calendar.HOUR_OF_DAY) < 5) {
				return false; // between 2am and 5am, no service
			} else if (lCal.get(Calendar.HOUR_OF_DAY) < 2) {
				lTodayMorning.add(Calendar.DAY_OF_YEAR, -1); // before 2am, today's service began yesterday morning
			}
			// Worked case: at 01:30 on day D the start has moved to D-1 05:00, the clone is set to
			// D-1 02:00, and adding a day gives D 02:00. At 14:00 on D the window is D 05:00 to
			// D+1 02:00.
			Calendar lEndOfService = (Calendar) lTodayMorning.clone();
			lEndOfService.set(Calendar.HOUR_OF_DAY, 2); // service ends at 2am of the day after its start
			lEndOfService.add(Calendar.DAY_OF_YEAR, 1);
			// Both bounds are exclusive, so a post stamped exactly 05:00:00.000 does not count; a
			// null time throws here and ends in the catch, returning false.
			if (time.after(lTodayMorning.getTime()) && time.before(lEndOfService.getTime())) {
				return true; 
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Returns true if the message contains none of the keywords
	 */
	public boolean shouldShowBanner(Context iContext) {
		// With no parsed text there is nothing to match, so the banner is hidden.
		if (message == null) {
			return false;
		}
		HashSet<String> lKeywords = MyRerHelper.getKeywords(iContext);
		// Both sides are lowercased before accents are stripped, so the message "Trafic PERTURBÉ"
		// becomes "trafic perturbe", contains the keyword "perturbé" once reduced to "perturbe",
		// and the method returns false.
		String lMessage = TWNews.replaceAccents(message.toLowerCase());
		// With an empty keyword set the loop does nothing and the banner is shown.
		for (String key : lKeywords) {
			if (lMessage.contains(TWNews.replaceAccents(key.toLowerCase()))) {
				return false;
			}
		}
		return true;
	}
	 
	/**
	 * Maps each listed accented or superscript character to a plain ASCII one and leaves every
	 * other character untouched. No replacement value is itself a key, so the order keySet yields
	 * cannot change the result. The map is rebuilt on each call.
	 */
	private static String replaceAccents(String iInput) {

		HashMap<Character, Character> lReplacements = new HashMap<Character, Character>();
		lReplacements.put('À','A');
		lReplacements.put('Á','A');
		lReplacements.put('Â','A');
		lReplacements.put('Ã','A');
		lReplacements.put('Ä','A');
		lReplacements.put('È','E');
		lReplacements.put('É','E');
		lReplacements.put('Ê','E');
		lReplacements.put('Ë','E');
		lReplacements.put('Í','I');
		lReplacements.put('Ì','I');
		lReplacements.put('Î','I');
		lReplacements.put('Ï','I');
		lReplacements.put('Ù','U');
		lReplacements.put('Ú','U');
		lReplacements.put('Û','U');
		lReplacements.put('Ü','U');
		lReplacements.put('Ò','O');
		lReplacements.put('Ó','O');
		lReplacements.put('Ô','O');
		lReplacements.put('Õ','O');
		lReplacements.put('Ö','O');
		lReplacements.put('Ñ','N');
		lReplacements.put('Ç','C');

		lReplacements.put('ª','A');
		lReplacements.put('º','O');
		lReplacements.put('§','S');
		lReplacements.put('³','3');
		lReplacements.put('²','2');
		lReplacements.put('¹','1');

		lReplacements.put('à','a');
		lReplacements.put('á','a');
		lReplacements.put('â','a');
		lReplacements.put('ã','a');
		lReplacements.put('ä','a');
		lReplacements.put('è','e');
		lReplacements.put('é','e');
		lReplacements.put('ê','e');
		lReplacements.put('ë','e');
		lReplacements.put('í','i');
		lReplacements.put('ì','i');
		lReplacements.put('î','i');
		lReplacements.put('ï','i');
		lReplacements.put('ù','u');
		lReplacements.put('ú','u');
		lReplacements.put('û','u');
		lReplacements.put('ü','u');
		lReplacements.put('ò','o');
		lReplacements.put('ó','o');
		lReplacements.put('ô','o');
		lReplacements.put('õ','o');
		lReplacements.put('ö','o');
		lReplacements.put('ñ','n');
		lReplacements.put('ç','c');
		
		for (Character key : lReplacements.keySet()) {
			iInput = iInput.replace(key, lReplacements.get(key));
		}
		return iInput;         
	}
}

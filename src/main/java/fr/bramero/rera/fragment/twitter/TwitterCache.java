package fr.bramero.rera.fragment.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenbenor.utils.twitter.TWNews;

import java.util.Date;
import java.util.List;

/**
 * Helper pour la gestion du cache Twitter
 */
public class TwitterCache
{
	/** Duree de vies du cache */
	private static final long DATE_CACHE_VALIDATE = 1000*60*60*24; // 24h
	/** nom du store */
	private static final String TWITTER_PREFERENCES = "fr.bramero.rera.fragment.twitter.preferences";
	/** Param Date */
	private static final String PARAMS_TW_TIME = "fr.bramero.rera.fragment.twitter.preferences.time";
	/** Param Data */
	private static final String PARAMS_TW_DATA = "fr.bramero.rera.fragment.twitter.preferences.data";
	
	/**
	 * Retourne la liste des tweets
	 * @param context
	 * @return la liste en cache, ou null si le cache est absent ou expire
	 */
	public static List<TWNews> getTweets(Context context)
	{
		// Any failure, such as malformed JSON, yields null, just like a missing cache.
		try
		{
			SharedPreferences prefs = context.getSharedPreferences(TWITTER_PREFERENCES, Context.MODE_PRIVATE);
			// check if cache is valid
			if ( ! isCacheValid(prefs) )
			{
				return null;
			}
			else
			{
				// get data
				String data = prefs.getString(PARAMS_TW_DATA, null);
				if ( data == null )
				{
					return null;
				}
				else
				{
					GsonBuilder gsonb = new GsonBuilder();
					// This format must match the one in saveTweets, or stored dates no longer
					// parse.
					gsonb.setDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
					Gson gson = gsonb.create();
					return gson.fromJson(data,new TypeToken<List<TWNews>>(){}.getType());
				}
			}
		}
		catch(Exception e)
		{
		}
		return null;
	}
	
	/**
	 * Enregistre la liste des tweets
	 * @param context
	 * @param tweets
	 */
	public static void saveTweets(Context context, List<TWNews> tweets)
	{
		// A null context saves nothing and gives no error.
		if ( context == null )
		{
			return;
		}
		
		SharedPreferences prefs = context.getSharedPreferences(TWITTER_PREFERENCES, Context.MODE_PRIVATE);
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.setDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
		Gson gson = gsonb.create();
		String data = gson.toJson(tweets);
		SharedPreferences.Editor edit = prefs.edit();
		// Data and timestamp go in one edit, so their age is read together.
		edit.putString(PARAMS_TW_DATA, data);
		edit.putLong(PARAMS_TW_TIME, new Date().getTime());
		edit.commit();
	}
	
	/**
	 * Indique si le cache est valide
	 * @param prefs
	 * @return true si le cache a moins de 24h
	 */
	private static boolean isCacheValid(SharedPreferences prefs)
	{
		long time = prefs.getLong(PARAMS_TW_TIME, -1);
		
		// -1 means the cache was never saved.
		if ( time == -1 )
		{
			return false;
		}
		else
		{
			long diff = new Date().getTime() - time;
			// Valid for under 86,400,000 ms (24 h). A stored time later than now gives a negative
			// diff and still counts as valid.
			return diff < DATE_CACHE_VALIDATE;
		}
	}
}

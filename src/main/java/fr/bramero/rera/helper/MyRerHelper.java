/*
 * Loads application settings from a JSON document, either fetched through AlimRER or read back
 * from a private SharedPreferences file where each successful fetch stores it along with its
 * positive_keywords list. Both paths end in setSettingsFromJson, which fills the static fields
 * that isInitialised and isCleanlinessActive report. isInitialisingFromWeb tells whether a fetch
 * is still waiting for its listener. All state is static and shared by every caller.
 */
package fr.bramero.rera.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.bramero.rera.data.AlimRER;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outil d'initialisation pour récupérer les réglages de l'application depuis le settings.json.
 * 
 */
public class MyRerHelper {

	public static synchronized void initFromWeb(final Context context) {
		
		// Raised before the request and lowered in each listener, so it stays true until a
		// response or an error arrives; the synchronized lock covers only starting the request,
		// not the listeners.
		isInitialisingFromWeb = true;
		mAlimRer = new AlimRER();
		
		mAlimRer.getSettings(new Response.Listener<String>() {
			
					@Override
					public void onResponse(String json) {
						// The raw text is stored before it is parsed, so even a response that then
						// fails to parse becomes the copy initFromLocal reads.
						storeSettingsLocally(context, json);
						
						Log.i(MyRerHelper.class.getSimpleName(),"Settings Json retrieved = "+json.replaceAll("[\r\n|\n]", ""));
						setSettingsFromJson(json);
						
						isInitialisingFromWeb = false;
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						e.printStackTrace();
						Log.w(MyRerHelper.class.getSimpleName(),
								"Error connecting to settings.json", e);
						// Only the flag is lowered: settings and cleanlinessActive keep the values
						// of any earlier successful load.
						mIsInitialised = false;
						
						isInitialisingFromWeb = false;
					}
				});
	};
	
	
	/**
	 * Conserve le fichier Json présent dans le settings.json sur le cache du téléphone.
	 * @param context contexte de l'application
	 * @param json contenu du settings.json
	 */
	public static void storeSettingsLocally(Context context, String json){
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
		        PREFS, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor=prefs.edit();
		editor.putString(SETTINGS_JSON_KEY, json);
		
		//Stores positive keywords in sharedPrefs				
		try {
			// If the JSON is invalid or lacks the array, the raw text is still saved below but the
			// previously stored keyword set is left as it was.
			final JSONArray keywords = new JSONObject(json).getJSONArray("positive_keywords");
			HashSet<String> toBeAddedSet = new HashSet<String>();
			for(int i=0; i< keywords.length(); i++){
				toBeAddedSet.add(keywords.getString(i));
			}

			editor.putStringSet(SETTINGS_TWITTER_KEYWORDS, toBeAddedSet);
			
		} catch (Exception e) {}
		
		// apply() returns before the disk write finishes, while readers of the same
		// SharedPreferences already see the new values.
		editor.apply();
	}
	
	/**
	 * Récupère un Json qui a été conservé sur le cache du téléphone.
	 * @param context contexte de l'application
	 * @return le Json conservé, ou une chaîne vide
	 */
	public static String retrieveSettingsLocally(Context context){
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
		        PREFS, Context.MODE_PRIVATE);
		// An empty result, meaning nothing was stored or it was removed, makes setSettingsFromJson
		// mark the helper as not initialised.
		return prefs.getString(SETTINGS_JSON_KEY, "");
	}
	
	public static void removeStoredSettings(Context context){
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
        PREFS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor=prefs.edit();
		editor.remove(SETTINGS_JSON_KEY);
		editor.remove(SETTINGS_TWITTER_KEYWORDS);

		editor.apply();	
	}	
	
	
	public static void saveKeywords(Context context, HashSet<String> keywords){
		// Uses the given context rather than its application context, but the same file name
		// reaches the same stored values; commit() writes synchronously.
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putStringSet(SETTINGS_TWITTER_KEYWORDS, keywords);
		editor.commit();		
	}
	
	public static HashSet<String> getKeywords(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return (HashSet<String>) prefs.getStringSet(SETTINGS_TWITTER_KEYWORDS, new HashSet<String>());				
	}
	
	public static synchronized void initFromLocal(final Context context) {
		String json = retrieveSettingsLocally(context);
		// Unlike initFromWeb, this runs synchronously and leaves isInitialisingFromWeb untouched.
		setSettingsFromJson(json);
	};

	public static class NotInitialisedException extends Exception {
		
		private static final long serialVersionUID = 1L;

		NotInitialisedException() {
			super(
					"MyRer helper is not initialised. Call init method / check logs for volley error");
		}
	}

	/**
	 * Déclenche une exception si les réglages n'ont pas été chargés correctement
	 * 
	 * @throws NotInitialisedException
	 */
	public static void isInitialised() throws NotInitialisedException {
		if (!mIsInitialised) {
			throw new NotInitialisedException();
		}
	}
	
	/**
	 * Retourne si l'Helper est en train d'être initialisé par le web
	 * @return true pendant le chargement depuis le web
	 */
	public static boolean isInitialisingFromWeb(){
		return isInitialisingFromWeb;
	}

	private static boolean mIsInitialised;
	private static AlimRER mAlimRer;
	private static JSONObject settings;

	private static boolean isInitialisingFromWeb = false;
	private static boolean cleanlinessActive;
	
    public static String PREFS = "fr.bramero.rera";
    private static final String SETTINGS_JSON_KEY = PREFS+".SETTINGS_JSON_KEY";
    private static final String SETTINGS_TWITTER_KEYWORDS = PREFS + ".SETTING_TWITTER_KEYWORDS";

	public static void setSettingsFromJson(String json){
		Gson gson = new Gson();

		try {
			// json must not be null: only JsonSyntaxException and JSONException are caught, and
			// both leave mIsInitialised false.
			if(json.equals("")) {
				cleanlinessActive = false;
				throw new JsonSyntaxException("Json string is empty!");
			}
			settings = new JSONObject(json);
			
			// A missing or non-boolean cleanliness_form_enabled throws JSONException after
			// settings has already been replaced, so the helper reports not initialised while
			// holding the new settings object and the old cleanliness flag.
			cleanlinessActive = settings.getBoolean("cleanliness_form_enabled");
			
			mIsInitialised = true;
		} catch (JsonSyntaxException | JSONException e) {
			Log.w(MyRerHelper.class.getSimpleName(),
					"Error with JSON", e);
			mIsInitialised = false;

		}
		
	}

	public static boolean isCleanlinessActive(){
		return cleanlinessActive;
	}
}

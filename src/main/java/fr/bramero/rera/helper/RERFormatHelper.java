/*
 * Formats and parses the clock times, days and durations shown for trains, and inserts line breaks
 * into station names. Each date pattern has one lazily created SimpleDateFormat held in a static
 * field and shared by its format and parse methods, so whichever is called first creates it.
 * Parsed times fall on 1 January 1970 in the default time zone; parseHour2PointForTrainList moves
 * early-morning times to the next day so they sort after late-evening ones.
 */
package fr.bramero.rera.helper;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RERFormatHelper {

    private static  SimpleDateFormat hourFormat;
    private static  SimpleDateFormat hourFormat2Point;
    private static SimpleDateFormat hourSecondFormat;
    private static  SimpleDateFormat dayFormat;



    public static String getHour(Date date) {
        if (hourFormat == null) {
            // Produces text such as "08h05", using the default locale and time zone.
            hourFormat = new SimpleDateFormat("HH'h'mm");
        }

        return hourFormat.format(date);
    }

    public static Date parseHour(String date) throws ParseException {
        if (hourFormat == null) {
            hourFormat = new SimpleDateFormat("HH'h'mm");
        }

        return hourFormat.parse(date);
    }

    public static String getHourSecond(Date date) {
        if (hourSecondFormat == null) {
        	hourSecondFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        }

        return hourSecondFormat.format(date);
    }

    public static Date parseHourSecond(String date) throws ParseException {
        if (hourSecondFormat == null) {
        	hourSecondFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        }

        return hourSecondFormat.parse(date);
    }

    public static String getDay(Date date) {
        if (dayFormat == null) {
            dayFormat = new SimpleDateFormat("dd/MM");
        }

        return dayFormat.format(date);
    }

    public static Date parseDay(String date) throws ParseException {
        if (dayFormat == null) {
            dayFormat = new SimpleDateFormat("dd/MM");
        }

        return dayFormat.parse(date);
    }

    public static String getEstimationTime(float estimationTime) {
        // Seconds become minutes rounded half-up with grouping separators, so 150 seconds gives "3
        // min".
        return String.format(Locale.getDefault(), "%1$,.0f min", (double) (estimationTime / 60));
    }

    public static String getIntervalEstimationTime(float estimationTime) {
    	Log.d("esxtimate", "realtime: " + String.valueOf(estimationTime));
    	// Seconds are rounded up to whole minutes, and the upper bound is 1.2 times that, floored
    	// and raised by one if equal: 130 s gives 3 and floor(3.6)=3, raised to 4, so "3-4 min";
    	// 300 s gives "5-6 min"; negative input clamps to "0-1 min".
    	double minute = Math.ceil(estimationTime / 60);
    	Log.d("esxtimate", "minute: " + String.valueOf(minute));
    	int realMin = (int) Math.floor(minute);
    	Log.d("esxtimate", "realMin: " + String.valueOf(realMin));
    	realMin = realMin < 0 ? 0 : realMin;
    	int  margeMin = (int) Math.floor(realMin * 1.2);
    	Log.d("esxtimate", "margeMin: " + String.valueOf(margeMin));
    	if (margeMin == realMin) margeMin += 1;
        return String.format("%1$,.0f-%2$,.0f min", (float) realMin, (float) margeMin);
        
    }

	public static String getHour2Point(Date date) {
		if (hourFormat2Point == null) {
			hourFormat2Point = new SimpleDateFormat("HH:mm");
		}

		return hourFormat2Point.format(date);
	}

	public static Date parseHour2Point(String date) throws ParseException {
		if (hourFormat2Point == null) {
			hourFormat2Point = new SimpleDateFormat("HH:mm");
		}

		return hourFormat2Point.parse(date);
	}
	
	/**
	 * Parse une Date qui peut être postérieure à minuit.
	 * @param date heure au format HH:mm
	 * @return Date ou null si elle ne peut pas être parsée
	 * @throws ParseException
	 */
	public static Date parseHour2PointForTrainList(String date) throws ParseException {
		if (hourFormat2Point == null) {
			hourFormat2Point = new SimpleDateFormat("HH:mm");
		}
		
		Date parsedDate = null;
		try{
			// Unparseable text returns null rather than throwing, so callers must check the
			// result.
			parsedDate = hourFormat2Point.parse(date);
		} catch (ParseException e){
			return null;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parsedDate);
		// times up to 02:00 belong to the previous service day, so add 24h
		if((calendar.get(Calendar.HOUR_OF_DAY) >= 0 && calendar.get(Calendar.HOUR_OF_DAY) < 2) 
				|| (calendar.get(Calendar.HOUR_OF_DAY) == 2 && calendar.get(Calendar.MINUTE) <=0) ){
			
			calendar.add(Calendar.HOUR_OF_DAY, 24);
			parsedDate = calendar.getTime();
		}

		return parsedDate;
	}
	
	public static String replaceLast(String string, String toReplace, String replacement) {
	    // Replaces only the last occurrence: ("A-B-C", "-", "-\n") gives "A-B-\nC"; no match
	    // returns the input, and an empty toReplace appends the replacement at the end.
	    int pos = string.lastIndexOf(toReplace);
	    if (pos > -1) {
	        return string.substring(0, pos) 
	             + replacement
	             + string.substring(pos + toReplace.length(), string.length());
	    } else {
	        return string;
	    }
	}
	
	public static String cleanupStationName(String stationName) {
		String result = stationName;
		
		// The break after the last hyphen is kept only for names containing none of the listed
		// substrings; those revert to the original, and a name containing "Laye" gets a fixed
		// two-line text because that check comes last.
		result = replaceLast(stationName, "-", "-\n");
		
		if (stationName.contains("Germain")) {
			result = stationName;
		}
		if (stationName.contains("Gaulle")) {
			result = stationName;
		}
		if (stationName.contains("Maur")) {
			result = stationName;
		}
		if (stationName.contains("Chessy")) {
			result = stationName;
		}
		if (stationName.contains("Laye")) {
			result = "Saint-Germain\nen-Laye";
		}
		
		return result;	
	}
	

}

package fr.bramero.rera.helper;

import fr.bramero.rera.R;

import java.util.Calendar;

public class NoTrainsMessageHelper {

	/*
	 * Si le systeme est arrete entre 00h00 et 02:00, on lui dit que le trafic est fini pour la nuit.
	 * Si le systeme est arrete entre 04:45 et 05:30, on lui dit que le trafic commence a 05:30.
	 * Sinon, on lui dit que le systeme n'a pas d'information.
	 */
	
	public static int getNoTrainsMessage(){
		
		int message;
		
		Calendar calendar = Calendar.getInstance();
		if(calendar.get(Calendar.HOUR_OF_DAY) < 2) {
			message = R.string.trafic_no_trains_midnight_two;
		} else if ((calendar.get(Calendar.HOUR_OF_DAY) == 4 && calendar.get(Calendar.MINUTE)>=45)
				|| (calendar.get(Calendar.HOUR_OF_DAY) == 5 && calendar.get(Calendar.MINUTE)<=30)){
			message = R.string.trafic_no_trains_four_six;
		} else {			
			message = R.string.trafic_no_trains;
		}
		
		return message;
	}
	
	/**
	 * Same time windows as getNoTrainsMessage; both must change together.
	 */
	public static String getNoTrainsAnalyticsTag(){
		
		String message;
		
		Calendar calendar = Calendar.getInstance();
		if(calendar.get(Calendar.HOUR_OF_DAY) < 2) {
			message = "trajet_pop_up_fin_service";
		} else if ((calendar.get(Calendar.HOUR_OF_DAY) == 4 && calendar.get(Calendar.MINUTE)>=45)
				|| (calendar.get(Calendar.HOUR_OF_DAY) == 5 && calendar.get(Calendar.MINUTE)<=30)){
			message = "trajet_pop_up_debut_service";
		} else {			
			message = "trajet_pop_up_pas_de_trains";
		}
		
		return message;
	}
}

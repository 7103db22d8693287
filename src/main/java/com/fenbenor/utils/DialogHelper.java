/*
 * Shows a one-button alert dialog or a toast from any Context, catching any exception thrown while
 * building or showing it so a failed message never reaches the caller. The short and long toast
 * methods both hand their duration to durationToaster.
 */
package com.fenbenor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogHelper {

	public static void alertBox(final Context context, final String message) {
		alertBox(context, "", message);
	}

	/**
	 * The dialog cannot be cancelled, so only its OK button closes it, and that button's listener
	 * does nothing else.
	 */
	public static void alertBox(final Context context, final String title, final String message) {
		try {
			new AlertDialog.Builder(context).setMessage(message)
					.setTitle(title)
					.setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		} catch (Exception e) {
			//pas de quoi crasher l'appli
		}

	}

	public static void fastToaster(final Context context, final String pMessage) {
		durationToaster(context, pMessage, Toast.LENGTH_SHORT);
	}

	public static void slowToaster(final Context context, final String pMessage) {
		durationToaster(context, pMessage, Toast.LENGTH_LONG);
	}

	public static void durationToaster(final Context context, final String pMessage, int pDuration) {
		try {
			Toast toastMessage = Toast.makeText(context, pMessage, pDuration);
			toastMessage.show();
		} catch (Exception e) {
			//pas de quoi crasher l'appli
		}

	}

}

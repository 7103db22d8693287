/*
 * Static references to the side menu fragment and main activity, shared app-wide.
 */
package fr.bramero.rera.base;

import fr.bramero.rera.main.RERMainAcitivity;

public class Globals	{
	public static RERBehindMenuFragment menu;
	public static RERMainAcitivity mainActivity;
}

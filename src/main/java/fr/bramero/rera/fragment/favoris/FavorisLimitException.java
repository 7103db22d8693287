/*
 * A checked exception that adds no state beyond its fixed serialization identifier.
 */
package fr.bramero.rera.fragment.favoris;

public class FavorisLimitException extends Exception
{
   private static final long serialVersionUID = 3492945711909447151L;
}

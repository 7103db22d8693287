/*
 * Renders text and asset images into ARGB bitmaps sized for use as OpenGL textures. The two name
 * methods draw a single label onto a transparent 256×256 bitmap and keep each result in a static
 * map keyed by the name passed in, so later calls with the same name get the same Bitmap object
 * back. The info-box path starts in getTextureInfobox, which picks a colour from the type and
 * hands off to getTextureInfoboxWithColour. That method loads a background PNG through
 * getBitmapFromAssets, copies it onto a fresh 512×512 bitmap and stacks several text blocks on top
 * according to the type.
 */
package fr.bramero.rera.opengl;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import fr.bramero.rera.RERApplication;
import fr.bramero.rera.helper.RERFormatHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/****************************************************************************************************************/
/* ******************************************** OPENGL HELPER  ****************************************************/
/****************************************************************************************************************/


public class OpenGLHelper
{
    // Defines
    private static Map<String, Bitmap> textureNameCache = null;
    /**
     * Each map is created on the first call of its getter and is never cleared, so a bitmap stays
     * cached for the life of the process. The station map is keyed by the raw name, not the
     * cleaned-up one.
     */
    private static Map<String, Bitmap> textureNameTrainCache = null;


	// getTextureNameStation
    public static Bitmap getTextureNameStation( final String sName )
    {
        Log.w( "OpenGLHelper", "getTextureNameStation"+sName );
        Log.w( "OpenGLHelper", "cname ==null "+(sName == null) );
        // Created on first use, so no initialisation call is needed before the first lookup.
        if( OpenGLHelper.textureNameCache == null )
            OpenGLHelper.textureNameCache = new HashMap< String, Bitmap >();

        // Get cached Bitmap
        Bitmap bitmap = OpenGLHelper.textureNameCache.get( sName );
        Log.i( "OpenGLHelper","	bitmap == null = " + (bitmap == null) );

        // Checking cache integrity
        if( bitmap == null )
        {
            // Basic defines
            final String stationName = RERFormatHelper.cleanupStationName( sName );
            // The font, colour and size are fixed here, so every station label looks the same
            // except for the size rule on the next lines.
            final Typeface font = Typeface.create( "Arial", Typeface.BOLD );

            // Creating TextPaint
            final TextPaint textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
            Log.i( "OpenGLHelper", "	textPaint == null = " + (textPaint == null) );
            textPaint.setStyle( Style.FILL );
            textPaint.setColor( Color.rgb( 18, 69, 158 ) );
            textPaint.setTypeface( font );
            // Only a cleaned name exactly equal to the literal compared here is drawn at 26
            // instead of 33.
            textPaint.setTextSize( stationName.equals( "Ache\u0300res Grand Cormier" ) ? 26 : 33 );
            textPaint.bgColor = Color.BLUE;

            // Creating StaticLayout
            final StaticLayout textLayout = new StaticLayout( stationName, textPaint, 256, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
            Log.i( "OpenGLHelper", "	mTextLayout == null = " + (textPaint == null) );

            // Creating Bitmap
            bitmap = Bitmap.createBitmap( 256, 256, Bitmap.Config.ARGB_8888 );
            Log.i( "OpenGLHelper", "	Created new bitmap; bitmap == null = " + (bitmap == null) );
            // Stored before drawing. The map holds this same object, so the text drawn below is
            // also present in the cached entry.
            OpenGLHelper.textureNameCache.put( sName, bitmap );

            // Generating Canvas
            Canvas canvas = new Canvas( bitmap );
            // Both fills use a colour with zero alpha, so the background stays transparent and
            // only the glyphs are opaque.
            canvas.drawColor( 0x00000000 );
            Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
            paint.setStyle( Style.FILL );
            paint.setColor( 0x00000000 );
            canvas.drawPaint( paint );

            canvas.save();
            // The layout width equals the canvas width, so x works out to 256/2 − 256/2 = 0. For a
            // text block 40 high, y is (256 − 40) / 4 = 54 in integer arithmetic.
            canvas.translate( ( canvas.getWidth() / 2 - textLayout.getWidth() / 2 ),
                    ( canvas.getHeight() - textLayout.getHeight() ) / 4 );
            // Applied after the translate, so the offset stays in bitmap pixels while the glyphs
            // are drawn twice as tall. A 40-high block then covers rows 54 to 134.
            canvas.scale( 1, 2 );
            textLayout.draw( canvas );
            // Undoes the translate and scale so they do not carry over to any later drawing on
            // this canvas.
            canvas.restore();
        }

        // On a cache hit, the stored bitmap is returned without any redrawing.
        return bitmap;
    }

    
	// getTextureNameTrain
	public static Bitmap getTextureNameTrain( final String sName )
	{
        Log.w( "OpenGLHelper", "getTextureNameTrain"+sName );

		// Same lazy-cache scheme as the station textures, but kept in a separate map so a train
		// name and a station name with the same text do not collide.
		if( OpenGLHelper.textureNameTrainCache == null )
            OpenGLHelper.textureNameTrainCache = new HashMap< String, Bitmap >();

		// Get cached Bitmap
		Bitmap bitmap = OpenGLHelper.textureNameTrainCache.get( sName );
   
		// Checking cache integrity
	   	if( bitmap == null )
		{
		   	// Basic defines
		    final Typeface font = Typeface.create( "Arial", Typeface.BOLD );
		        		
			// Creating TextPaint		        	
		    final TextPaint textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
		    textPaint.setStyle( Style.FILL );
		    // Black, size 40 and centred, unlike the blue left-aligned station label. The name is
		    // also used as given, without cleanup.
		    textPaint.setColor( Color.rgb( 0, 0, 0 ) );
		    textPaint.setTypeface( font );
		    textPaint.setTextSize( 40 );
		    textPaint.bgColor = Color.BLUE;

			// Creating StaticLayout
		    final StaticLayout textLayout = new StaticLayout( sName, textPaint, 256, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );

			// Creating Bitmap        	
		    bitmap = Bitmap.createBitmap( 256, 256, Bitmap.Config.ARGB_8888 );
		    // Cached before drawing, as for station labels, so the stored entry receives the text
		    // drawn below.
		    OpenGLHelper.textureNameTrainCache.put( sName, bitmap );

			// Generating Canvas		        		        	
		    Canvas canvas = new Canvas( bitmap );
		    canvas.drawColor( 0x00000000 );
		    Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
		    paint.setStyle( Style.FILL );
		    paint.setColor( 0x00000000 );
		    canvas.drawPaint( paint );

		    canvas.save();
		    // Uses the same placement as the station label: x is 0 because both widths are 256,
		    // and y is a quarter of the spare height, before the vertical scale of 2.
		    canvas.translate( ( canvas.getWidth() / 2 - textLayout.getWidth() / 2 ), ( canvas.getHeight() - textLayout.getHeight() ) / 4 );
		    canvas.scale( 1, 2 );
		    textLayout.draw( canvas );
		    canvas.restore();
	   	}

        // Returns the cached or newly drawn bitmap. The caller gets the shared instance, not a
        // copy.
        return bitmap;
    }

    // static
    public static Bitmap getBitmapFromAssets( final String sName )
    {
        // Depends on the application context already being available from RERApplication.
        final Context context = RERApplication.getAppContext();
        final AssetManager assetManager = context.getAssets();
        Bitmap bitmap;

        // Loading
        try( InputStream istr = assetManager.open( sName ) )
        {
            // The try-with-resources block closes the asset stream whether or not decoding
            // succeeds.
            bitmap = BitmapFactory.decodeStream( istr );
        }
        catch( IOException e ) {
            Log.e( "CPPGLK", "ERROR LOADING ASSET : OPENGLHelper" );
            // Callers receive null when the asset cannot be opened, so the failure is only
            // reported in the log.
            bitmap = null;
        }

        return bitmap;
    }

    
	// getTextureInfoBox
	public static Bitmap getTextureInfobox( final int type, final String sTrainName, final String sDirection, final String infoPassage, final String heure, int icon, String mission )
	{
        int r, g, b;

        // Type 1 gets blue (18, 69, 158) and every other type gets green (104, 184, 100). This
        // colour is only used for the time text at the bottom of the box.
        if( type != 1 )
        {
            r = 104;
            g = 184;
            b = 100;
        }
        else
        {
            r = 18;
            g = 69;
            b = 158;
        }

        return OpenGLHelper.getTextureInfoboxWithColour( type, sTrainName, sDirection, infoPassage, heure, r, g, b, icon, mission );
    }
    
	public static Bitmap getTextureInfoboxWithColour( final int type, final String sTrainName, final String sDirection, final String infoPassage, final String heure, int r, int g, int b, int icon, String mission )
	{
        // The station text shown in the box is the cleaned direction with the "Direction " prefix
        // removed.
        final String sName = RERFormatHelper.cleanupStationName( sDirection ).replace( "Direction ", "" );
        Bitmap base;
        Bitmap bitmap;
        String textureName = "";
        final String texturePrefix = "textureBoxInfoTrain";
        String sInfo = "";

        Log.e( "CPPGLK","Load info box " + sTrainName + icon );
        Log.e( "CPPGLK", "infoPassage" + infoPassage );

        // Each type chooses both the message text and the background PNG. For types 2 to 6,
        // infoPassage must not be null because isEmpty is called on it.
        if( type == 1 )
        {
            sInfo = "Ce train\nne dessert pas\nvotre " + mission;
            // A train name containing "SNCF" swaps the mission-based message for a fixed one. This
            // requires sTrainName to be non-null for type 1.
            if( sTrainName.contains( "SNCF" ) )
                sInfo = "Ce train\nest bientôt\nen circulation.";

            // update reference
            r = 18;
            // Type 1 always forces the blue time colour, whatever r, g and b the caller passed in.
            g = 69;
            b = 158;
            textureName = texturePrefix + "Fantome" + "NoHeader";
        }

        if( type == 2 ) {
            sInfo = "Ce train a\ndépassé votre\ndestination";
            // An empty infoPassage selects the "NoHeader" variant of the background, with no area
            // for the passage text.
            textureName = "textureBoxInfoTrainFantome" + ( infoPassage.isEmpty() ? "NoHeader" : "" );
        }

        if( type == 3 ) {
            sInfo = "Arrivée à\ndestination dans";
            textureName = "textureBoxInfoTrainSuivre" + ( infoPassage.isEmpty() ? "NoHeader" : "" ) + "NoFollow";
        }

        if( type == 4 ) {
            sInfo = "Durée du\ntrajet estimée";
            textureName = "textureBoxInfoTrainSuivre" + ( infoPassage.isEmpty() ? "NoHeader" : "" ) + "NoFollow";
        }

        if( type == 5 ) {
            sInfo = "Arrivée à\ndestination dans";
            textureName = "textureBoxInfoTrainSuivre" + ( infoPassage.isEmpty() ? "NoHeader" : "" ) + "NoFollow";
        }

        if( type == 6 ) {
            sInfo = "Durée du\ntrajet estimée";
            // The condition is written inverted here, but it selects the same names as for types 3
            // to 5.
            textureName = "textureBoxInfoTrainSuivre" + ( !infoPassage.isEmpty() ? "" : "NoHeader" ) + "NoFollow";
        }


        // Ouverture du Bitmap de base
        base = OpenGLHelper.getBitmapFromAssets( textureName + ".png" );

        // Creating Bitmap
        bitmap = Bitmap.createBitmap( 512, 512, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        canvas.drawColor( 0x00000000 );
        // The background is drawn at its natural size from the top-left corner, before any scaling
        // is applied.
        canvas.drawBitmap( base, 0, 0, null );

        // Preparing canvas
        canvas.save();

        // Creating TextPaint
        final Typeface font = Typeface.create( "Arial", Typeface.BOLD );
        final TextPaint textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
        textPaint.setStyle( Style.FILL );
        textPaint.setColor( Color.rgb( 18, 69, 158 ) );
        textPaint.setTypeface( font );
        textPaint.setTextSize( 80 );
        textPaint.bgColor = Color.BLUE;

        // From here on, drawing uses a 197×330 layout space stretched over the 512×512 bitmap.
        // Each 197-wide layout therefore spans the full width, and a translate of 80 moves down
        // about 124 pixels.
        canvas.scale( 512.0f / 197.0f, 512.0f / 330.0f );
        StaticLayout textLayout;

        // Draw infos
        // ============
        if( type == 1 )
        {
            textPaint.setTextSize( 28 );
            textPaint.setColor( Color.rgb( 0, 0, 0 ) );
            textLayout = new StaticLayout( sTrainName, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );
            // Each translate adds to the previous ones, so the blocks land at y = 80, 110, about
            // 166.7 and about 260 in layout units.
            canvas.translate( 0, 80 );
            textLayout.draw( canvas );

            textPaint.setTextSize( 20 );
            textPaint.setColor( Color.rgb( 19, 70, 158 ) );
            // The negative extra spacing of -5 pulls wrapped lines of the station name closer
            // together.
            textLayout = new StaticLayout( sName, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, -5.0f, false );
            canvas.translate( 0, 30 );
            textLayout.draw( canvas );

            textPaint.setTextSize( 24 );
            textPaint.setColor( Color.rgb( 85, 85, 85 ) );
            textLayout = new StaticLayout( sInfo, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );
            canvas.translate( 0, 170 / 3f );
            textLayout.draw( canvas );

            textPaint.setTextSize( 20 );
            textPaint.setColor( Color.rgb( r, g, b ) );
            textLayout = new StaticLayout( heure, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );
            // This block is drawn in r, g, b, which for type 1 is always blue.
            canvas.translate( 0, 280 / 3f );
            textLayout.draw( canvas );
        }

        // ============
        if( type == 2 )
        {
            textPaint.setTextSize( 24 );
            textPaint.setColor( Color.rgb( 0, 0, 0 ) );
            textLayout = new StaticLayout( sTrainName, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );
            canvas.translate( 0, 80 );
            textLayout.draw( canvas );

            textPaint.setTextSize( 16 );
            textPaint.setColor( Color.rgb( 19, 70, 158 ) );
            textLayout = new StaticLayout( sName, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, -5.0f, false );
            canvas.translate( 0, 100 / 3f );
            textLayout.draw( canvas );

            textPaint.setTextSize( 20 );
            textPaint.setColor( Color.rgb( 85, 85, 85 ) );
            textLayout = new StaticLayout( sInfo, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );
            // For type 2, the blocks end up at y = 80, about 113.3 and about 203.3, and no time
            // text is drawn.
            canvas.translate( 0, 270 / 3f );
            textLayout.draw( canvas );
        }

        // ============
        if ( type == 3 || type == 5 )
        {
            textPaint.setTextSize( 36 );
            // Passage text longer than 8 characters drops to size 28 so it is more likely to fit
            // across the 197 width.
            if ( infoPassage.length() > 8 )
            {
                textPaint.setTextSize( 28 );
            }

            textPaint.setColor( Color.rgb( 255, 255, 255 ) );
            textLayout = new StaticLayout( infoPassage, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, -5.0f, false );
            // The number of wrapped lines decides the vertical offsets of this block and of
            // everything drawn below it.
            final int numPassageLine = textLayout.getLineCount();
            if ( numPassageLine > 1 )
            {
                // Together with the correction after drawing, the running offset is 10 for
                // multi-line passage text and about 3.3 for a single line.
                canvas.translate( 0, 20 / 3f );
            }
            else
                canvas.translate( 0, 40/3f );
            textLayout.draw( canvas );

            // This correction shifts every later block down, so the train name sits at y = 98 for
            // multi-line passage text or about 91.3 for a single line.
            if ( numPassageLine > 1 )
            {
                canvas.translate( 0, 10 / 3f );
            }
            else
                canvas.translate( 0, -30 / 3f );


            textPaint.setTextSize( 28 );
            textPaint.setColor( Color.rgb( 0, 0, 0 ) );
            textLayout = new StaticLayout( sTrainName, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );
            // Later blocks follow at offsets of 38, about 56.7 and about 57.3 from here.
            canvas.translate( 0, 264 / 3f );
            textLayout.draw( canvas );

            textPaint.setTextSize( 20 );
            textPaint.setColor( Color.rgb( 19, 70, 158 ) );
            textLayout = new StaticLayout( sName, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, -5.0f, false );
            canvas.translate( 0, 114 / 3f );
            textLayout.draw( canvas );

            textPaint.setTextSize( 20 );
            textPaint.setColor( Color.rgb( 85, 85, 85 ) );
            textLayout = new StaticLayout( sInfo, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, -5.0f, false );
            canvas.translate( 0, 170 / 3f );
            textLayout.draw( canvas );

            textPaint.setTextSize( 32 );
            textPaint.setColor( Color.rgb( r, g, b ) );
            textLayout = new StaticLayout( heure, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );
            // The time text is drawn last, at size 32, in the colour chosen by the caller or by
            // type 1.
            canvas.translate( 0, 172 / 3f );
            textLayout.draw( canvas );
        }

        // ============
        if ( type == 4 || type == 6 )
        {

            textPaint.setTextSize( 36 );
            // These types shrink long passage text further than types 3 and 5 do, to size 24
            // instead of 28.
            if ( infoPassage.length() > 8 )
            {
                textPaint.setTextSize( 24 );
            }

            textPaint.setColor( Color.rgb( 255, 255, 255 ) );
            textLayout = new StaticLayout( infoPassage, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, -5.0f, false );
            final int numPassageLine = textLayout.getLineCount();
            // A single line starts lower, at 20, than a multi-line block, which starts at about
            // 6.7.
            if ( numPassageLine > 1 )
            {
                canvas.translate( 0, 20 / 3f );
            }
            else
                canvas.translate( 0, 60/3f );
            textLayout.draw( canvas );


            textPaint.setTextSize( 28 );
            textPaint.setColor( Color.rgb( 0, 0, 0 ) );
            textLayout = new StaticLayout( sTrainName, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );
            // The two branches put the train name at about 91.3 for multi-line passage text and at
            // 88 for a single line, since 20/3 + 254/3 = 274/3 and 60/3 + 204/3 = 264/3.
            if ( numPassageLine > 1 )
            {
                canvas.translate( 0,  254 / 3f );
            }
            else
                canvas.translate( 0, 204 / 3f );
            textLayout.draw( canvas );

            textPaint.setTextSize( 20 );
            textPaint.setColor( Color.rgb( 19, 70, 158 ) );
            textLayout = new StaticLayout( sName, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, -5.0f, false );
            canvas.translate( 0, 114 / 3f );
            textLayout.draw( canvas );

            textPaint.setTextSize( 20 );
            textPaint.setColor( Color.rgb( 85, 85, 85 ) );
            textLayout = new StaticLayout( sInfo, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, -5.0f, false );
            canvas.translate( 0, 170 / 3f );
            textLayout.draw( canvas );

            textPaint.setTextSize( 32 );
            textPaint.setColor( Color.rgb( r, g, b ) );
            textLayout = new StaticLayout( heure, textPaint, 197, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false );
            canvas.translate( 0, 172 / 3f );
            textLayout.draw( canvas );
        }

        // A new bitmap is returned on every call, because info boxes are not cached.
        return bitmap;
    }

}

/*
 * Java side of a native OpenGL map engine loaded from the "renderer" library. The GLSurfaceView
 * callbacks forward to native init, viewport, update and draw calls, and the public native methods
 * let the app push trains, itinerary, weather, location and touch input into the engine. There is
 * one process-wide instance, obtained through getInstance. On a surface change in portrait, the
 * renderer reads the current path and app mode from RERObservableData, sends the itinerary once
 * per distinct path, and then tells the listener that loading has finished. Drawing is capped near
 * 30 frames per second.
 */
package fr.bramero.rera.opengl;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import com.fenbenor.utils.log.Log;

import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.observer.RERObservableData;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Created lazily by getInstance; the constructor is private, so nativeInit runs once per
	 * process.
	 */
	private static NativeRenderer sharedInstance = null;
	private int lastOrientation = -1;
	/**
	 * These fields hold the renderer's loading state across callbacks.
	 */
	private boolean isPathLoaded = false;
	/**
	 * Holds the description of the path last sent to the engine; onResume empties it to force a
	 * resend.
	 */
	private String lastPath;
	/**
	 * Stays false until the first onSurfaceChanged and gates nativeSetWeatherIfPossible.
	 */
	public boolean canLoadWeather = false;

	private NativeRenderer() {
		super();
		nativeInit();
		// 1000 / 30 is about 33.3, which is truncated to a 33 ms frame budget.
		interval = (long) (1000.0f / 30.0f);
		startTime = System.currentTimeMillis();
	}

	// gestion FPS
	private long interval;
	private long startTime, endTime;
	private long timeForOneFrame;

	/**
	 * Example: if 10 ms passed since the last call, the thread sleeps 23 ms; if 40 ms passed, it
	 * does not sleep. startTime is reset after the sleep, so timeForOneFrame measures only the
	 * work between calls.
	 */
	public void limit() {
		endTime = System.currentTimeMillis();
		timeForOneFrame = endTime - startTime;

		if (timeForOneFrame < interval) {
			try {
				Thread.sleep(interval - timeForOneFrame);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		startTime = System.currentTimeMillis();
	}

	/**
	 * FPS
	 */
	public int getFPS() {
		// Guards the division before the first frame and for frames under 1 ms. For example, a 25
		// ms frame gives 40.
		if (timeForOneFrame <= 0) {
			return 0;
		}
		return (int) (1000 / timeForOneFrame);
	}

	// pref threadsafe
	public static NativeRenderer getInstance( Context context) {
		// Double-checked locking avoids taking the lock once the instance exists; the context
		// argument is not used.
		if (NativeRenderer.sharedInstance == null) {
			synchronized (NativeRenderer.class) {
				if (NativeRenderer.sharedInstance == null) {
					NativeRenderer.sharedInstance = new NativeRenderer();
				}
			}
		}

		return NativeRenderer.sharedInstance;
	}



	public void onPause() {
		nativePause();
	}

	/**
	 * An empty lastPath makes the next portrait onSurfaceChanged resend the itinerary. The
	 * listener is told that loading has started and is told it finished at the end of
	 * onSurfaceChanged.
	 */
	public void onResume() {
		nativeStart();

		//Si l'utilisateur revient, lance un nouveau renderer
		lastPath = "";

		if( mRERRendererListener != null ){
			mRERRendererListener.onOPENGLBeginLoad();
		}
	}

	public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
		nativeInitContext();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		nativeUpdate();
		nativeDrawFrame();

		limit(); // a virer
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);

		// Example: 1080x1920 gives a ratio of 0.5625, so the frustum spans -0.5625 to 0.5625
		// horizontally.
		float ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);

		//Notification au moteur de la taille de l'écran
		nativeViewport(width, height);

		// The itinerary is sent to the engine only in portrait; landscape sets orientation 0 and
		// skips it.
		if( width > height ){
			Log.v("ORIENTATION_LANDSCAPE");
			nativeSetOrientation( 0 );
		}
		else {
			Log.v("ORIENTATION_PORTRAIT");
			nativeSetOrientation( 1 );

			Path currentPath = RERApplication.getObservalbleData().getCurrentPath();
			if( currentPath != null ) {

				// Comparing descriptions avoids resending the same itinerary on every surface
				// change. The first comparison against a null lastPath returns false, so the
				// itinerary is sent.
				if (!currentPath.getDescription().equals( lastPath )) {
					Stop depart = currentPath.getFromStop();
					Stop arrivee = currentPath.getToStop();

					// Direction is 1 when the direction identifier is "A", compared
					// case-insensitively, and 0 for any other identifier.
					int direction = (currentPath.getDirection().getIdentifier().equalsIgnoreCase("A")) ? 1 : 0;
					if( RERApplication.getObservalbleData().getAppMode() == RERObservableData.APP_MODE.Perturbation ){
						// In perturbation mode, empty stop ids and direction -1 replace the real
						// itinerary.
						nativeSetItinerary("","",-1);
					}
					else {
						nativeSetItinerary(depart.getIdentifier(), arrivee.getIdentifier(), direction);
					}
					// Recorded in both modes, so switching mode alone does not resend until
					// lastPath is reset.
					lastPath = currentPath.getDescription();
				}
			}

		}

		//RAZ de l'indicateur GRAPHIQUE de chargement
		if( mRERRendererListener != null ){
			// Called in both orientations, which ends the loading indicator started in onResume.
			mRERRendererListener.onOPENGLFinishedLoad();
		}

		//Dès le premier affichage, permission de charger la météo
		canLoadWeather = true;

	}

	private RERRendererListener mRERRendererListener;
	public void setRendererListener( RERRendererListener listener ){
		mRERRendererListener = listener;
	}
	public RERRendererListener getRendererListener(){
		return mRERRendererListener;
	}



	/**
	 * Weather received before the first surface change is dropped, not queued, so callers must
	 * send it again later.
	 */
	public void nativeSetWeatherIfPossible(String weatherCode){
	    if( canLoadWeather )
	        nativeSetWeather(weatherCode);
    }

	// JNI
	private native void nativeInit();

	private native void nativeInitContext();

	private native void nativeViewport( int width, int height );

	private native void nativeDrawFrame();

	private native void nativeStart();

	private native void nativePause();

	private native void nativeUpdate();

	public native void nativeClearTrains();
	public native void nativePrepareTrains();
	public native void nativeAddTrain(String trainID, String fromStopId, String toStopId, float progress, int direction );
	public native void nativeFollowTrain( String trainID );
	public native void nativeAddSpeedIndicator(String trackId, float estimated, float theoretical);
	public native void nativeClearSpeedIndicator();
	public native void nativeSetVelocity(float vx, float vy);
	public native void nativeSetTouch(float x, float y);
	public native void nativeSetZoomIn();
	public native void nativeSetScale( float scale );

	public native void nativeSetItinerary( String fromStopId, String toStopId, int direction );
	public native void nativeSetOrientation( int value ); // 0 landscape, 1 portrait

	public native void nativeSetTrainInfo( int state, String entry1, String entry2, String entry3, String entry4, boolean icon, String mission );
	public native void nativeSetTrainInfoWithColour( int state, String entry1, String entry2, String entry3, String entry4, int red, int green, int blue, boolean icon, String mission );

	//Loads the different textures for the sky according to weather
	public native void nativeSetWeather(String codeMeteo);


	public native void nativeSetLocation(float latitude, float longitude);
	/**
	 * Indique si le moteur OpenGL propose la légende où non
	 * @return {@code true} si la légende peut être affichée/proposée à l'utilisateur, {@code false} dans le cas contraire.
	 */
	public native boolean nativeShouldShowLegend();

	static {
		// Runs when the class is initialized, before the constructor's nativeInit, so every native
		// method is linked before use.
		System.loadLibrary("renderer");
	}

	public native void nativeSetDelegate(Object object);

	public native void setAssetManager(AssetManager manager);

	public native void nativeSetViewType(int viewType);
}

/*
 * Hosts an OpenGL ES 2 surface drawn by the shared NativeRenderer singleton, and turns pinch, tap,
 * double-tap and scroll gestures into native scale, touch, zoom and velocity calls. While resumed
 * it observes the application's observable data and forwards path, location, followed-train and
 * real-time messages to the renderer. A real-time update rebuilds speed indicators and train
 * positions, then chains two asynchronous requests, for the current path's stop passages and for
 * each train's passages, to give each train a numeric state and send its display text and colour.
 * The followed train flows both ways: from the observer into native code, and from native code
 * back through setFollowTrain and a Handler into the observable, with two flags stopping the loop.
 */
package fr.bramero.rera.opengl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.GestureDetectorCompat;

import com.fenbenor.utils.MSTVString;
import com.fenbenor.utils.log.Log;

import fr.bramero.rera.R;
import fr.bramero.rera.RERApplication;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.TrainTimeStatus;
import fr.bramero.rera.data.models.Itinerary;
import fr.bramero.rera.data.models.Model;
import fr.bramero.rera.data.models.Path;
import fr.bramero.rera.data.models.PathTravelTime;
import fr.bramero.rera.data.models.RealTimeData;
import fr.bramero.rera.data.models.SlowRules;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.data.models.StopPassage;
import fr.bramero.rera.data.models.StopPassages;
import fr.bramero.rera.data.models.Track;
import fr.bramero.rera.data.models.TrackTraveTime;
import fr.bramero.rera.data.models.Train;
import fr.bramero.rera.data.models.TrainPassage;
import fr.bramero.rera.data.models.TrainPassages;
import fr.bramero.rera.data.models.Weather;
import fr.bramero.rera.helper.HelperUtils;
import fr.bramero.rera.helper.RERFormatHelper;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.observer.RERObservableData;
import fr.bramero.rera.observer.RERObserverMessage;
import fr.bramero.rera.popup.RERPopupHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RERSurfaceView extends GLSurfaceView implements Observer {

	/**
	 * Both detectors get every event from onTouchEvent; the scale detector drives ScaleListener
	 * and the tap detector drives TapListener.
	 */
	private ScaleGestureDetector mScaleDetector;
	private GestureDetectorCompat mTapDetetor;

	/**
	 * Running pinch zoom, multiplied by each scale step and sent whole to native code; it starts
	 * at 1 and is clamped to 0.1..3.0 on every step.
	 */
	private float mScaleFactor = 1.0f;
	private Context mContext;
	/**
	 * True while a pinch is in progress so that onScroll skips panning; cleared in onScaleEnd.
	 */
	private boolean isScaling = false;

	/**
	 * Train id of the path's first stop passage when no train is followed; reset to empty before
	 * each fetch and compared in state 4 handling.
	 */
	private String firstTrain = "";
	/**
	 * Set on resume and on each new path; cleared once the first train is drawn in state 4.
	 */
	private boolean      isFirstDisplaySinceNewPath = false;
	/**
	 * Past-destination flag per train id, written by the first callback of getTrainsInfos and read
	 * by the second; entries persist across updates.
	 */
	private Map<String, Boolean> isAfterTrain = new HashMap<String, Boolean>();

	/**
	 * Requests a GLES 2 context and, by passing false, an EGL config without a depth buffer; both
	 * must come before setRenderer, as GLSurfaceView requires. The view is then registered as the
	 * native delegate of the singleton renderer.
	 */
	public RERSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(false);
		mContext = context;
        NativeRenderer.getInstance(mContext).setAssetManager(context.getAssets());
		NativeRenderer.getInstance(mContext).nativeSetDelegate(this);
		this.setRenderer(NativeRenderer.getInstance(mContext));
		setBackgroundColor(this.getResources().getColor(android.R.color.transparent));

		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mTapDetetor = new GestureDetectorCompat(context, new TapListener());
	}


	/**
	 * Inflation constructor; same setup as above, except that true asks for an EGL config with a
	 * depth buffer.
	 */
	public RERSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(true);
		mContext = context;
        NativeRenderer.getInstance(mContext).setAssetManager(context.getAssets());
		NativeRenderer.getInstance(mContext).nativeSetDelegate(this);
		this.setRenderer(NativeRenderer.getInstance(mContext));
		setBackgroundColor(this.getResources().getColor(android.R.color.transparent));

		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mTapDetetor = new GestureDetectorCompat(context, new TapListener());
	}
	/**
	 * The listener is kept on the renderer singleton, so every view sharing that renderer shares
	 * it.
	 */
	public void setRendererListener(RERRendererListener rlistener) {
		NativeRenderer.getInstance(mContext).setRendererListener(rlistener);
	}
	public RERRendererListener getRendererListener() {
		return NativeRenderer.getInstance(mContext).getRendererListener();
	}


	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			if (NativeRenderer.getInstance(mContext).getRendererListener() != null) {
				NativeRenderer.getInstance(mContext).getRendererListener().onOPENGLTouchBegin();
			}
			isScaling = true;
			// Example: a factor of 2.5 times a step of 1.4 gives 3.5; the span is growing, so the
			// clamp below brings it to 3.0.
			mScaleFactor *= detector.getScaleFactor();
			Log.v("onScale(before): " + mScaleFactor);

			// Don't let the object get too small or too large.
			if ( detector.getPreviousSpan() > detector.getCurrentSpan() ) {
				mScaleFactor = Math.max(0.1f, mScaleFactor);
			} else {
				mScaleFactor = Math.min(mScaleFactor, 3.0f);
			}

			Log.v("onScale: " + mScaleFactor);
			NativeRenderer.getInstance(mContext).nativeSetScale(mScaleFactor);

			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
			// Lets scrolling drive panning again once the pinch is over.
			isScaling = false;
		}
	}

	private class TapListener extends GestureDetector.SimpleOnGestureListener {
		public void onLongPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			// Coordinates are halved before reaching native code; a tap at (400, 600) is sent as
			// (200, 300).
			NativeRenderer.getInstance(mContext).nativeSetTouch(e.getX() / 2, e.getY() / 2);
			return true;
		}

		public boolean onDoubleTap(MotionEvent e) {
			NativeRenderer.getInstance(mContext).nativeSetZoomIn();
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// Touch-begin is reported even while a pinch is active, before the early return.
			if (NativeRenderer.getInstance(mContext).getRendererListener() != null)
				NativeRenderer.getInstance(mContext).getRendererListener().onOPENGLTouchBegin();

			if (isScaling)
				return true;

			// Distance is scaled by 1/150 into a velocity whose signs flip with orientation; a
			// scroll of (30, 15) becomes (0.2, -0.1) in portrait and (-0.2, 0.1) in landscape.
			if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				NativeRenderer.getInstance(mContext).nativeSetVelocity(distanceX/150, -distanceY/150);
			}
			else {
				NativeRenderer.getInstance(mContext).nativeSetVelocity(-distanceX/150, distanceY/150);
				// The native legend decision is only logged here.
				boolean shouldShowLegend = NativeRenderer.getInstance(mContext).nativeShouldShowLegend();
				if (shouldShowLegend) {
					Log.v("SHOULD SHOW LEGEND");
				} else {
					Log.v("SHOULD HIDE LEGEND");
				}
			}

			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see each event before anything else, so pinch and tap state stay in step;
		// returning true keeps the rest of the gesture coming to this view.
		mScaleDetector.onTouchEvent(event);
		mTapDetetor.onTouchEvent(event);
		int action = event.getActionMasked();
		// Touch-end is reported on UP or CANCEL, matching the touch-begin sent from onScale and
		// onScroll.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& NativeRenderer.getInstance(mContext).getRendererListener() != null)
			NativeRenderer.getInstance(mContext).getRendererListener().onOPENGLTouchEnd();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size from each spec is taken regardless of its mode, so an UNSPECIFIED spec gives
		// its raw size, which may be 0.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * The host must call this; it pauses the renderer and stops observing, so no data messages
	 * reach native code while paused.
	 */
	public void onPause() {
		super.onPause();
		NativeRenderer.getInstance(mContext).onPause();
		RERApplication.getObservalbleData().deleteObserver(this);
	}

	/**
	 * Mirrors onPause; java.util.Observable ignores a repeat addObserver for the same object, and
	 * the weather is refreshed straight away.
	 */
	public void onResume() {
		super.onResume(); 
        NativeRenderer.getInstance(mContext).onResume();

		RERApplication.getObservalbleData().addObserver(this);

		isFirstDisplaySinceNewPath = true;
		updateWeather();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reasserts the followed train to native code after a configuration change.
		resetFollowedTrain();
	}

	/**
	 * Time in milliseconds of the last no-trains popup; starting at 0 lets the first call show it.
	 */
	private Long mNoTrainsPopupTime=0L;

	@Override
	public void update(Observable observable, Object data) {
		// Messages of other types are ignored, and UPDATE_CURRENT_ITINERARY needs no action here.
		if (data instanceof RERObserverMessage) {
			RERObserverMessage msg = (RERObserverMessage) data;
			if (msg.getMessageCode() == RERObserverMessage.TRIGGER_REALTIME_UPDATE) {
				realTimeUpdate();
			} else if (msg.getMessageCode() == RERObserverMessage.UPDATE_CURRENT_ITINERARY) {
			} else if (msg.getMessageCode() == RERObserverMessage.UPDATE_CURRENT_PATH) {
				isFirstDisplaySinceNewPath = true;

				// The current path is dereferenced without a check, so one must be set before this
				// message is sent.
				Path path = RERApplication.getObservalbleData().getCurrentPath();

				Stop fromStop = path.getFromStop();
				Stop toStop = path.getToStop();
				// A direction identifier of "A" in any case becomes 1; any other value becomes 0.
				boolean isDirectionA = false;
				if (path.getDirection().getIdentifier().equalsIgnoreCase("A"))
					isDirectionA = true;

				// In Perturbation mode the itinerary is cleared with empty stop ids and -1 instead
				// of the path's stops.
				if (RERApplication.getObservalbleData().getAppMode() == RERObservableData.APP_MODE.Perturbation) {
					NativeRenderer.getInstance(mContext).nativeSetItinerary("", "", -1);
				} else {
					NativeRenderer.getInstance(mContext).nativeSetItinerary(fromStop.getIdentifier(), toStop.getIdentifier(), isDirectionA ? 1 : 0);
				}
			} else if (msg.getMessageCode() == RERObserverMessage.TRIGGER_SET_OPENGL_LOCATION) {
				if (msg.getData() instanceof Location) {
					Location location = (Location) msg.getData();
					NativeRenderer.getInstance(mContext).nativeSetLocation((float) location.getLatitude(), (float) location.getLongitude());
				}
			} else if (msg.getMessageCode() == RERObserverMessage.UPDATE_CURRENT_FOLLOWTRAIN) {
				// ATTENTION recursive callback methods
				// nativeFollowTrain GL update -> setFollowTrain -> updateFollowTrainHandler.sendEmptyMessage(0) -> isSetFollowTrainFromOpengl = true ->
				// setCurrentFollowTrain -> observalbe setFollowTrain -> nativeFollowTrain OpenGl UPDATE
				// so we use a boolean to be sure we don't go back to the register method in setFollowTrain()
				if (isSetFollowTrainFromOpengl) {
					isSetFollowTrainFromOpengl = false;
					return;
				}

				// The native follow call below may call back into setFollowTrain; this flag makes
				// that call return without posting to the Handler.
				isSetFollowTrainFromObserver = true;

				// Null data means follow nothing, sent as an empty id.
				if (msg.getData() == null) {
					NativeRenderer.getInstance(mContext).nativeFollowTrain("");
				} else {
					Train train = (Train) msg.getData();
					NativeRenderer.getInstance(mContext).nativeFollowTrain(train.getIdentifier());
				}
			}
		}
	}

	private void realTimeUpdate() {
        updateWeather();

        // Nothing is redrawn until the controller has real-time data; the weather refresh above
        // still runs.
        RealTimeData newTimes = DataController.getSharedInstance(mContext).getRealTimeData();

		if (newTimes == null){
			return;
		}

		// Speed indicators are rebuilt from scratch: cleared, then one per track with its
		// estimated and theoretical time.
		NativeRenderer.getInstance(mContext).nativeClearSpeedIndicator();

		for (int i = 0; i < newTimes.getTrackTraveTimes().size(); i++) {
			TrackTraveTime trackTime = newTimes.getTrackTraveTimes().get(i);
			String trackId = trackTime.getTrack().getIdentifier();
			float estimated = trackTime.getEstimate();
			float theoretical = trackTime.getTheorical();

			NativeRenderer.getInstance(mContext).nativeAddSpeedIndicator(trackId, estimated, theoretical);
		}

		// Trains are sent between nativePrepareTrains and nativeClearTrains, and their info is
		// filled later by the asynchronous getTrainsInfos.
		NativeRenderer.getInstance(mContext).nativePrepareTrains();

		for (int i = 0; i < newTimes.getTrains().size(); i++) {
			Train train = newTimes.getTrains().get(i);
			String trainId = train.getIdentifier();
			Track track = train.getTrack();

			// A moving train is placed between its track's stops at its track progress; direction
			// "A" gives 1, "R" gives 0, and any other value skips the train.
			if (track != null) {
				float time = train.getTrackProgress();
				Stop fromStop = track.getFromStop();
				Stop toStop = track.getToStop();
				int direction = 0;
				if (train.getDirection().getIdentifier().equals("A")) {
					direction = 1;
				} else if (train.getDirection().getIdentifier().equals("R")) {
					direction = 0;
				} else {
					direction = -1;
				}
				if (direction >= 0) {
					NativeRenderer.getInstance(mContext).nativeAddTrain(trainId, fromStop.getIdentifier(), toStop.getIdentifier(), time, direction);
				}
			} else {
				// A train standing at a stop uses that stop as both ends with progress 0; a null
				// direction or direction id also skips it.
				Stop stop = train.getAtStop();
				int direction = -1;
				if (train.getDirection() != null && train.getDirection().getIdentifier() != null) {
					if (train.getDirection().getIdentifier().equals("A")) {
						direction = 1;
					} else if (train.getDirection().getIdentifier().equals("R")) {
						direction = 0;
					} else {
						direction = -1;
					}
				} else {
					direction = -1;
				}
				if (direction >= 0) {
					NativeRenderer.getInstance(mContext).nativeAddTrain(trainId, stop.getIdentifier(), stop.getIdentifier(), 0, direction);
				}
			}

		}
		// Two fixed entries, with ids of one and two spaces, are added at single stops with
		// direction 0 and given state 1 info just after.
		NativeRenderer.getInstance(mContext).nativeAddTrain(" ", "SNCF4", "SNCF4", 0, 0);
		NativeRenderer.getInstance(mContext).nativeAddTrain("  ", "SNCF1", "SNCF1", 0, 0);

		NativeRenderer.getInstance(mContext).nativeSetTrainInfo(1, " ", " ", " ", " ",false, "gare");
		NativeRenderer.getInstance(mContext).nativeSetTrainInfo(1, "  ", " ", " ", " ",false, "gare");
		NativeRenderer.getInstance(mContext).nativeClearTrains();
		getTrainsInfos();

		// Sent again after the rebuild so native code is told the followed train's id once more.
		resetFollowedTrain();

	}

	private void showNoTrainsPopupIfNeeded()
	{
		Long now = new Date().getTime();
		// At most one popup per hour: 1000 * 60 * 60 = 3,600,000 ms must pass since the last one.
		// The view's context must be an Activity.
		if (now - mNoTrainsPopupTime > 1000 * 60 * 60)
		{
			mNoTrainsPopupTime = now;
			RERPopupHelper.showStandardBluePopup((Activity) this.getContext(), Html.fromHtml(mContext.getString(R.string.popup_no_trains_msg)), null);
		}
	}

	/**
	 * Does nothing when no train is followed; it never clears a native follow.
	 */
	public void resetFollowedTrain() {
		Train train = RERApplication.getObservalbleData().getCurrentFollowTrain();
		if (train != null) {
			NativeRenderer.getInstance(mContext).nativeFollowTrain(train.getIdentifier());
		}
	}

	/**
	 * Chains two requests: stop passages for the current path, then the passages of every
	 * same-direction train, before sending per-train info to native code. Errors from either
	 * request are ignored, and nothing happens without a current path.
	 */
	public void getTrainsInfos() {

	    final DataController controller = DataController.getSharedInstance(mContext);
		final RealTimeData rt = controller.getRealTimeData();
		Path path = RERApplication.getObservalbleData().getCurrentPath();
		if (path == null)
			return;

		final PathTravelTime ptt = rt.getTravelTimeForPath(path);

		final Path currentPath = path;
		// Request name built from the class and the from and to stop descriptions of the path.
		String command = this.getClass() + ".getPassagesOfTrainForPath" + path.getFromStop().getDescription() + "." + path.getToStop().getDescription();

		firstTrain = "";

        controller
				.getPassagesOfTrainForPath(mContext, command, path, new DataController.DataReponseListener() {
					@Override
					public void onResponse(Object response) {

						SlowRules slowRules = controller.getSlowRules();
						double ratioETTM = 0;
						double estimatedInMinutes = 0;
						// The ratio of estimated to theoretical travel time picks the state 4
						// colour. Example: estimate 2400 and theoretical 1200 give 40 minutes and
						// a ratio of 2. A gap below the always-slow threshold, or a zero estimate,
						// forces 1.
						if (ptt.getEstimate() != 0) {
							estimatedInMinutes = (double) ptt.getEstimate() / 60 ;
							ratioETTM = ptt.getEstimate() / ptt.getTheorical();
							if (Math.abs(ptt.getEstimate() - ptt.getTheorical()) < slowRules.getAlwaysSlowThreshold()) {
								ratioETTM = 1;
							}
						} else
							ratioETTM = 1;

						final StopPassages stopPassages = (StopPassages) response;

						List<Train> trains = rt.getTrains();
						final Map<String, Train> idToTrain = new HashMap<String, Train>();
						final List<String> trainIds = new ArrayList<String>();
						final Map<String, Integer> trainState = new HashMap<String, Integer>();
						final Map<String, Boolean> trainIsOnItinerary = new HashMap<String, Boolean>();
						final Map<String, Stop> trainFinalStop = new HashMap<String, Stop>();
						// Trains running in the other direction from the path are left out of
						// every map and of the second request.
						for (int i = 0; i < trains.size(); i++) {
							Train t = trains.get(i);
							if (!currentPath.getDirection().equals(t.getDirection())) {
								continue;
							}
							boolean pathExists;
							boolean isOnItinerary;

							// check if the train runs towards the destination of the current path
							Track track = t.getTrack();
							Stop fromStop;
							Stop toStop;
							// A train at a stop has no track, so the stop serves as both its start
							// and final stop.
							if (track!=null) {
								fromStop = track.getFromStop();
								toStop = track.getToStop();
							} else {
								fromStop = t.getAtStop();
								toStop = t.getAtStop();
							}
							// A route from the train to the destination puts it on the itinerary
							// only when the first track runs in the path's direction.
							List<Track> tracks = DataController.getSharedInstance().getTracksFromStop(fromStop, currentPath.getToStop());
							if (tracks != null && tracks.size() > 0 ) {
								isOnItinerary = tracks.get(0).getDirection().equals(currentPath.getDirection());

								// When the train ends elsewhere it still counts only if ids match,
								// both ids are "14" or "34", or a same-direction itinerary from
								// the destination to its terminus has no connections; otherwise it
								// is dropped from the itinerary.
								if (!currentPath.getToStop().equals(t.getTerminusStop())) {
									Itinerary itinerary = DataController.getSharedInstance().getItinerary(currentPath.getToStop(), t.getTerminusStop());
									if (itinerary != null && !itinerary.getPaths().get(0).getDirection().equals(currentPath.getDirection())) {
										itinerary = null;
									}
									if (currentPath.getToStop().getIdentifier().equals(t.getTerminusStop().getIdentifier())
											|| (("14".equals(currentPath.getToStop().getIdentifier()) ||"34".equals(currentPath.getToStop().getIdentifier()))
													&& ("14".equals(t.getTerminusStop().getIdentifier()) ||"34".equals(t.getTerminusStop().getIdentifier())))
											|| (itinerary != null && itinerary.getConnections().size() == 0)) {
										pathExists = true;
									} else {
										pathExists = false;
										isOnItinerary = false;
									}
								} else {
									pathExists = true;
								}

							} else {
								// With no route to the destination, the train counts only when it
								// is at the destination or both ids are "14" or "34".
								if (fromStop.getIdentifier().equals(currentPath.getToStop().getIdentifier())
										|| (("14".equals(fromStop.getIdentifier()) ||"34".equals(fromStop.getIdentifier())) && ("14".equals(currentPath.getToStop().getIdentifier()) ||"34".equals
										(currentPath.getToStop().getIdentifier())))) {
									pathExists = true;
									isOnItinerary = true;
								} else {
									pathExists = false;
									isOnItinerary = false;
								}
							}

							// check if the train is already past the destination of the current path
							boolean afterTrain = false;
							// A same-direction route from the destination to the train means the
							// train is already past the destination.
							if (pathExists) {
								tracks = DataController.getSharedInstance().getTracksFromStop(currentPath.getToStop(), fromStop);
								if (tracks != null && tracks.size() > 0) {
									if (tracks.get(0).getDirection().equals(currentPath.getDirection())) {
										afterTrain = true;
									} else {
										afterTrain = false;
									}
								} else {
									afterTrain = false;
								}
							}

							// check if the train has not yet reached the departure of the current path
							boolean beforeTrain = false;
							// A same-direction route from the train to the departure means the
							// train has not yet reached the departure.
							if (isOnItinerary) {
								tracks = DataController.getSharedInstance().getTracksFromStop(fromStop, currentPath.getFromStop());
								if (tracks != null && tracks.size() > 0) {
									if (tracks.get(0).getDirection().equals(currentPath.getDirection())) {
										beforeTrain = true;
									} else {
										beforeTrain = false;
									}
								} else {
									beforeTrain = false;
								}
							}

							// a train standing at the destination counts as on the itinerary and past it
							if (fromStop.equals(currentPath.getToStop())) {
								pathExists = true;
								isOnItinerary = true;
								afterTrain = true;
							}

							// States: 1 off the itinerary, 4 before the departure, 2 past the
							// destination, 3 between the two. When a path exists and the train is
							// past the destination, state 2 always wins, even over 4.
							int state = 1;
							if (isOnItinerary) {
								if (beforeTrain) {
									state = 4;
								} else if (afterTrain) {
									state = 2;
								} else {
									state = 3;
								}
							}
							if (pathExists && afterTrain) {
								state = 2;
							}

							trainState.put(t.getIdentifier(), state);
							trainIsOnItinerary.put(t.getIdentifier(), isOnItinerary);
							// Final stop is the track's end stop, or the stop the train stands at;
							// state 3 uses it to blank the remark.
							trainFinalStop.put(t.getIdentifier(), toStop);
							trainIds.add(t.getIdentifier());
							idToTrain.put(t.getIdentifier(), t);

							// Kept in a field because the second callback reads it after this loop
							// has finished.
							isAfterTrain.put(t.getIdentifier(), afterTrain);
						}

                        // Copies so the inner listener can capture them.
                        final double finalRatioETTM = ratioETTM;
                        final double finalEstimatedInMinutes = estimatedInMinutes;

						DataController.getSharedInstance().getPassagesOfTrains(mContext, "getPassagesOfTrains", trainIds, new DataController.DataReponseListener() {

							@Override
							public void onResponse(Object response) {

								List<TrainPassages> listPassagesTrain = (List<TrainPassages>) response;

								for (TrainPassages trainPassages : listPassagesTrain) {
									Train train = idToTrain.get(trainPassages.getTrainId());
									String trainId = train.getIdentifier();
									int state = trainState.get(trainPassages.getTrainId());
									boolean isOnItinerary = trainIsOnItinerary.get(trainPassages.getTrainId()).booleanValue();
									Stop atStop = trainFinalStop.get(trainPassages.getTrainId());
									List<TrainPassage> passages = trainPassages.getPassages();
									boolean nextStopIsDest = false;

									// Any not-served or undefined passage at the departure or the
									// destination drops the train to state 1, off the itinerary.
									// Departure sets nextStopIsDest and destination clears it, so
									// whichever comes last in the list decides.
									for (int j = 0; j < passages.size(); j++) {
										TrainPassage p = passages.get(j);
										if ((p.getStop().equals(currentPath.getFromStop()) || p.getStop().equals(currentPath.getToStop()))
												&& (p.getService() == Model.Service.ServiceNotServed || p.getService() == Model.Service.ServiceUndefined)) {

											if (p.getStop().equals(currentPath.getFromStop())) {
												nextStopIsDest = true;
											}
											if (p.getStop().equals(currentPath.getToStop())) {
												state = 1;
												isOnItinerary = false;
												nextStopIsDest = false;
											} else {
												state = 1;
												isOnItinerary = false;
											}
										}
									}

									// The past-destination flag restores state 2 even after the
									// downgrade above; a missing entry counts as false.
									Boolean afterTrainTmp = isAfterTrain.get(train.getIdentifier());
									if (afterTrainTmp == null)
										afterTrainTmp = false;
									if (afterTrainTmp) {
										state = 2;
									}

									// Recomputed for every train from the same stop passages, so
									// each train sees the same value.
									firstTrain = "";

									Train followedTrain;
									followedTrain = RERApplication.getObservalbleData().getCurrentFollowTrain();

									HashMap<String, String> remarksForTrains = new HashMap<String, String>();
									// Remarks are keyed by train id; a later passage of the same
									// train overwrites an earlier remark.
									for (int i = 0; i < stopPassages.getPassages().size(); i++) {
										StopPassage stop = stopPassages.getPassages().get(i);
										remarksForTrains.put(stop.getTrainId(), stop.getRemark());

										if (i == 0 && followedTrain == null)
											firstTrain = stop.getTrainId();
									}
									String localizedNearestName = "gare";
									switch (state) {
									case 1: {
										// Names the departure when its passage was the unserved
										// one, otherwise the destination.
										localizedNearestName = nextStopIsDest ? currentPath.getFromStop().getLocalizedNamePretty() : currentPath.getToStop().getLocalizedNamePretty();
										String destination = nextStopIsDest ? "gare" : "destination";
										NativeRenderer.getInstance(mContext).nativeSetTrainInfo(state, trainId, getResources().getString(R.string.direction_fmt,
												train.getTerminusStop().getLocalizedNamePretty()), train.getRemark(), localizedNearestName, false,destination);
										break;
									}
									case 2: {
										NativeRenderer.getInstance(mContext).nativeSetTrainInfo(state, trainId, getResources().getString(R.string.direction_fmt,
												train.getTerminusStop().getLocalizedNamePretty()), train.getRemark(), currentPath.getToStop().getLocalizedNamePretty(), false,"");
										break;
									}
									case 3: {

										// Colour comes from the train's own estimated and
										// theoretical times, each multiplied by 60 before the
										// lookup.
										TrainTimeStatus status = DataController.getSharedInstance().getTimeStatusForTrain(train.getIdentifier(), currentPath);
										int colour = getResources().getColor(HelperUtils.getColourResIdForTravelTime((float) status.estimated * 60, (float) status.theoretical * 60));

										String remark = train.getRemark();
										// On-itinerary trains whose final stop is not the
										// departure show no remark.
										if (isOnItinerary && !atStop.equals(currentPath.getFromStop())) {
											remark = "";
										}

										// Splits the packed ARGB colour into channels; 0xFF68B863
										// gives 104, 184, 99.
										int red = (colour & 0x00FF0000) >> 16;
										int green = (colour & 0x0000FF00) >> 8;
										int blue = (colour & 0x000000FF);

										NativeRenderer.getInstance(mContext).nativeSetTrainInfoWithColour(
												3, 
												trainId, 
												getResources().getString(R.string.direction_fmt, train.getTerminusStop().getLocalizedNamePretty()), 
												remark, 
												RERFormatHelper.getIntervalEstimationTime((float) status.estimated * 60), 
												red, 
												green, 
												blue, 
												false,
												"");
										break;
									}
									case 4: {
										// The state 4 remark comes from the path's stop passages;
										// a train without one gets an empty remark.
										String finalRemark = remarksForTrains.get(train.getIdentifier());
										if (finalRemark == null)
											finalRemark = "";

										if (finalRemark != null) {
											// Only clears the first-display flag; the call below
											// is the same either way.
											if (firstTrain != null && firstTrain.equals(train.getIdentifier()) && isFirstDisplaySinceNewPath) {
												isFirstDisplaySinceNewPath = false;

											}

											int red;
											int green;
											int blue;

											// Ratio above 1.2 picks the first triple, above 1.1
											// the second, otherwise the third; a ratio of 2 picks
											// the first.
											if (finalRatioETTM > 1.2) {
												red = 227;
												green = 42;
												blue = 23;
											} else if (finalRatioETTM > 1.1) {
												red = 255;
												green = 125;
												blue = 0;
											} else {
												red = 104;
												green = 184;
												blue = 99;
											}
											// Every state 4 train shows the same path-wide
											// estimate rather than a time of its own.
											NativeRenderer.getInstance(mContext).nativeSetTrainInfoWithColour(
													state, 
													train.getIdentifier(), 
													getResources().getString(R.string.direction_fmt, train.getTerminusStop().getLocalizedNamePretty()), 
													finalRemark, 
													RERFormatHelper.getIntervalEstimationTime((float) finalEstimatedInMinutes * 60), 
													red, 
													green, 
													blue, 
													false, 
													nextStopIsDest ? "gare" : "destination");

										}

										break;
									}
									default:
										break;

									}
								}

							}

							@Override
							public void onErrorResponse(String errorMsg) {
							}
						});

					}

					@Override
					public void onErrorResponse(String errorMsg) {
					}
				});
	}


	public void trainClicked(String trainId) {
		// The context must be RERMainAcitivity; the tracked event name depends on the current
		// fragment tag, and the train list refresh follows either way.
		if (((RERMainAcitivity)mContext).getCurrentFragmentTag().equals("last_searched_trafic")) {
			TrackerHelper.trackEvent((Activity) mContext, "derniere_recherche_clic_detail_train");
		} else {
			TrackerHelper.trackEvent((Activity) mContext, "trajet_clic_detail_train");
		}
		RERApplication.getObservalbleData().triggerTrainListRefresh();
	}


	// ATTENTION recursive callback methods
	// nativeFollowTrain GL update -> setFollowTrain -> updateFollowTrainHandler.sendEmptyMessage(0) -> isSetFollowTrainFromOpengl = true ->
	// setCurrentFollowTrain -> observalbe setFollowTrain -> nativeFollowTrain OpenGl UPDATE
	// so we use a boolean to be sure we don't go back to the register method in update()
	private String followTrainId;
	/**
	 * Set in update before the native follow call; consumed by the next setFollowTrain.
	 */
	private boolean isSetFollowTrainFromObserver = false;
	/**
	 * Set by the Handler before updating the observable; consumed by the next
	 * UPDATE_CURRENT_FOLLOWTRAIN in update.
	 */
	private boolean isSetFollowTrainFromOpengl = false;

	/**
	 * Stores the id first, so the Handler reads the latest one. If the follow came from the
	 * observer, the flag is cleared and nothing is posted; otherwise the observable is updated
	 * later through the Handler.
	 */
	public void setFollowTrain(final String trainId)
	{
		Log.e("test setFollowTrain : " + trainId);
		followTrainId = trainId;

		// ATTENTION recursive callback methods
		// nativeFollowTrain GL update -> setFollowTrain -> updateFollowTrainHandler.sendEmptyMessage(0) -> isSetFollowTrainFromOpengl = true ->
		// setCurrentFollowTrain -> observalbe setFollowTrain -> nativeFollowTrain OpenGl UPDATE
		// so we use a boolean to be sure we don't go back to the register method in setFollowTrain()
		if (isSetFollowTrainFromObserver) {
			isSetFollowTrainFromObserver = false;
			return;
		}

		updateFollowTrainHandler.sendEmptyMessage(0);
	}


	/**
	 * Built without a Looper argument, so messages run on the thread that constructed the view.
	 * The flag is set before setCurrentFollowTrain so that the resulting observer message is
	 * dropped in update. An empty or null id clears the follow; otherwise the train is looked up
	 * in the latest real-time data.
	 */
	Handler updateFollowTrainHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			isSetFollowTrainFromOpengl = true;

			if (MSTVString.isEmptyOrNull(followTrainId))
				RERApplication.getObservalbleData().setCurrentFollowTrain(null);
			else {
				Train train = DataController.getSharedInstance(mContext).getRealTimeData().getTrainWithIdentifier(followTrainId);
				RERApplication.getObservalbleData().setCurrentFollowTrain(train);
			}

			// Returning false lets Handler's own handleMessage run after this callback.
			return false;
		}
	});


	/**
	 * Only a Weather response reaches native code, as its weather id; errors are logged.
	 */
	public void updateWeather() {
		String taskId = getClass().toString() + ".getWeather";
		DataController.getSharedInstance(mContext).getWeather(mContext, taskId, new DataController.DataReponseListener() {
			@Override
			public void onResponse(Object response) {
				if (response instanceof Weather)
					NativeRenderer.getInstance(mContext).nativeSetWeatherIfPossible(((Weather) response).getWeatherId());
			}

			@Override
			public void onErrorResponse(String error) {
				Log.v(error);
			}
		});
    }
}

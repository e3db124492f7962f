/*
 * Builds the remote camera screen and wires each control to a small listener or runnable that
 * holds the views it needs. Those helpers read or write the fragment's shared videoMode and
 * motionSensitivityDelta fields. onCreateView hides the button panels, restores saved preferences
 * through delayed runnables and connects to the service 100 ms later; ServiceConnectedCallback
 * then starts video and audio, and FirstFrameListener reveals the buttons. Settings that need the
 * remote device go to the service with result and error callbacks, which update or revert the
 * label and stored value. onDestroyView unregisters the history listener and stops the camera and
 * stream.
 */
package ru.meldaria.android.app.fragment;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;
import mobi.melmevia.bm.contract.VideoResolutions;
import mobi.melmevia.bm.video.VideoModeType;

import org.mivetra.Clog;

import ru.meldaria.android.app.history.EventListener;
import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.app.image.ViewBackgrounds;
import ru.meldaria.android.app.motion.VideoSurfaceView;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.StateInfo;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;

/**
 * Screen to manage remote video camera and see current video stream from it.
 */
public class ParentsCameraFragment extends ParentsBlockAlertFragment {

	/**
	 * Log tag used by this fragment and by the helper listeners and runnables for their log lines.
	 */
	final static String TAG = FormatUtils.logTag(ParentsCameraFragment.class);
	
	/**
	 * Current motion sensitivity offset, loaded with default 0. SensitivityClickListener keeps it
	 * within -5..5, and SensitivityRevertRunnable restores it after a failure.
	 */
	int motionSensitivityDelta;
	/**
	 * Current video mode. The quality and black-and-white listeners read it as the previous mode.
	 * VideoModeApplyRunnable, QualityRevertRunnable or a black-and-white tap replace it.
	 */
	VideoModeType videoMode;
	/**
	 * Kept so that the same instance can later be removed from the history database.
	 */
	private ModeResetListener modeListener;

	/**
	 * Watches history events; on a reset-video-mode event it posts VideoModeApplyRunnable, which
	 * sets the label, the field and the stored key to RES_480P.
	 */
	private final class ModeResetListener implements EventListener {
		@Override
		public final void onEventAdded(final EventRecord record) {

			final BabyEvent eventType = BabyEvent.fromIndex(record.getEventCode());
			if (eventType == BabyEvent.RESET_VIDEO_MODE) {
				// getView is null when the fragment has no view; the reset is then only logged and
				// no mode is applied.
				View rootView = getView();
				if (rootView == null) {
					Clog.wa(TAG, "can-not-set-video-mode[", VideoResolutions.RES_480P, ", root-view is null]");
					return;
				}
				TextView qualityView = findView(
						rootView, R.id.parents_block_camera_fragment_$video_quality$_button);
				// Posted to the label so the change runs through the view's message queue rather
				// than inside the history callback.
				qualityView.post(new VideoModeApplyRunnable(ParentsCameraFragment.this, qualityView, VideoResolutions.RES_480P));
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.parents_block_camera_fragment, container, false);

		// If inflation gives no view, the screen is still reported as shown and the rest of the
		// setup is skipped.
		if (rootView == null) {
			AnalyticsTracker.getInstance(getApp()).markScreenShown(AnalyticsTracker.ScreenName.PARENTS_CAMERA_SCREEN);
			return rootView;
		}

		View buttonsView = findView(
				rootView, R.id.parents_block_camera_fragment_$buttons$_relative_layout);

		// Any touch on the button area pauses the siren; ViewTouchListener returns false, so the
		// layout does not consume the touch.
		buttonsView.setOnTouchListener(new ViewTouchListener(this));

    	// With the default of 2, the switch button stays visible when no camera count was stored;
    	// only a stored value below 2 hides it.
    	int cameras = getApp().loadInt("$baby-block-device-number-of-cameras$", 2);
    	final View switchCamera = findView(rootView, R.id.parents_block_camera_fragment_$switch_camera$_button);
    	if (cameras < 2) {
    		switchCamera.setVisibility(View.GONE);
    	}

    	HistoryDatabase db = getApp().getHistoryDatabase();
    	// Removing any earlier listener before adding the new one keeps a recreated view from
    	// registering a second ModeResetListener.
    	unregisterListener(db);

    	modeListener = new ModeResetListener();
    	db.addListener(modeListener);

    	final ViewGroup videoButtonsLayout = findView(
    			rootView, R.id.parents_block_camera_fragment_$video_buttons$_linear_layout);

    	final ViewGroup videoButtonsBottomLayout = findView(
    			rootView, R.id.parents_block_camera_fragment_$bottom_video_buttons$_linear_layout);

    	final ViewGroup videoButtonsBottomShortCuts = findView(
    			rootView, R.id.parents_block_camera_fragment_$bottom_video_buttons_short_cut$_linear_layout);

    	final ViewGroup videoButtonsRightLayout = findView(
    			rootView, R.id.parents_block_camera_fragment_$right_video_buttons$_linear_layout);
    	final ImageButton showHideButtons = (ImageButton)rootView.findViewById(R.id.show_hide_video_buttons);
    	final View additionalViewsPanel = findView(rootView, R.id.parents_block_camera_fragment_$additional_views_placeholder$_linear_layout);
    	final View videoQuality = findView(rootView, R.id.parents_block_camera_fragment_$video_quality_buttons$_linear_layout);
    	final ImageButton showActivity = (ImageButton)rootView.findViewById(R.id.parents_block_camera_fragment_$show_activity_mode$_button);
    	// Every panel starts hidden, with the toggle and activity buttons selected;
    	// FirstFrameUiRunnable sets their real state once the first video frame arrives.
    	videoButtonsLayout.setVisibility(View.INVISIBLE);
    	videoButtonsBottomLayout.setVisibility(View.INVISIBLE);
    	videoButtonsRightLayout.setVisibility(View.INVISIBLE);
    	videoButtonsBottomShortCuts.setVisibility(View.INVISIBLE);

    	showActivity.setSelected(true);
    	showHideButtons.setSelected(true);
    	
    	ViewBackgrounds.setBackground(videoButtonsBottomLayout, getApp().getDrawableCache().createPanelBackground(getApp()));
    	
    	showHideButtons.setOnClickListener(new VideoButtonsToggleListener(
    			this, showHideButtons, videoButtonsLayout, videoButtonsBottomLayout, videoButtonsBottomShortCuts,
    			videoButtonsRightLayout, additionalViewsPanel, videoQuality
			)
    	);
		
    	ImageButton soundMute = (ImageButton)rootView.findViewById(R.id.parents_block_camera_fragment_$sound_mute_video$_button);
    	
    	// After 500 ms, SoundMuteStateRunnable syncs the mute button with the service's renderer
    	// and the app's mute flag.
    	soundMute.postDelayed(new SoundMuteStateRunnable(this, soundMute), 500);
    	
    	soundMute.setOnClickListener(new SoundMuteClickListener(this, soundMute));
	    	
    	final VideoSurfaceView videoView = findView(rootView, R.id.video_view);

    	// Restores the rotation saved under "$video_surface_view_rotation_angle$" (default 90);
    	// VideoRotationClickListener updates it after each rotate.
    	videoView.setVideoRotation(getApp().loadInt("$video_surface_view_rotation_angle$", 90));

    	videoView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    	
    	ImageButton videoRotation = (ImageButton)rootView.findViewById(R.id.parents_block_camera_fragment_$video_rotation$_button);
    	
    	videoRotation.setOnClickListener(new VideoRotationClickListener(this, videoView));
    	
    	ImageButton light = (ImageButton)rootView.findViewById(R.id.parents_block_camera_fragment_$light$_button);

    	// The saved light state is shown on the button one second later; the service is not told
    	// here.
    	if (getApp().loadBoolean("$light-video-button-selected$", false)) {
    		videoView.postDelayed(new LightButtonRunnable(light), TimeUnit.SECONDS.toMillis(1));
    	}

    	light.setOnClickListener(new LightClickListener(this, light));

    	
    	// The switch button gets the click listener even when hidden for a single camera.
    	switchCamera.setOnClickListener(new SwitchCameraClickListener(this, videoView));
    	
    	final ImageButton blackAndWhite = (ImageButton)
    			rootView.findViewById(R.id.parents_block_camera_fragment_$black_and_wite_mode$_button);
    	// The button starts from the stored flag, which BlackAndWhiteClickListener compares
    	// against its new state on each tap.
    	blackAndWhite.setSelected(getApp().loadBoolean("$video_surface_black_and_wite_mode$", false));
    	
    	blackAndWhite.setOnClickListener(new BlackAndWhiteClickListener(this, blackAndWhite));
    	
    	
    	ImageButton oneToOneMode = (ImageButton)rootView.findViewById(R.id.parents_block_camera_fragment_$one_to_one_mode$_button);
    	
    	// Exactly one of the two runnables is posted one second later, so the surface's pause
    	// state is set in either case.
    	boolean isOneToOneMode = getApp().loadBoolean("$video-surface-one-to-one-mode$", false);
    	
    	if (isOneToOneMode) {
    		videoView.postDelayed(new OneToOneRunnable(this, oneToOneMode, isOneToOneMode, videoView), TimeUnit.SECONDS.toMillis(1));
    	} else {
    		videoView.postDelayed(new OneToOneOffRunnable(this, oneToOneMode, videoView), TimeUnit.SECONDS.toMillis(1));
    	}
    	
    	
		oneToOneMode.setOnClickListener(new OneToOneClickListener(this, oneToOneMode, videoView));
		
		// ActivityModeRunnable is posted only when the stored flag (default true) is on; otherwise
		// the activity button keeps the selected state set above.
		boolean isActivityModeEnabled = getApp().loadBoolean("$video-surface-show-activity-mode$", true);
		if (isActivityModeEnabled) {
			videoView.postDelayed(new ActivityModeRunnable(this, showActivity, isActivityModeEnabled, rootView), TimeUnit.SECONDS.toMillis(1));
		}
		
		showActivity.setOnClickListener(new ShowActivityModeClickListener(
				this, additionalViewsPanel, rootView, videoButtonsBottomLayout,
				videoButtonsBottomShortCuts
			)
		);
		
		// Blink used by the quality and sensitivity reverts: alpha goes from 1 to 0 over 500 ms
		// and repeats twice in reverse, so the view fades out, back in, and out again.
		final Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(2);
        animation.setRepeatMode(Animation.REVERSE);
		
		videoQuality.setVisibility(View.INVISIBLE);

		// Falls back to the default mode name from VideoResolutions when no mode is stored.
		videoMode = VideoModeType.fromName(getApp().loadString("$video-mode$", VideoResolutions.VideoModes.getDefault()));

    	final TextView videoQualityView = findView(
    			rootView, R.id.parents_block_camera_fragment_$video_quality$_button);
    	videoQualityView.setText(VideoModeType.getLabel(videoMode));
    	videoQualityView.setOnClickListener(new VisibilityToggleListener(this, videoQuality));
    	
    	final View q240vm = findView(
    			rootView, R.id.parents_block_camera_fragment_$240p$_button);
    	
    	
    	// One listener serves all three quality buttons and tells them apart by view id.
    	final VideoQualityClickListener qualityClickListener = new VideoQualityClickListener(
    			this, videoQuality, rootView, videoQualityView, animation
			);
		q240vm.setOnClickListener(qualityClickListener);
    	final View q360vm = findView(
    			rootView, R.id.parents_block_camera_fragment_$360p$_button);
    	q360vm.setOnClickListener(qualityClickListener);
    	final View q480vm = findView(
    			rootView, R.id.parents_block_camera_fragment_$480p$_button);
    	q480vm.setOnClickListener(qualityClickListener);
    	
    	motionSensitivityDelta = getApp().loadInt("$motion-detector-sensitivity-delta$", 0);
    	
    	final TextView sensitivityValue = findView(
    			rootView, R.id.parents_block_camera_fragment_$motion_detector_sensitivity_value$_text_view);

    	sensitivityValue.setText(String.valueOf(motionSensitivityDelta));
    	
    	final Button sensitivityIncrease = findView(
    			rootView, R.id.parents_block_camera_fragment_$motion_detector_sensitivity_increase$_button);
    	
    	// One listener handles both the increase and the decrease button, switching on the clicked
    	// view id.
    	final SensitivityClickListener sensitivityClickListener = new SensitivityClickListener(
    			this, videoButtonsBottomLayout, sensitivityValue, animation
			);
    	
    	sensitivityIncrease.setOnClickListener(sensitivityClickListener);
    	
    	final Button sensitivityDecrease = findView(
    			rootView, R.id.parents_block_camera_fragment_$motion_detector_sensitivity_decrease$_button);
    	sensitivityDecrease.setOnClickListener(sensitivityClickListener);
    	
    	additionalViewsPanel.setOnClickListener(new HideActivityModeClickListener(
    			this, showActivity, videoButtonsBottomShortCuts, additionalViewsPanel, videoButtonsBottomLayout)
    	);

    	listenToService(this);
    	// Connect to the service a bit later.
    	rootView.postDelayed(new ConnectServiceRunnable(this, rootView), 100);

    	// The gauge fragment goes into the placeholder that ActivityModeRunnable and
    	// ShowActivityModeClickListener later make visible. A failing transaction is only logged,
    	// so the rest of the screen still opens.
    	FragmentTransaction childTransaction;
		try {
			childTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			childTransaction.replace(
					R.id.parents_block_camera_fragment_$baby_activity_gauge_placeholder$_frame_layout,
					new BabyActivityGaugeFragment(), "$baby-activity-gauge-fragment-tag$");
			childTransaction.commit();
		} catch (Throwable e) {
			Clog.e(TAG, e);
		}

  		// InternetWarningRunnable checks the service state three seconds later and decides whether
  		// a dialog appears.
  		rootView.postDelayed(new InternetWarningRunnable(this), TimeUnit.SECONDS.toMillis(3));

		AnalyticsTracker.getInstance(getApp()).markScreenShown(AnalyticsTracker.ScreenName.PARENTS_CAMERA_SCREEN);
		return rootView;
	}

	@Override
	public final void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	/**
	 * onEnabled and onDisabled do nothing on this screen.
	 */
	@Override
	public final void onEnabled() {
	}

	@Override
	public final void onDisabled() {
	}

	/**
	 * Does nothing without a database or before any listener was created.
	 */
	private void unregisterListener(final HistoryDatabase db) {
		if (db != null && modeListener != null) {
			db.removeListener(modeListener);
		}
	}

	/**
	 * The history listener is removed first. Then, when both the activity and the service exist,
	 * camera 0 is stopped before the video stream.
	 */
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		HistoryDatabase db = getApp().getHistoryDatabase();
		unregisterListener(db);

		if (getActivity() == null) {
			Clog.w(TAG, "can-not-disconnect[activity is null]");
		} else {
			ParentsBlockService service = getApp().getService(ParentsBlockService.class);
			if (service == null) {
				Clog.w(TAG, "can-not-disconnect[parents-block-service is null]");
			} else {
				service.stopCamera(0);
				stopVideoStream();
			}
		}
		// stopVideoStream runs here whatever the activity and service checks found.
		stopVideoStream();
		View rootView = getView();
		if (rootView == null) {
			Clog.w(TAG, "can-not-release-gl-surface-view[root-view is null]");
		}
		final VideoSurfaceView videoView = (VideoSurfaceView)ParentsBlockAlertFragment.findView(
				rootView, R.id.video_view);
		// Drops the surface's drawing cache as the view is torn down.
		videoView.destroyDrawingCache();

		AnalyticsTracker.getInstance(getApp()).trackScreenHidden(AnalyticsTracker.ScreenName.PARENTS_CAMERA_SCREEN);
	}

	/**
	 * Registers ServiceConnectedCallback with the app for ParentsBlockService; that callback
	 * starts video and audio once the service is available. ConnectServiceRunnable calls this.
	 */
	protected final void connectService(final View rootView) {
		if (rootView == null) {
			Clog.w(TAG, "can-not-connect[root-view is null]");
		} else {
			getApp().addServiceListener(ParentsBlockService.class, new ServiceConnectedCallback(this, rootView));
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	/**
	 * Ping status changes only update the footer.
	 */
	@Override
	public final void onPingStatusChanged(final StateInfo state) {
		updateFooter(state);
	}
}

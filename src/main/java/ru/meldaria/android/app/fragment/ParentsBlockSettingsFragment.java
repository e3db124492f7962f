/*
 * Settings page of the parents-block screen. onCreateView inflates the layout, seeds each control
 * from stored preferences and attaches listener classes that share one blink animation and write
 * changes back. onResume hides the promo button when the stored code matches the computed
 * activation code, and onStart reapplies the Wi-Fi Direct flag to the running service. The three
 * sensitivity deltas are fields rather than locals, so their values stay on the fragment after
 * onCreateView returns. Ping, enable and disable events are ignored.
 */
package ru.meldaria.android.app.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.StateInfo;
import ru.meldaria.android.codec.ShortCodec;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BlockScreen;
import ru.meldaria.model.SyncMode;

public class ParentsBlockSettingsFragment extends ParentsBlockAlertFragment {

	/**
	 * Package-private so the listener classes, such as $10 and $11, log under the same tag.
	 */
	static final String logTag = FormatUtils.logTag(ParentsBlockSettingsFragment.class);
	/**
	 * Cry sensitivity delta, loaded in onCreateView with default 0 and shown as plain text;
	 * package-private, so the listener classes in this package can reach it.
	 */
	int cryDetectorSensitivityDelta;
	/**
	 * Motion sensitivity delta, loaded the same way with default 0.
	 */
	int motionDetectorSensitivityDelta;
	/**
	 * Noise sensitivity delta, loaded the same way with default 0.
	 */
	int noiseDetectorSensitivityDelta;

	@Override
	public final void onResume() {
		super.onResume();
		View root = getView();
		// getView is null when onCreateView returned no view, and then nothing is hidden.
		if (root == null) {
			Clog.w(logTag, "can-not-continue[root-view is null]");
			return;
		}
		// The stored promo code is an int (0 when absent) encoded by ShortCodec and compared with
		// the computed activation code; only an exact match hides the button, so a stored but
		// different code leaves it visible.
		String code = ShortCodec.encode(getApp().loadInt("$promo-code1$",
				0));
		String promo = getApp().computeActivationCode();
		if(code.equals(promo))
		{
			Button button = findView(root, 
					R.id.settings_screen_$enter_promo_code$_button);
			// Nothing in this class makes the button visible again, so it stays hidden until the
			// layout is inflated anew.
			button.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Empty: enabling the page changes nothing here.
	 */
	@Override
	public final void onEnabled() {
	}
	
	/**
	 * Empty: disabling the page changes nothing here.
	 */
	@Override
	public final void onDisabled() {
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base call's result is discarded; this page always returns its own inflated layout.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.parents_block_settings_fragment, container, false);
		// If inflation yields null, all setup is skipped, but the screen-shown mark is still
		// recorded and null is returned.
		if (view != null) {
			final HistoryDatabase database = getApp().getHistoryDatabase();
			final TextView textView = findView(view, R.id.settings_activity_$clear_history_database$_text_view);
			// The label shows the current database size inside the clear-history string; $1$1$1
			// recomputes it the same way after pruning.
			textView.setText(formatText(new Object[]{FormatUtils.formatByteSize(database.getDatabaseSize())}));
			final Button clear = findView(view, R.id.settings_activity_$clear_history_database$_button);
			clear.setOnClickListener(new ParentsBlockSettingsFragment$1(this, textView, database));
			// One blink shared by every listener: alpha goes from 1 to 0 over 500 ms and repeats
			// twice in reverse, so it plays fade-out, fade-in, fade-out, about 1500 ms in total.
			final Animation animation = new AlphaAnimation(1.0f, 0.0f);				
			animation.setDuration(500);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(2);
			animation.setRepeatMode(Animation.REVERSE);
			
			final RadioButton cameraFrontRadioButton = findView(view, R.id.settings_screen_$front_camera_for_detection$_radio_button);
			final RadioButton cameraBackRadioButton = findView(view, R.id.settings_screen_$back_camera_for_detectio$_radio_button);
			
			// Checks one camera radio from the stored index before any listener is attached.
			updateCameraRadio(cameraFrontRadioButton, cameraBackRadioButton);
			
			// Each camera listener gets both radios and the animation; for the front one, $12$1
			// saves 1 on success and $12$2 restores the radios on completion.
			cameraFrontRadioButton.setOnClickListener(
					new ParentsBlockSettingsFragment$12(this, cameraFrontRadioButton, animation, cameraBackRadioButton));
			
			cameraBackRadioButton.setOnClickListener(
					new ParentsBlockSettingsFragment$21(this, cameraBackRadioButton, animation, cameraFrontRadioButton));
			
			final ToggleButton vibrationToggleButton = findView(view, R.id.settings_activity_$vibration_enabled$_toggle_button);
			final TextView vibrationTextView = findView(view, R.id.settings_screen_$vibration_enabled$_text_view);
			// The checked state is set before the change listener is attached, so loading the
			// stored value (default true) does not fire $22.
			vibrationToggleButton.setChecked(getApp().loadBoolean("$notification-settings-vibration-enabled$", true));
			vibrationToggleButton.setOnCheckedChangeListener(
					new ParentsBlockSettingsFragment$22(this, vibrationToggleButton, animation));
			// The label gets its own click listener holding the toggle; the options below repeat
			// this label-and-toggle pairing.
			vibrationTextView.setOnClickListener(new ParentsBlockSettingsFragment$23(this, vibrationToggleButton));
			
			//start debug option
			final ToggleButton debugToggleButton = findView(view, R.id.settings_screen_$debug_motion_detection$_button);			
			final TextView debugTextView = findView(view, R.id.settings_screen_$debug_motion_detection$_text);
			debugToggleButton.setChecked(
					getApp().loadBoolean("$video-data-processor-debug-mode$", false));
			debugToggleButton.setOnCheckedChangeListener(
					new ParentsBlockSettingsFragment$24(this, debugToggleButton, animation));
			debugTextView.setOnClickListener(new ParentsBlockSettingsFragment$25(this, debugToggleButton));
			// The debug toggle is loaded (default false) and wired, but both views are hidden, so
			// it cannot be changed from this page.
			debugToggleButton.setVisibility(View.GONE);
			debugTextView.setVisibility(View.GONE);
			//end debug option
			
			final ToggleButton keepScreenOnButton = findView(view, R.id.settings_screen_$always_be_keep_screen_on$_button);			
			final TextView keepScreenOnTextView = findView(view, R.id.settings_screen_$always_be_keep_screen_on$_text);
			// Html.fromHtml renders markup in the string resource; the ringtone, connection and
			// record-video labels are built the same way.
			keepScreenOnTextView.setText(Html.fromHtml(getApp().getResources().getString(R.string.settings_screen_$always_be_keep_screen_on$)));
			keepScreenOnButton.setChecked(
					getApp().loadBoolean("$always-be-keep-screen-on$", false));
			keepScreenOnButton.setOnCheckedChangeListener(
					new ParentsBlockSettingsFragment$26(this, keepScreenOnButton, animation));
			keepScreenOnTextView.setOnClickListener(new ParentsBlockSettingsFragment$27(this, keepScreenOnButton));
			
			final ToggleButton ringtoneOnDisconnectButton = findView(view, R.id.settings_screen_$ringtone_on_disconnect$_button);	
			final TextView ringtoneOnDisconnectTextView = findView(view, R.id.settings_screen_$ringtone_on_disconnect$_text);
			ringtoneOnDisconnectTextView.setText(Html.fromHtml(getApp().getResources().getString(R.string.settings_screen_$ringtone_on_disconnect$)));
			// Defaults to true, so ringtone on disconnect is on until a value is saved.
			ringtoneOnDisconnectButton.setChecked(getApp().loadBoolean("$ringtone_on_disconnect$", true));
			ringtoneOnDisconnectButton.setOnCheckedChangeListener(
					new ParentsBlockSettingsFragment$2(this, ringtoneOnDisconnectButton, animation));
			ringtoneOnDisconnectTextView.setOnClickListener(
					new ParentsBlockSettingsFragment$3(this, ringtoneOnDisconnectButton));
			
			final TextView connectionTextView = findView(view, R.id.settings_screen_$connection$_text);
			final View connectionRadioGroup = findView(view, R.id.settings_screen_$connection$_radio_group);
			connectionTextView.setText(Html.fromHtml(getString(R.string.settings_screen_$connection$)));
			final RadioButton connectionWiFiOnlyRadioButton = findView(view, R.id.settings_screen_$wifi$_radio_button);
			final RadioButton connectionWiFiAndInternetRadioButton = 
					findView(view, R.id.settings_screen_$wifi_plus_internet$_radio_button);
			// The connection radios follow getApp().getConnectionType() rather than a preference key
			// read here.
			updateConnectionRadio(getApp().getConnectionType(), connectionWiFiOnlyRadioButton, connectionWiFiAndInternetRadioButton);
			connectionWiFiOnlyRadioButton.setOnClickListener(new ParentsBlockSettingsFragment$4(this, connectionRadioGroup,
					connectionWiFiOnlyRadioButton, connectionWiFiAndInternetRadioButton, animation));
			
			connectionWiFiAndInternetRadioButton.setOnClickListener(new ParentsBlockSettingsFragment$5(this, connectionRadioGroup,
					connectionWiFiOnlyRadioButton, connectionWiFiAndInternetRadioButton, animation));
		
			final View broadcastLinearLayout = findView(view, R.id.settings_screen_$use_wifi_direct$_linear_layout);
			// Below API 14 the whole Wi-Fi Direct row is hidden and its toggle is never wired.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				broadcastLinearLayout.setVisibility(View.GONE);
			} else {
				final ToggleButton broadcastButton = findView(view, R.id.settings_activity_$use_wifi_direct$_toggle_button);
				final TextView broadcastTextView = findView(view, R.id.settings_screen_$use_wifi_direct$_text_view);
				// Reads isUseWifiDirect rather than a key loaded here; onStart applies the same
				// flag to the running service.
				broadcastButton.setChecked(getApp().isUseWifiDirect());
				broadcastButton.setOnCheckedChangeListener(new ParentsBlockSettingsFragment$6(this));
				broadcastTextView.setOnClickListener(new ParentsBlockSettingsFragment$7(this, broadcastButton));
			}
			
			final View recordVideoRelativeLayout = findView(view, R.id.settings_screen_$record_video$_relative_layout);
			// The record-video row is hidden, yet its toggle is still loaded (default false) and
			// wired.
			recordVideoRelativeLayout.setVisibility(View.GONE);
			final ToggleButton recordVideoToggleButton = findView(view, R.id.settings_screen_$record_video$_button);
			final TextView recordVideoTextView = findView(view, R.id.settings_screen_$record_video$_text);
			recordVideoTextView.setText(Html.fromHtml(getString(R.string.settings_screen_$record_video$)));
			recordVideoToggleButton.setChecked(getApp().loadBoolean("$record-video$", false));
			recordVideoToggleButton.setOnCheckedChangeListener(
					new ParentsBlockSettingsFragment$8(this, recordVideoToggleButton, animation));
			recordVideoTextView.setOnClickListener(new ParentsBlockSettingsFragment$9(this, recordVideoToggleButton));
			
			final EditText editView = findView(view, R.id.settings_screen_$alert_phone_number$_edit_text);
			// The color has its own key, so a number left red by $10$3 shows red when the page is
			// reopened; the default is the normal font color.
			editView.setTextColor(getApp().loadInt(
					"$settings-activity-alert-phone-number-text-color$", 
					getResources().getColor(R.color.settings_screen_edit_text_font_color)));
			// Empty string when no number has been saved.
			editView.setText(getApp().loadString("$settings-activity-alert-phone-number$", ""));
			editView.setOnEditorActionListener(new ParentsBlockSettingsFragment$10(this, editView, animation));
			
			final Button enterPromoCodeButton = findView(view, R.id.settings_screen_$enter_promo_code$_button);
			enterPromoCodeButton.setOnClickListener(new ParentsBlockSettingsFragment$11(this));
			
			cryDetectorSensitivityDelta = getApp().loadInt("$cry-detector-sensitivity-delta$", 0);
			
			final TextView cryDetectorSensitivityValue = findView(view, R.id.settings_screen_$cry_detector_sensitivity_value$_text_view);
			final View cryDetectorSensitivityLayout = findView(view, R.id.settings_screen_$cry_detector_sensitivity$_linear_layout);
			cryDetectorSensitivityValue.setText(String.valueOf(cryDetectorSensitivityDelta));
			final Button cryDetectorSensitivityIncrease = findView(view, R.id.settings_screen_$cry_detector_sensitivity_increase$_button);
			// One listener instance serves both the increase and decrease buttons; motion ($18)
			// and noise ($19) follow the same pattern.
			View.OnClickListener cryDetectorListener = new ParentsBlockSettingsFragment$13(this,
					cryDetectorSensitivityValue, cryDetectorSensitivityLayout, animation);
			cryDetectorSensitivityIncrease.setOnClickListener(cryDetectorListener);
			final Button cryDetectorSensitivityDecrease = findView(view, R.id.settings_screen_$cry_detector_sensitivity_decrease$_button);
			cryDetectorSensitivityDecrease.setOnClickListener(cryDetectorListener);
			
			final RadioButton voiceOnCryRadioButton = findView(view, R.id.settings_screen_$voice_on_cry$_radio_button);
			final RadioButton ringtoneOnCryRadioButton = findView(view, R.id.settings_screen_$ringtone_on_cry$_radio_button);
			// ringtone-on-cry defaults to true, so with nothing saved the ringtone radio is
			// checked.
			updateCryAlertRadio(voiceOnCryRadioButton, ringtoneOnCryRadioButton);
			voiceOnCryRadioButton.setOnClickListener(
					new ParentsBlockSettingsFragment$14(this, voiceOnCryRadioButton, animation, ringtoneOnCryRadioButton));
			ringtoneOnCryRadioButton.setOnClickListener(
					new ParentsBlockSettingsFragment$15(this, voiceOnCryRadioButton, animation, ringtoneOnCryRadioButton));
			
			final CheckBox bellOnMotionCheckBox = findView(view, R.id.settings_screen_$bell_on_motion$_checkbox);
			final CheckBox ringtoneOnMotionCheckBox = findView(view, R.id.settings_screen_$ringtone_on_motion$_checkbox);
			// The check boxes are only set to true here, never cleared; the defaults are bell on
			// and ringtone off, and both can be checked at once.
			if(getApp().loadBoolean("$ringtone-on-motion$", false))
				ringtoneOnMotionCheckBox.setChecked(true);
			if(getApp().loadBoolean("$bell-on-motion$", true))
				bellOnMotionCheckBox.setChecked(true);
			bellOnMotionCheckBox.setOnClickListener(
					new ParentsBlockSettingsFragment$16(this, bellOnMotionCheckBox, ringtoneOnMotionCheckBox, animation));
			ringtoneOnMotionCheckBox.setOnClickListener(
					new ParentsBlockSettingsFragment$17(this, ringtoneOnMotionCheckBox, bellOnMotionCheckBox, animation));
			
			motionDetectorSensitivityDelta = getApp().loadInt("$motion-detector-sensitivity-delta$", 0);
			
			final TextView motionDetectorSensitivityValue = findView(view, 
					R.id.settings_screen_$motion_detector_sensitivity_value$_text_view);
			final View motionDetectorSensitivityLayout = findView(view, R.id.settings_screen_$motion_detector_sensitivity$_linear_layout);
			motionDetectorSensitivityValue.setText(String.valueOf(motionDetectorSensitivityDelta));
			final Button motionDetectorSensitivityIncrease = findView(view, R.id.settings_screen_$motion_detector_sensitivity_increase$_button);
			View.OnClickListener motionDetectorListener = new ParentsBlockSettingsFragment$18(this,
					motionDetectorSensitivityValue, motionDetectorSensitivityLayout, animation);
			motionDetectorSensitivityIncrease.setOnClickListener(motionDetectorListener);
			final Button motionDetectorSensitivityDecrease = findView(view, R.id.settings_screen_$motion_detector_sensitivity_decrease$_button);
			motionDetectorSensitivityDecrease.setOnClickListener(motionDetectorListener);
			
			noiseDetectorSensitivityDelta = getApp().loadInt("$noise-detector-sensitivity-delta$", 0);
			
			final TextView noiseDetectorSensitivityValue = findView(view, 
					R.id.settings_screen_$noise_detector_sensitivity_value$_text_view);
			final View noiseDetectorSensitivityLayout = findView(view, R.id.settings_screen_$noise_detector_sensitivity$_linear_layout);
			noiseDetectorSensitivityValue.setText(String.valueOf(noiseDetectorSensitivityDelta));
			final Button noiseDetectorSensitivityIncrease = findView(view, R.id.settings_screen_$noise_detector_sensitivity_increase$_button);
			View.OnClickListener noiseDetectorListener = new ParentsBlockSettingsFragment$19(this,
					noiseDetectorSensitivityValue, noiseDetectorSensitivityLayout, animation);
			noiseDetectorSensitivityIncrease.setOnClickListener(noiseDetectorListener);
			final Button noiseDetectorSensitivityDecrease = findView(view, R.id.settings_screen_$noise_detector_sensitivity_decrease$_button);
			noiseDetectorSensitivityDecrease.setOnClickListener(noiseDetectorListener);
			// Embeds a MediaPlayerFragment under a fixed tag, and replace swaps out any earlier
			// fragment in that container. getActivity can be null and commit can throw once state
			// is saved, so any Throwable is logged and the view is still returned.
			try {
				android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.media_player_fragment_placeholder, new MediaPlayerFragment(),
						"$media-player-fragment-tag$");
				transaction.commit();
			} catch (Throwable e) {
				Clog.e(logTag, e);
			}
		}
		// Recorded on every onCreateView call, even when inflation returned null.
		AnalyticsTracker.getInstance(getApp()).markScreenShown(AnalyticsTracker.ScreenName.PARENTS_SETTINGS_SCREEN);
		return view;
	}

	/**
	 * Text of the history size label.
	 */
	final String formatText(Object[] args) {
		// args fill the placeholders of the size string; the callers shown pass one element, the
		// formatted byte size.
		return getApp().getString(R.string.settings_activity_$clear_history_database$_size, args);
	}

	/**
	 * A stored 0 (also the default) checks the back radio and 1 checks the front; any other value
	 * leaves both as inflated.
	 */
	void updateCameraRadio(final RadioButton cameraFrontRadioButton,
			final RadioButton cameraBackRadioButton) {
		switch (getApp().loadInt("$camera-for-motion-detection$", 0)) {
		case 0:
			cameraBackRadioButton.setChecked(true);
			break;
		case 1:
			cameraFrontRadioButton.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Modes other than the two listed leave both radios as inflated, and a null syncMode throws
	 * NullPointerException at the switch. The method is static because it uses only its arguments.
	 */
	static void updateConnectionRadio(SyncMode syncMode, RadioButton connectionWiFiOnlyRadioButton,
			RadioButton connectionWiFiAndInternetRadioButton) {
		switch (syncMode) {
		case WIFI_ONLY:
			connectionWiFiOnlyRadioButton.setChecked(true);
			break;
		case WIFI_PLUS_INTERNET:
			connectionWiFiAndInternetRadioButton.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	void updateCryAlertRadio(final RadioButton voiceOnCryRadioButton,
			final RadioButton ringtoneOnCryRadioButton) {
		// Exactly one radio is checked: ringtone when the flag is true (the default), voice
		// otherwise.
		boolean ringtoneOnCry = getApp().loadBoolean("$ringtone-on-cry$", true);
		if(ringtoneOnCry)
			ringtoneOnCryRadioButton.setChecked(true);
		else
			voiceOnCryRadioButton.setChecked(true);	
	}

	/**
	 * Ping status changes do not affect this page.
	 */
	@Override
	public final void onPingStatusChanged(StateInfo state) {
	}
	
	/**
	 * Whenever this page becomes visible, the Wi-Fi Direct state is reapplied from
	 * isUseWifiDirect(). This picks up a toggle made while another page was shown.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		// Faces other than BABY_BLOCK and PARENTS_BLOCK fall into the empty default, and a null
		// face would throw at the switch.
		BlockScreen screen = getApp().getAppFace(); 
		switch(screen) {
		case BABY_BLOCK:
			BabyBlockService babyService = getApp().getService(BabyBlockService.class);
			// With no running service of the matching kind, Wi-Fi Direct is neither started nor
			// stopped.
			if (babyService == null) {
				break;
			}
			// startWifiDirect receives the running service, while stopWifiDirect takes no
			// argument.
			if (getApp().isUseWifiDirect()) {
				getApp().startWifiDirect(babyService);
			}
			else
			{
				getApp().stopWifiDirect();
			}
			break;
		case PARENTS_BLOCK:
			ParentsBlockService parentsService = getApp().getService(ParentsBlockService.class);
			// Same rule as the baby branch: no parents service means no change to Wi-Fi Direct.
			if (parentsService == null) {
				break;
			}
			if (getApp().isUseWifiDirect()) {
				getApp().startWifiDirect(parentsService);
			}
			else
			{
				getApp().stopWifiDirect();
			}
			break;
		default:
		}
	}
	
}

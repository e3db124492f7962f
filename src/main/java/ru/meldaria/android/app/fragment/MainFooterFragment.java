/*
 * Builds the main screen's bottom bar and keeps it in step with the app state held by getApp().
 * onCreateView picks a tablet or phone layout by screen size, sizes each icon to the footer
 * height, and wires four click listeners. Each listener changes the current tab or settings mode,
 * re-reads that state to highlight one button through updateButtonSelection, and asks MainActivity
 * to refresh; when cloud sync is on, it also schedules an upload of the non-default settings three
 * seconds later. updateVisibility shows, hides or removes buttons by app face, and runs whenever
 * the fragment's hidden state changes. updateCameraPicture lets other code swap the camera icon
 * between its normal and active sets.
 */
package ru.meldaria.android.app.fragment;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;
import mobi.melmevia.bm.contract.VideoResolutions;
import mobi.melmevia.bm.model.DeviceSettings;
import mobi.melmevia.bm.model.Handle;

import org.mivetra.Clog;

import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.image.DeviceUtils;
import ru.meldaria.android.app.image.RunnableWrapper;
import ru.meldaria.android.app.image.TaskCallback;
import ru.meldaria.android.app.image.TaskScheduler;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.SettingsMode;
import ru.meldaria.model.Tab;

/**
 * Footer bar with camera, diagram, history and settings buttons. Which buttons show, and which is
 * selected, follows getApp().getAppFace() and the current tab or settings mode.
 */
public class MainFooterFragment extends BaseFragment {

    /**
     * Log tag shared by every warning and debug message in this class, built from the class by
     * FormatUtils.logTag.
     */
    static final String TAG = FormatUtils.logTag(MainFooterFragment.class);

    /**
     * Footer height in pixels from Resources.getDimension, chosen in onCreateView together with
     * the layout. Every icon is sized from it, including ones swapped in later by
     * updateCameraIcon, so it must be set before any icon is built.
     */
    private float footerHeight;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedState) {
        View rootView;
        // Screens strictly larger than 6 inches get the tablet layout and height. For example, a
        // 7.0 inch screen picks the tablet pair, while exactly 6.0 falls to the phone branch.
        // Layout and height are chosen together so the icon size matches the bar.
        if (DeviceUtils.getScreenInches(getApp()) > 6.0f) {
            rootView = inflater.inflate(R.layout.main_footer_fragment_tablet, container, false);
            // The height is read from the same size class as the layout, so a phone bar never gets
            // tablet-sized icons.
            footerHeight = getApp().getResources().getDimension(R.dimen.main_footer_height_tablet);
        } else {
            rootView = inflater.inflate(R.layout.main_footer_fragment, container, false);
            footerHeight = getApp().getResources().getDimension(R.dimen.main_footer_height);
        }

        // Guards the inflate result. Returning null leaves the fragment with no view, a case the
        // getView() null checks further down also handle.
        if (rootView == null) {
            return null;
        }

        final ImageButton cameraButton = (ImageButton) rootView.findViewById(R.id.main_footer_fragment_$camera$_button);
        // Builds the camera icon from three drawable variants scaled to footerHeight.
        // updateCameraIcon rebuilds it from the same three ids when the camera is not pressed, so
        // change both places together.
        Drawable icon = getApp().getDrawableCache().getStateDrawable(getApp(), R.drawable.camera, R.drawable.camera_on, R.drawable.camera_off, footerHeight);
        cameraButton.setImageDrawable(icon);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already highlighted button clears the tab to Tab.NULL, so the button
                // toggles: camera, then camera again, leaves no button selected in the parents
                // face.
                if (cameraButton.isSelected()) {
                    getApp().setParentsBlockState(Tab.NULL);
                } else {
                    getApp().setParentsBlockState(Tab.CAMERA);
                }
                View view = getView();
                // getView() is null once the view is gone. Returning here also skips the screen
                // refresh and the cloud upload for this click, though the tab change above has
                // already been stored.
                if (view == null){
                    Clog.w(TAG, "can-not-update-radio[view is null]");
                    return;
                }
                // updateButtonSelection reads the tab back from getApp(), so setParentsBlockState above
                // must run first or the wrong button stays highlighted.
                updateButtonSelection(view);
                ((MainActivity) getActivity()).refreshScreen();
                // When cloud sync is on, the upload is queued under a fixed task name with a 3
                // second delay and wrapped by RunnableWrapper. The same block is repeated in all
                // four listeners, so a change to the payload must be made in each copy.
                if (getApp().isCloudSyncEnabled()) {
                    // Upload only the settings that differ from their defaults
                    getApp().scheduleTask("$store-settings-on-cloud$",
                            RunnableWrapper.wrap(new Runnable() {
                        @Override
                        public void run() {
                            // The payload is assembled when the task runs, three seconds after the
                            // click, so it carries the values stored at that moment rather than at
                            // click time.
                            DeviceSettings deviceSettings = new DeviceSettings();
                            // Device id, identity and device name are set on every upload, unlike
                            // the settings below, which are sent only when they differ from their
                            // default.
                            long deviceId = getApp().getRegisteredDeviceId();
                            int[] identity = DeviceUtils.getIdentity(getApp());
                            deviceSettings.setId(deviceId);
                            deviceSettings.setIdentity(identity);
                            String name = DeviceUtils.getDeviceName();
                            deviceSettings.setName(name);
                            PackageInfo packageInfo = DeviceUtils.getPackageInfo(getApp());
                            // If package info is unavailable, both version fields are left unset
                            // and the upload still goes ahead.
                            if (packageInfo != null) {
                                deviceSettings.setProgramVersionInt(packageInfo.versionCode);
                                deviceSettings.setProgramVersion(packageInfo.versionName);
                            }
                            // Vibration defaults to true when nothing is stored, so it is sent
                            // only when turned off.
                            boolean vibrationOnMotion = getApp().loadBoolean("$notification-settings-vibration-enabled$", true);
                            if (!vibrationOnMotion) {
                                deviceSettings.setVibrationOnMotion(vibrationOnMotion);
                            }
                            String alertPhoneNumber = getApp().loadString("$settings-activity-alert-phone-number$", "");
                            // Comparing from the empty literal keeps a null result from throwing
                            // here. An empty number is treated as unset and left out.
                            if (!"".equals(alertPhoneNumber)) {
                                deviceSettings.setAlertPhoneNumber(alertPhoneNumber);
                            }
                            // Each sensitivity delta defaults to 0 and is sent only when nonzero.
                            // For example, a stored -2 is uploaded while 0 is omitted; the noise
                            // and motion deltas below follow the same rule.
                            int cryDetectorSensitivityDelta = getApp().loadInt("$cry-detector-sensitivity-delta$", 0);
                            if (cryDetectorSensitivityDelta != 0) {
                                deviceSettings.setCryDetectorSensitivityDelta(cryDetectorSensitivityDelta);
                            }
                            int noiseDetectorSensitivityDelta = getApp().loadInt("$noise-detector-sensitivity-delta$", 0);
                            if (noiseDetectorSensitivityDelta != 0) {
                                deviceSettings.setNoiseDetectorSensitivityDelta(noiseDetectorSensitivityDelta);
                            }
                            int motionDetectorSensitivityDelta = getApp().loadInt("$motion-detector-sensitivity-delta$", 0);
                            if (motionDetectorSensitivityDelta != 0) {
                                deviceSettings.setMotionDetectorSensitivityDelta(motionDetectorSensitivityDelta);
                            }
                            // Defaults to true, so only a false value is sent.
                            boolean ringtoneOnCry = getApp().loadBoolean("$ringtone-on-cry$", true);
                            if (!ringtoneOnCry) {
                                deviceSettings.setRingtoneOnCry(ringtoneOnCry);
                            }
                            // Video mode falls back to the 360p key and is sent only when a
                            // different resolution key is stored.
                            String videoMode = getApp().loadString("$video-mode$", VideoResolutions.RES_360P.getKey());
                            if (!VideoResolutions.RES_360P.getKey().equals(videoMode)) {
                                deviceSettings.setVideoMode(videoMode);
                            }
                            boolean bellOnMotion = getApp().loadBoolean("$bell-on-motion$", true);
                            if (!bellOnMotion) {
                                deviceSettings.setBellOnMotion(bellOnMotion);
                            }
                            // Unlike the other flags this one defaults to false, so the test is
                            // inverted and only true is sent.
                            boolean ringtoneOnMotion = getApp().loadBoolean("$ringtone-on-motion$", false);
                            if (ringtoneOnMotion) {
                                deviceSettings.setRingtoneOnMotion(ringtoneOnMotion);
                            }
                            // putDevice reports back through the callback. Only a Handle result
                            // updates the app's handle; any other object is ignored, and so is
                            // null, since instanceof is false for it.
                            TaskScheduler.putDevice(getApp(), new TaskCallback() {
                                @Override
                                public void onResult(Object result) {
                                    if (result instanceof Handle) {
                                        Handle resultHandle = (Handle) result;
                                        // Only the value inside the Handle is kept, through
                                        // setHandle on the app.
                                        getApp().setHandle(resultHandle.getValue());
                                    }
                                }
                            }, deviceSettings);
                        }
                    }), 3, TimeUnit.SECONDS);
                }
            }
        });

        // The diagram button is built and toggled like the camera button but selects
        // Tab.SLEEP_GRAPH. Its icon is never touched by updateCameraIcon.
        final ImageButton diagramButton = (ImageButton) rootView.findViewById(R.id.main_footer_fragment_$diagram$_button);
        icon = getApp().getDrawableCache().getStateDrawable(getApp(), R.drawable.diagram, R.drawable.diagram_on, R.drawable.diagram_off, footerHeight);
        diagramButton.setImageDrawable(icon);
        diagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between Tab.SLEEP_GRAPH and Tab.NULL in the same way as the camera
                // button.
                if (diagramButton.isSelected()) {
                    getApp().setParentsBlockState(Tab.NULL);
                } else {
                    getApp().setParentsBlockState(Tab.SLEEP_GRAPH);
                }
                View view = getView();
                // Same null-view guard as the camera listener; it also skips the refresh and the
                // upload.
                if (view == null){
                    Clog.w(TAG, "can-not-update-radio[view is null]");
                    return;
                }
                updateButtonSelection(view);
                ((MainActivity) getActivity()).refreshScreen();
                // Identical payload to the camera listener's upload; keep the copies matching.
                if (getApp().isCloudSyncEnabled()) {
                    // Upload only the settings that differ from their defaults
                    getApp().scheduleTask("$store-settings-on-cloud$",
                            RunnableWrapper.wrap(new Runnable() {
                        @Override
                        public void run() {
                            DeviceSettings deviceSettings = new DeviceSettings();
                            long deviceId = getApp().getRegisteredDeviceId();
                            int[] identity = DeviceUtils.getIdentity(getApp());
                            deviceSettings.setId(deviceId);
                            deviceSettings.setIdentity(identity);
                            String name = DeviceUtils.getDeviceName();
                            deviceSettings.setName(name);
                            PackageInfo packageInfo = DeviceUtils.getPackageInfo(getApp());
                            if (packageInfo != null) {
                                deviceSettings.setProgramVersionInt(packageInfo.versionCode);
                                deviceSettings.setProgramVersion(packageInfo.versionName);
                            }
                            boolean vibrationOnMotion = getApp().loadBoolean("$notification-settings-vibration-enabled$", true);
                            if (!vibrationOnMotion) {
                                deviceSettings.setVibrationOnMotion(vibrationOnMotion);
                            }
                            String alertPhoneNumber = getApp().loadString("$settings-activity-alert-phone-number$", "");
                            if (!"".equals(alertPhoneNumber)) {
                                deviceSettings.setAlertPhoneNumber(alertPhoneNumber);
                            }
                            int cryDetectorSensitivityDelta = getApp().loadInt("$cry-detector-sensitivity-delta$", 0);
                            if (cryDetectorSensitivityDelta != 0) {
                                deviceSettings.setCryDetectorSensitivityDelta(cryDetectorSensitivityDelta);
                            }
                            int noiseDetectorSensitivityDelta = getApp().loadInt("$noise-detector-sensitivity-delta$", 0);
                            if (noiseDetectorSensitivityDelta != 0) {
                                deviceSettings.setNoiseDetectorSensitivityDelta(noiseDetectorSensitivityDelta);
                            }
                            int motionDetectorSensitivityDelta = getApp().loadInt("$motion-detector-sensitivity-delta$", 0);
                            if (motionDetectorSensitivityDelta != 0) {
                                deviceSettings.setMotionDetectorSensitivityDelta(motionDetectorSensitivityDelta);
                            }
                            boolean ringtoneOnCry = getApp().loadBoolean("$ringtone-on-cry$", true);
                            if (!ringtoneOnCry) {
                                deviceSettings.setRingtoneOnCry(ringtoneOnCry);
                            }
                            String videoMode = getApp().loadString("$video-mode$", VideoResolutions.RES_360P.getKey());
                            if (!VideoResolutions.RES_360P.getKey().equals(videoMode)) {
                                deviceSettings.setVideoMode(videoMode);
                            }
                            boolean bellOnMotion = getApp().loadBoolean("$bell-on-motion$", true);
                            if (!bellOnMotion) {
                                deviceSettings.setBellOnMotion(bellOnMotion);
                            }
                            boolean ringtoneOnMotion = getApp().loadBoolean("$ringtone-on-motion$", false);
                            if (ringtoneOnMotion) {
                                deviceSettings.setRingtoneOnMotion(ringtoneOnMotion);
                            }
                            TaskScheduler.putDevice(getApp(), new TaskCallback() {
                                @Override
                                public void onResult(Object result) {
                                    if (result instanceof Handle) {
                                        Handle resultHandle = (Handle) result;
                                        getApp().setHandle(resultHandle.getValue());
                                    }
                                }
                            }, deviceSettings);
                        }
                    }), 3, TimeUnit.SECONDS);
                }
            }
        });

        // The history button follows the same pattern with Tab.HISTORY.
        final ImageButton historyButton = (ImageButton) rootView.findViewById(R.id.main_footer_fragment_$history$_button);
        icon = getApp().getDrawableCache().getStateDrawable(getApp(), R.drawable.sleep_notes, R.drawable.sleep_notes_on, R.drawable.sleep_notes_off, footerHeight);
        historyButton.setImageDrawable(icon);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyButton.isSelected()) {
                    getApp().setParentsBlockState(Tab.NULL);
                } else {
                    getApp().setParentsBlockState(Tab.HISTORY);
                }
                View view = getView();
                if (view == null){
                    Clog.w(TAG, "can-not-update-radio[view is null]");
                    return;
                }
                updateButtonSelection(view);
                ((MainActivity) getActivity()).refreshScreen();
                // Same delayed settings upload as the other buttons.
                if (getApp().isCloudSyncEnabled()) {
                    // Upload only the settings that differ from their defaults
                    getApp().scheduleTask("$store-settings-on-cloud$",
                            RunnableWrapper.wrap(new Runnable() {
                        @Override
                        public void run() {
                            DeviceSettings deviceSettings = new DeviceSettings();
                            long deviceId = getApp().getRegisteredDeviceId();
                            int[] identity = DeviceUtils.getIdentity(getApp());
                            deviceSettings.setId(deviceId);
                            deviceSettings.setIdentity(identity);
                            String name = DeviceUtils.getDeviceName();
                            deviceSettings.setName(name);
                            PackageInfo packageInfo = DeviceUtils.getPackageInfo(getApp());
                            if (packageInfo != null) {
                                deviceSettings.setProgramVersionInt(packageInfo.versionCode);
                                deviceSettings.setProgramVersion(packageInfo.versionName);
                            }
                            boolean vibrationOnMotion = getApp().loadBoolean("$notification-settings-vibration-enabled$", true);
                            if (!vibrationOnMotion) {
                                deviceSettings.setVibrationOnMotion(vibrationOnMotion);
                            }
                            String alertPhoneNumber = getApp().loadString("$settings-activity-alert-phone-number$", "");
                            if (!"".equals(alertPhoneNumber)) {
                                deviceSettings.setAlertPhoneNumber(alertPhoneNumber);
                            }
                            int cryDetectorSensitivityDelta = getApp().loadInt("$cry-detector-sensitivity-delta$", 0);
                            if (cryDetectorSensitivityDelta != 0) {
                                deviceSettings.setCryDetectorSensitivityDelta(cryDetectorSensitivityDelta);
                            }
                            int noiseDetectorSensitivityDelta = getApp().loadInt("$noise-detector-sensitivity-delta$", 0);
                            if (noiseDetectorSensitivityDelta != 0) {
                                deviceSettings.setNoiseDetectorSensitivityDelta(noiseDetectorSensitivityDelta);
                            }
                            int motionDetectorSensitivityDelta = getApp().loadInt("$motion-detector-sensitivity-delta$", 0);
                            if (motionDetectorSensitivityDelta != 0) {
                                deviceSettings.setMotionDetectorSensitivityDelta(motionDetectorSensitivityDelta);
                            }
                            boolean ringtoneOnCry = getApp().loadBoolean("$ringtone-on-cry$", true);
                            if (!ringtoneOnCry) {
                                deviceSettings.setRingtoneOnCry(ringtoneOnCry);
                            }
                            String videoMode = getApp().loadString("$video-mode$", VideoResolutions.RES_360P.getKey());
                            if (!VideoResolutions.RES_360P.getKey().equals(videoMode)) {
                                deviceSettings.setVideoMode(videoMode);
                            }
                            boolean bellOnMotion = getApp().loadBoolean("$bell-on-motion$", true);
                            if (!bellOnMotion) {
                                deviceSettings.setBellOnMotion(bellOnMotion);
                            }
                            boolean ringtoneOnMotion = getApp().loadBoolean("$ringtone-on-motion$", false);
                            if (ringtoneOnMotion) {
                                deviceSettings.setRingtoneOnMotion(ringtoneOnMotion);
                            }
                            TaskScheduler.putDevice(getApp(), new TaskCallback() {
                                @Override
                                public void onResult(Object result) {
                                    if (result instanceof Handle) {
                                        Handle resultHandle = (Handle) result;
                                        getApp().setHandle(resultHandle.getValue());
                                    }
                                }
                            }, deviceSettings);
                        }
                    }), 3, TimeUnit.SECONDS);
                }
            }
        });

        // The settings button is the only one left visible in both app faces, so its click is
        // handled per face.
        final ImageButton settingsButton = (ImageButton) rootView.findViewById(R.id.main_footer_fragment_$settings$_button);
        // The same drawable id is passed for all three variants, so unlike the other buttons its
        // icon has a single look.
        icon = getApp().getDrawableCache().getStateDrawable(getApp(), R.drawable.settings, R.drawable.settings, R.drawable.settings, footerHeight);
        settingsButton.setImageDrawable(icon);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the parents face, settings is a tab like the others; in the baby face, it
                // toggles the settings mode instead. Any other face changes nothing here, yet the
                // selection, refresh and upload below still run.
                switch (getApp().getAppFace()) {
                    case PARENTS_BLOCK: {
                        if (settingsButton.isSelected()) {
                            getApp().setParentsBlockState(Tab.NULL);
                        } else {
                            // Choosing settings from any other tab makes it the current tab; the
                            // old tab's button loses its highlight in updateButtonSelection.
                            getApp().setParentsBlockState(Tab.SETTINGS);
                        }
                        break;
                    }
                    case BABY_BLOCK: {
                        // Selected means the settings mode is currently SHOWN, so a tap switches
                        // it to HIDDEN, and the reverse.
                        if (settingsButton.isSelected()) {
                            getApp().setSettingsMode(SettingsMode.HIDDEN);
                        } else {
                            getApp().setSettingsMode(SettingsMode.SHOWN);
                        }
                        break;
                    }
                }
                // Same null-view guard as the other listeners.
                View view = getView();
                if (view == null){
                    Clog.w(TAG, "can-not-update-radio[view is null]");
                    return;
                }
                updateButtonSelection(view);
                ((MainActivity) getActivity()).refreshScreen();
                // Same upload copy as the other three listeners, queued even when only the
                // settings mode changed.
                if (getApp().isCloudSyncEnabled()) {
                    // Upload only the settings that differ from their defaults
                    getApp().scheduleTask("$store-settings-on-cloud$",
                            RunnableWrapper.wrap(new Runnable() {
                        @Override
                        public void run() {
                            DeviceSettings deviceSettings = new DeviceSettings();
                            long deviceId = getApp().getRegisteredDeviceId();
                            int[] identity = DeviceUtils.getIdentity(getApp());
                            deviceSettings.setId(deviceId);
                            deviceSettings.setIdentity(identity);
                            String name = DeviceUtils.getDeviceName();
                            deviceSettings.setName(name);
                            PackageInfo packageInfo = DeviceUtils.getPackageInfo(getApp());
                            if (packageInfo != null) {
                                deviceSettings.setProgramVersionInt(packageInfo.versionCode);
                                deviceSettings.setProgramVersion(packageInfo.versionName);
                            }
                            boolean vibrationOnMotion = getApp().loadBoolean("$notification-settings-vibration-enabled$", true);
                            if (!vibrationOnMotion) {
                                deviceSettings.setVibrationOnMotion(vibrationOnMotion);
                            }
                            String alertPhoneNumber = getApp().loadString("$settings-activity-alert-phone-number$", "");
                            if (!"".equals(alertPhoneNumber)) {
                                deviceSettings.setAlertPhoneNumber(alertPhoneNumber);
                            }
                            int cryDetectorSensitivityDelta = getApp().loadInt("$cry-detector-sensitivity-delta$", 0);
                            if (cryDetectorSensitivityDelta != 0) {
                                deviceSettings.setCryDetectorSensitivityDelta(cryDetectorSensitivityDelta);
                            }
                            int noiseDetectorSensitivityDelta = getApp().loadInt("$noise-detector-sensitivity-delta$", 0);
                            if (noiseDetectorSensitivityDelta != 0) {
                                deviceSettings.setNoiseDetectorSensitivityDelta(noiseDetectorSensitivityDelta);
                            }
                            int motionDetectorSensitivityDelta = getApp().loadInt("$motion-detector-sensitivity-delta$", 0);
                            if (motionDetectorSensitivityDelta != 0) {
                                deviceSettings.setMotionDetectorSensitivityDelta(motionDetectorSensitivityDelta);
                            }
                            boolean ringtoneOnCry = getApp().loadBoolean("$ringtone-on-cry$", true);
                            if (!ringtoneOnCry) {
                                deviceSettings.setRingtoneOnCry(ringtoneOnCry);
                            }
                            String videoMode = getApp().loadString("$video-mode$", VideoResolutions.RES_360P.getKey());
                            if (!VideoResolutions.RES_360P.getKey().equals(videoMode)) {
                                deviceSettings.setVideoMode(videoMode);
                            }
                            boolean bellOnMotion = getApp().loadBoolean("$bell-on-motion$", true);
                            if (!bellOnMotion) {
                                deviceSettings.setBellOnMotion(bellOnMotion);
                            }
                            boolean ringtoneOnMotion = getApp().loadBoolean("$ringtone-on-motion$", false);
                            if (ringtoneOnMotion) {
                                deviceSettings.setRingtoneOnMotion(ringtoneOnMotion);
                            }
                            TaskScheduler.putDevice(getApp(), new TaskCallback() {
                                @Override
                                public void onResult(Object result) {
                                    if (result instanceof Handle) {
                                        Handle resultHandle = (Handle) result;
                                        getApp().setHandle(resultHandle.getValue());
                                    }
                                }
                            }, deviceSettings);
                        }
                    }), 3, TimeUnit.SECONDS);
                }
            }
        });
        // Runs after all listeners are set and posts the unpressed camera icon to be applied later
        // on the UI thread.
        updateCameraIcon(false, rootView);
        return rootView;
    }

    /**
     * Derives the highlighted button purely from app state, never from which button was clicked,
     * so every caller, including updateVisibility, gets the same result. The buttons are looked up
     * in the given view on each call rather than cached.
     */
    private void updateButtonSelection(View view) {
        final ImageButton cameraButton = (ImageButton) view.findViewById(R.id.main_footer_fragment_$camera$_button);
        final ImageButton diagramButton = (ImageButton) view.findViewById(R.id.main_footer_fragment_$diagram$_button);
        final ImageButton settingsButton = (ImageButton) view.findViewById(R.id.main_footer_fragment_$settings$_button);
        final ImageButton historyButton = (ImageButton) view.findViewById(R.id.main_footer_fragment_$history$_button);

        // Clearing all four first means at most one stays selected; for Tab.NULL or any tab not
        // listed below, none is.
        cameraButton.setSelected(false);
        diagramButton.setSelected(false);
        settingsButton.setSelected(false);
        historyButton.setSelected(false);
        switch (getApp().getAppFace()) {
            case PARENTS_BLOCK: {
                // Only the four tabs listed map to a button. For example, state HISTORY selects
                // the history button and leaves the other three cleared.
                switch (getApp().getParentsBlockState()) {
                    case CAMERA: {
                        cameraButton.setSelected(true);
                        break;
                    }
                    case SLEEP_GRAPH: {
                        diagramButton.setSelected(true);
                        break;
                    }
                    case SETTINGS: {
                        settingsButton.setSelected(true);
                        break;
                    }
                    case HISTORY: {
                        historyButton.setSelected(true);
                        break;
                    }
                }
                break;
            }
            // In the baby face the parents tab is ignored; only the settings mode decides the
            // highlight.
            case BABY_BLOCK: {
                // Settings mode is kept as an int constant of SettingsMode
                int settingsMode = getApp().getSettingsMode();
                // A mode other than HIDDEN or SHOWN leaves settings cleared by the reset above;
                // the HIDDEN branch repeats that reset.
                if (settingsMode == SettingsMode.HIDDEN) {
                    settingsButton.setSelected(false);
                } else if (settingsMode == SettingsMode.SHOWN) {
                    settingsButton.setSelected(true);
                }
                break;
            }
        }
    }

    /**
     * Applies the app face to the whole bar, its buttons and the image views between them, then
     * re-syncs the selection. Before the view exists or after it is gone, it only writes a debug
     * log.
     */
    public final void updateVisibility() {
        View view = getView();
        if (view == null) {
            Clog.d(TAG, "can-not-update-visibility[rootView is null]");
            return;
        }
        // A face not listed below leaves visibility untouched.
        switch (getApp().getAppFace()) {
            case PARENTS_BLOCK: {
                // The parents face shows every button and every separator image view.
                view.setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$camera$_button)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$camera$_right_image_view)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$diagram$_left_image_view)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$diagram$_button)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$diagram$_right_image_view)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$history$_left_image_view)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$history$_button)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$history$_right_image_view)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$settings$_left_image_view)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$settings$_button)).setVisibility(View.VISIBLE);
                updateButtonSelection(view);
                break;
            }
            case BABY_BLOCK: {
                // The baby face keeps only the settings button and the image view to its left.
                // INVISIBLE rather than GONE keeps the hidden views' space, so the settings button
                // stays where the layout puts it.
                view.setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$camera$_button)).setVisibility(View.INVISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$camera$_right_image_view)).setVisibility(View.INVISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$diagram$_left_image_view)).setVisibility(View.INVISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$diagram$_button)).setVisibility(View.INVISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$diagram$_right_image_view)).setVisibility(View.INVISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$history$_left_image_view)).setVisibility(View.INVISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$history$_button)).setVisibility(View.INVISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$history$_right_image_view)).setVisibility(View.INVISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$settings$_left_image_view)).setVisibility(View.VISIBLE);
                ((View) findView(view, R.id.main_footer_fragment_$settings$_button)).setVisibility(View.VISIBLE);
                // Re-syncs the settings highlight, the only selection that can show while the
                // other buttons are hidden.
                updateButtonSelection(view);
                break;
            }
            // Face selection removes the whole bar with GONE so it takes no space; selection is
            // not updated since nothing is shown.
            case APP_FACE_SELECT: {
                view.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public final void onHiddenChanged(final boolean hidden) {
        // Visibility is refreshed on both hide and show, before the base class handles the change.
        updateVisibility();
        super.onHiddenChanged(hidden);
    }

    /**
     * Public entry point to switch the camera icon between its active and normal variants. When
     * the view is gone, the call is dropped with a warning.
     */
    public final void updateCameraPicture(boolean cameraPressed) {
        View view = getView();
        if (view == null) {
            Clog.w(TAG, "can-not-update-camera-picture[view is null]");
            return;
        }
        updateCameraIcon(cameraPressed, view);
    }

    /**
     * Posting runs the swap later on the UI thread that owns the button, after the current message
     * finishes; footerHeight is read at that later time.
     */
    private void updateCameraIcon(final boolean cameraPressed, View view) {
        final ImageButton cameraButton = findView(view, R.id.main_footer_fragment_$camera$_button);
        cameraButton.post(new Runnable() {
            @Override
            public void run() {
                // Pressed picks the three active variants; otherwise it uses the same three ids as
                // onCreateView.
                Drawable icon = cameraPressed
                        ? getApp().getDrawableCache().getStateDrawable(getApp(), R.drawable.camera_active, R.drawable.camera_on_active, R.drawable.camera_off_active, footerHeight)
                        : getApp().getDrawableCache().getStateDrawable(getApp(), R.drawable.camera, R.drawable.camera_on, R.drawable.camera_off, footerHeight);
                // Replaces only the camera image; the selected state set by updateButtonSelection
                // is left as it is.
                cameraButton.setImageDrawable(icon);
            }
        });
    }
}

/*
 * Holds one device's settings record for JSON exchange through Jackson 1 (codehaus). Jackson binds
 * the annotated fields directly by their hyphenated keys, private ones included, and ignores the
 * getters and setters, so those accessors serve Java callers only. Unknown incoming keys are
 * skipped, and null or empty values are omitted on write. The boxed setting fields stay null until
 * set, so a partial record can leave a setting out entirely rather than send a default. The class
 * also implements VideoResolutions, which brings in the 360p and 480p mode constants and a
 * VideoModes default that returns the 360p key.
 */
package mobi.melmevia.bm.model;

import mobi.melmevia.bm.contract.VideoResolutions;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

@JsonAutoDetect(
    fieldVisibility = Visibility.ANY,
    getterVisibility = Visibility.NONE,
    setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class DeviceSettings implements VideoResolutions {
    
  /**
   * Primitive, so it reads 0 rather than null until set, unlike the boxed settings below.
   */
  @JsonProperty("id")
  public long id;

  /**
   * NON_EMPTY drops this array from the output when it is null or zero-length. setIdentity stores
   * the caller's array reference as is.
   */
  @JsonProperty("identity")
  public int[] identity;

  @JsonProperty("name")
  public String name;
  
  /**
   * Private, but still bound by Jackson because field visibility is ANY. Java callers get only a
   * setter.
   */
  @JsonProperty("program-version")
  private String programVersion;

  /**
   * Boxed, so an absent version stays null and is omitted on write instead of appearing as 0.
   */
  @JsonProperty("program-version-int")
  private Integer programVersionInt;

  /**
   * Has three states: true, false, or null for not set, in which case the key is left out of the
   * JSON.
   */
  @JsonProperty("vibration-on-motion")
  private Boolean vibrationOnMotion;

  @JsonProperty("settings-activity-alert-phone-number")
  private String alertPhoneNumber;

  /**
   * Boxed, so callers of the getter must handle null before unboxing. The same holds for the noise
   * and motion deltas below.
   */
  @JsonProperty("cry-detector-sensitivity-delta")
  private Integer cryDetectorSensitivityDelta;

  @JsonProperty("noise-detector-sensitivity-delta")
  private Integer noiseDetectorSensitivityDelta;

  @JsonProperty("motion-detector-sensitivity-delta")
  private Integer motionDetectorSensitivityDelta;

  @JsonProperty("ringtone-on-cry")
  private Boolean ringtoneOnCry;

  /**
   * Holds a video mode key as a string. VideoModes.getDefault gives the 360p key, but nothing in
   * this class fills it in, so it stays null until setVideoMode is called.
   */
  @JsonProperty("video-mode")
  private String videoMode;

  @JsonProperty("bell-on-motion")
  private Boolean bellOnMotion;
  
  @JsonProperty("ringtone-on-motion")
  private Boolean ringtoneOnMotion;

  /**
   * The accessors are final, so subclasses cannot change how these fields are read or written.
   */
  public final long getId() {
    return id;
  }

  public final void setId(long id) {
    this.id = id;
  }

  public final void setName(String name) {
    this.name = name;
  }
  
  public final void setProgramVersion(String programVersion) {
    this.programVersion = programVersion;
  }

  public final void setProgramVersionInt(Integer programVersionInt) {
    this.programVersionInt = programVersionInt;
  }

  /**
   * Returns the boxed value as stored, so null means the setting was never given.
   */
  public final Boolean getVibrationOnMotion() {
    return vibrationOnMotion;
  }

  public final void setVibrationOnMotion(Boolean vibrationOnMotion) {
    this.vibrationOnMotion = vibrationOnMotion;
  }

  public final String getAlertPhoneNumber() {
    return alertPhoneNumber;
  }

  public final void setAlertPhoneNumber(String alertPhoneNumber) {
    this.alertPhoneNumber = alertPhoneNumber;
  }

  public final Integer getCryDetectorSensitivityDelta() {
    return cryDetectorSensitivityDelta;
  }

  public final void setCryDetectorSensitivityDelta(Integer cryDetectorSensitivityDelta) {
    this.cryDetectorSensitivityDelta = cryDetectorSensitivityDelta;
  }

  public final Integer getNoiseDetectorSensitivityDelta() {
    return noiseDetectorSensitivityDelta;
  }

  public final void setNoiseDetectorSensitivityDelta(Integer noiseDetectorSensitivityDelta) {
    this.noiseDetectorSensitivityDelta = noiseDetectorSensitivityDelta;
  }

  public final Integer getMotionDetectorSensitivityDelta() {
    return motionDetectorSensitivityDelta;
  }

  public final void setMotionDetectorSensitivityDelta(Integer motionDetectorSensitivityDelta) {
    this.motionDetectorSensitivityDelta = motionDetectorSensitivityDelta;
  }

  public final Boolean getRingtoneOnCry() {
    return ringtoneOnCry;
  }

  public final void setRingtoneOnCry(Boolean ringtoneOnCry) {
    this.ringtoneOnCry = ringtoneOnCry;
  }

  public final String getVideoMode() {
    return videoMode;
  }

  public final void setVideoMode(String videoMode) {
    this.videoMode = videoMode;
  }

  public final void setIdentity(int[] identity) {
    this.identity = identity;
  }

  public final Boolean getBellOnMotion() {
    return bellOnMotion;
  }

  public final void setBellOnMotion(Boolean bellOnMotion) {
    this.bellOnMotion = bellOnMotion;
  }

  public final Boolean getRingtoneOnMotion() {
    return ringtoneOnMotion;
  }

  public final void setRingtoneOnMotion(Boolean ringtoneOnMotion) {
    this.ringtoneOnMotion = ringtoneOnMotion;
  }


}

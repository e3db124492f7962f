package mobi.melmevia.bm.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The server's answer to a device registration: the device's settings with the id of the device
 * it was last linked to.
 */
public class DeviceRecord extends DeviceSettings {

  @JsonProperty("last-connected-id")
  private long lastConnectedId;

  public final long getDeviceId() {
    return id;
  }

  public final long getLastConnectedId() {
    return lastConnectedId;
  }
}

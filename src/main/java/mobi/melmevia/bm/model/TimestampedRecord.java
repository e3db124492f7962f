package mobi.melmevia.bm.model;

import java.util.Map;

import mobi.melmevia.bm.contract.TimestampedExtras;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The server's answer to a sign-in: its timestamp and extra values.
 */
@JsonAutoDetect(
    fieldVisibility = Visibility.ANY,
    getterVisibility = Visibility.NONE,
    setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class TimestampedRecord implements TimestampedExtras {
  @JsonProperty("timestamp")
  private long timestamp;

  @JsonProperty("extras")
  private Map<String, Object> extras;

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public Map<String, Object> getExtras() {
    return extras;
  }
}

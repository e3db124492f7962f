/*
 * Pairs a user id and a mobile agent id with a free-form property map for Jackson 1 JSON binding.
 * The record is read and written through the public fields rather than the setters.
 */
package mobi.melmevia.bm.model;

import java.util.Map;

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
public final class UserRecord {
  @JsonProperty("user-id")
  public long userId;
  
  @JsonProperty("mobile-agent-id")
  public long mobileAgentId;

  /**
   * Values bind as generic JSON types such as maps, lists, strings and numbers. setProperties
   * keeps the caller's map reference, and a null or empty map is left out on write.
   */
  @JsonProperty("properties")
  public Map<String, Object> properties;

  public void setUserId(long userId) {
    this.userId = userId;
  }

  public void setMobileAgentId(long mobileAgentId) {
    this.mobileAgentId = mobileAgentId;
  }

  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }
}

/*
 * Carries one email message's sender, recipient, subject, body and attachment count as a Jackson 1
 * JSON record. Jackson binds the public fields directly under their annotated keys and ignores the
 * setters. It skips unknown keys on read and omits empty values on write.
 */
package mobi.melmevia.bm.model;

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
public final class EmailMessage {

    @JsonProperty("identity") public int identity;
    @JsonProperty("from") public String from;
    @JsonProperty("to") public String to;
    @JsonProperty("subject") public String subject;
    @JsonProperty("body") public String body;
    /**
     * Serialized under the key atachs-count. Being primitive, it reads 0, not null, when the key
     * is missing.
     */
    @JsonProperty("atachs-count") public int attachCount;


    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAttachCount(int attachCount) {
        this.attachCount = attachCount;
    }
}

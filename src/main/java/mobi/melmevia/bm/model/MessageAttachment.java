/*
 * Describes one attachment of a message for Jackson 1 JSON binding: its content type, its name and
 * how many fragments carry its bytes. Jackson reads and writes the public fields under their
 * annotated keys and ignores the setters. It drops unknown keys and leaves out empty values.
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
public final class MessageAttachment {
    @JsonProperty("identity") public int identity;
    @JsonProperty("message-identity") public int messageIdentity;
    @JsonProperty("content-type") public String contentType;
    @JsonProperty("name") public String name;
    /**
     * Primitive int, so a missing key leaves 0 rather than null.
     */
    @JsonProperty("fragments-count") public int fragmentsCount;
    /**
     * This key uses an underscore, atach_number, unlike the hyphenated keys beside it, so JSON
     * input must match that spelling exactly to bind.
     */
    @JsonProperty("atach_number") public int attachNumber;

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public void setMessageIdentity(int messageIdentity) {
        this.messageIdentity = messageIdentity;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFragmentsCount(int fragmentsCount) {
        this.fragmentsCount = fragmentsCount;
    }

    public void setAttachNumber(int attachNumber) {
        this.attachNumber = attachNumber;
    }
}

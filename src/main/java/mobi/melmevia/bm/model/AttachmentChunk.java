/*
 * Carries one numbered fragment of an attachment's bytes as a Jackson 1 (codehaus) JSON record.
 * Jackson reads and writes the fields directly under their hyphenated keys and ignores the
 * setters. It skips unknown incoming keys and leaves out empty values when writing.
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
public final class AttachmentChunk {
    @JsonProperty("identity") public int identity;
    @JsonProperty("message-atach-identity") public int messageAttachIdentity;
    @JsonProperty("fragment-number") public int fragmentNumber;
    /**
     * Jackson writes a byte array as a Base64 string. NON_EMPTY leaves it out when it is null or
     * empty, and setContent keeps the caller's array reference rather than a copy.
     */
    @JsonProperty("content") public byte[] content;

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public void setMessageAttachIdentity(int messageAttachIdentity) {
        this.messageAttachIdentity = messageAttachIdentity;
    }

    public void setFragmentNumber(int fragmentNumber) {
        this.fragmentNumber = fragmentNumber;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}

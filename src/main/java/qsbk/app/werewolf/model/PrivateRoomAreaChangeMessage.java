/*
 * Message carrying an area string. The two factories stamp different fixed type codes, 1032 for a
 * change and 1029 for a start, onto the same payload.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PrivateRoomAreaChangeMessage extends BaseMessage {

    @JsonProperty("g")
    public String area;

    public PrivateRoomAreaChangeMessage() {
        super();
    }

    public PrivateRoomAreaChangeMessage(int type) {
        super(type);
    }

    public PrivateRoomAreaChangeMessage(int type, String area) {
        super(type);
        this.area = area;
    }

    /**
     * Creates the message with type 1032 and the given area.
     */
    public static PrivateRoomAreaChangeMessage createChangeMsg(String area) {
        return new PrivateRoomAreaChangeMessage(1032, area);
    }

    public static PrivateRoomAreaChangeMessage createStartMsg(String area) {
        return new PrivateRoomAreaChangeMessage(1029, area);
    }
}

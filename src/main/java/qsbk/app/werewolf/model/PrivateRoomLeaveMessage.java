/*
 * Message carrying a user id. The one-argument constructor uses type 102, and the two-argument
 * constructor lets the caller choose the type.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PrivateRoomLeaveMessage extends BaseMessage {

    public PrivateRoomLeaveMessage() {
    }

    public PrivateRoomLeaveMessage(long uid) {
        super(102);
        this.uid = uid;
    }

    public PrivateRoomLeaveMessage(int type, long uid) {
        super(type);
        this.uid = uid;
    }

    @JsonProperty("i")
    public long uid;
}

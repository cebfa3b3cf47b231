/*
 * Message with fixed type 1034 that carries a user id, a room id and an area string.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PrivateRoomAgainMessage extends BaseMessage {

    public PrivateRoomAgainMessage() {
        super(1034);
    }

    @JsonProperty("i")
    public int uid;

    @JsonProperty("r")
    public int roomId;

    @JsonProperty("g")
    public String area;
}

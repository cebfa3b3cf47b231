/*
 * Request to join a team by its id. It carries the client's ping values and is always sent as type
 * 1014.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Joins the team groupId; the server answers with the team info (1015).
 */
public class PrivateRoomJoinMessage extends BaseMessage {
    @JsonProperty("h")
    public int groupId;
    @JsonProperty("p")
    public int[] pings;

    public PrivateRoomJoinMessage(int groupId, int[] pings) {
        // The type is fixed here, so the server reads groupId and pings under the short keys h and
        // p.
        super(1014);
        this.groupId = groupId;
        this.pings = pings;
    }

    public static PrivateRoomJoinMessage create(int groupId, int[] pings) {
        return new PrivateRoomJoinMessage(groupId, pings);
    }
}

package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A team member is ready for the matched game; the server answers each with 1027.
 */
public class MatchPrepareMessage extends BaseMessage {
    @JsonProperty("r")
    public int roomId;

    public MatchPrepareMessage(int roomId) {
        super(1026);
        this.roomId = roomId;
    }

    public static MatchPrepareMessage create(int roomId) {
        return new MatchPrepareMessage(roomId);
    }
}

package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A vote or skill seen by the room: seat from chose seat number.
 */
public class VoteMessage extends CountDownMessage {
    @JsonProperty("f")
    public int from;

    @JsonIgnore
    public String getFromName() {
        return getPlayerName(from);
    }
}

package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Seat number joined (participate 1) or left the sheriff race.
 */
public class OntimeToRunForSheriffMessage extends Message {
    @JsonProperty("p")
    public int participate;

    @JsonIgnore
    public boolean isParticipate() {
        return participate == 1;
    }
}

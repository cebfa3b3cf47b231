/*
 * Match notification carrying only the game area string under key "g".
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MatchNotifyMessage extends BaseMessage {
    @JsonProperty("g")
    public String area;
}

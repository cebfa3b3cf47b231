package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cups (or experience) won or lost in the game just over.
 */
public class CupsMessage extends BaseMessage {
    @JsonProperty("c")
    public int cups;
}

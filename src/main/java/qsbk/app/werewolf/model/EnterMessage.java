package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 进入房间: the user who took the seat in number.
 */
public class EnterMessage extends Message {
    @JsonProperty("y")
    public boolean isYou;
    @JsonProperty("u")
    public GameUser user;
}

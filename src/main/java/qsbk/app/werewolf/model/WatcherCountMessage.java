package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How many are watching the game.
 */
public class WatcherCountMessage extends BaseMessage {
    @JsonProperty("c")
    public int count;
}

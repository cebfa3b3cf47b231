package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 发言: number speaks now for count seconds, next speaks after.
 */
public class SpeakingMessage extends CountDownMessage {
    @JsonProperty("x")
    public int next;
}

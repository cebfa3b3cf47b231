package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A message that starts a countdown: count is the number of seconds the phase lasts.
 */
public class CountDownMessage extends Message {
    @JsonProperty("ct")
    public int count;
}

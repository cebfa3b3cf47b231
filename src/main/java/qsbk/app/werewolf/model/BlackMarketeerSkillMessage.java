package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The gifted skill may be used now: times is how often it can still be used.
 */
public class BlackMarketeerSkillMessage extends CountDownMessage {
    @JsonProperty("c")
    public int times;
}

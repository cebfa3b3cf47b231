package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 天黑: count is the length of the whole night.
 */
public class NightMessage extends CountDownMessage {
    @JsonProperty("d")
    public int day;
    /**
     * Set locally when the night is shown, to work out the time left of the night.
     */
    @JsonIgnore
    public long showTime;
}

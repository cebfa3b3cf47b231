package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 天亮: the seats killed in the night, who speaks first, and a skill kill (from took number).
 */
public class DayMessage extends CountDownMessage {
    @JsonProperty("d")
    public int day;
    @JsonProperty("k")
    public List<Integer> killed;
    @JsonProperty("s")
    public int speaking;
    @JsonProperty("f")
    public int from;
}

package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The address the client pings before matching (see PingUtils).
 */
public class StreamMessage extends BaseMessage {
    @JsonProperty("u")
    public String url;
}

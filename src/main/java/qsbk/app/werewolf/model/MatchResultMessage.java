package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 匹配结果: the room found (1004) or why matching failed (1005).
 */
public class MatchResultMessage extends BaseMessage {
    @JsonProperty("g")
    public String area;
    @JsonProperty("r")
    public int roomId;
    @JsonProperty("s")
    public int size;
    @JsonProperty("m")
    public String message;
}

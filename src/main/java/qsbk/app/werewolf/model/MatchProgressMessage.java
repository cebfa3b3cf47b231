/*
 * Server update while matching: the text to show and how many of the room's seats are filled so
 * far.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 匹配进度: roomCurSize of roomSize players found.
 */
public class MatchProgressMessage extends BaseMessage {
    @JsonProperty("m")
    public String message;
    @JsonProperty("c")
    public int roomCurSize;
    @JsonProperty("s")
    public int roomSize;
}

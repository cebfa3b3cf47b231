package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 游戏开始: how many of each role the game has.
 */
public class GameStartMessage extends Message {
    @JsonProperty("w")
    public int werewolf;
    @JsonProperty("s")
    public int seer;
    @JsonProperty("d")
    public int doctor;
    @JsonProperty("h")
    public int hunter;
    @JsonProperty("g")
    public int guard;
    @JsonProperty("v")
    public int villiage;
}

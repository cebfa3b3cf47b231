/*
 * Player seat info decoded from one-letter JSON keys: seat number, name, avatar, uid and a death
 * state.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 狼人的用户信息
 */
public class GameUser implements Serializable{

    @JsonProperty("p")
    public int number;
    @JsonProperty("n")
    public String name;
    @JsonProperty("a")
    public String avatar;
    @JsonProperty("i")
    public long uid;
    @JsonProperty("d")
    public int death;

    /**
     * death works as a state code: 1 dead, 2 offline, anything else alive and online, so an
     * offline player is never reported dead.
     */
    @JsonIgnore
    public boolean isDead() {
        return death == 1;
    }

    @JsonIgnore
    public boolean isOffline() {
        return death == 2;
    }
}

package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * URL templates of a game: short avatar and pull values are put in at '$'.
 */
public class Template implements Serializable {
    @JsonProperty("a")
    public String avatar;
    @JsonProperty("p")
    public String pull;
}

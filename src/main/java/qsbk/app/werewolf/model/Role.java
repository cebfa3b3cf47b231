/*
 * Role offered for grabbing, with a price and a name from JSON. The enable flag is client-only and
 * not serialized.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Role implements Serializable {
    @JsonProperty("p")
    public int price;

    @JsonProperty("r")
    public String role;

    /**
     * Starts enabled and is not read from JSON, so any client state it holds is lost on re-decode.
     */
    @JsonIgnore
    public boolean enable = true;
}

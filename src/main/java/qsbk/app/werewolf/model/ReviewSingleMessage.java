/*
 * Single review entry with message and title texts, an integer map and a color, each under a short
 * JSON key. getColor normalizes the color for display.
 */
package qsbk.app.werewolf.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class ReviewSingleMessage extends BaseMessage {

    @JsonProperty("m")
    public String msg;

    @JsonProperty("m1")
    public String sub_msg;

    @JsonProperty("k")
    public String title;

    @JsonProperty("k1")
    public String sub_title;

    @JsonProperty("d")
    public Map<Integer, Integer> data;

    @JsonProperty("c")
    public String color;

    @JsonIgnore
    public String getColor() {
        // Adds a leading "#" when it is missing, so "ff0000" becomes "#ff0000". A null or empty
        // color is returned unchanged.
        if (!TextUtils.isEmpty(color) && !color.startsWith("#")) {
            return "#" + color;
        }
        return color;
    }
}

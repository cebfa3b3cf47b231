/*
 * Countdown message in which the sheriff picks the speaking order, either left or right, each with
 * a seat number. Its getters format these as localized strings through ThemeResources, and Jackson
 * skips the getters during serialization.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.ThemeResources;

public class SheriffDecideSpeakingOrderMessage extends CountDownMessage {

    @JsonProperty("l")
    public int left;
    @JsonProperty("r")
    public int right;

    @JsonIgnore
    public String getOrderLeft(){
        // The seat number in left is substituted into the themed string resource.
        return ThemeResources.getRealResStr(R.string.sheriff_decide_speaking_order_left, left);
    };

    @JsonIgnore
    public String getOrderRight(){
        return ThemeResources.getRealResStr(R.string.sheriff_decide_speaking_order_right, right);
    };

}

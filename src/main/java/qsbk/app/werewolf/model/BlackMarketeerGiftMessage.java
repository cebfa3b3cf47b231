package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 黑商送礼: gift is the role code of the skill given to seat number.
 */
public class BlackMarketeerGiftMessage extends CountDownMessage {
    @JsonProperty("g")
    public String gift;
}

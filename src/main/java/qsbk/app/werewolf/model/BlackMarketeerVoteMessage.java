package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 黑商选择: the role codes of the gifts on offer.
 */
public class BlackMarketeerVoteMessage extends CountDownMessage {
    @JsonProperty("g")
    public List<String> gifts;
}

package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The black marketeer's choice, sent by the client: the gift role for seat number.
 */
public class BlackMarketeerVoteMessage2 extends VoteMsg {
    @JsonProperty("r")
    public String role;

    public BlackMarketeerVoteMessage2(int num, String role) {
        super(85, num);
        this.role = role;
    }
}

package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 白天投票: on a revote, voted holds the seats that may not vote.
 */
public class DayVoteMessage extends CountDownMessage {
    @JsonProperty("v")
    public List<Integer> voted;
}

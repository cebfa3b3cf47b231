package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 警长投票: the candidates, those who withdrew, and the seats that may not vote.
 */
public class RunForSheriffVoteMessage extends CountDownMessage {
    @JsonProperty("p")
    public List<Integer> participants;
    @JsonProperty("q")
    public List<Integer> quits;
    @JsonProperty("v")
    public List<Integer> votes;
}

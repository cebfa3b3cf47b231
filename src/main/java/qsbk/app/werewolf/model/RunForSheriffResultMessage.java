package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 警长竞选人: the seats running for sheriff.
 */
public class RunForSheriffResultMessage extends CountDownMessage {
    @JsonProperty("p")
    public List<Integer> participants;
}

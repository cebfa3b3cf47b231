package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * 投票结果: vote maps voter to target (0 = abstained); result holds the executed seat, or the
 * tied seats.
 */
public class VoteResultMessage extends CountDownMessage {
    @JsonProperty("v")
    public Map<Integer, Integer> vote;
    @JsonProperty("r")
    public List<Integer> result;
}

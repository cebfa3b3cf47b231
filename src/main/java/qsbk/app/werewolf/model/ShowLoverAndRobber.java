/*
 * Message from the server listing the lover seat numbers and the robber's seat number.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ShowLoverAndRobber extends BaseMessage {
    @JsonProperty("l")
    public List<Integer> loverNumbers;
    @JsonProperty("r")
    public int robberNumber;
}

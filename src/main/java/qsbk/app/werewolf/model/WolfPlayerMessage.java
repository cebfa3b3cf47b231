/*
 * Message telling the wolves which seat numbers are wolves and which roles are in play.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class WolfPlayerMessage extends BaseMessage {

    @JsonProperty("n")
    public List<Integer> wolfs;  // 狼人的号码
    @JsonProperty("r")
    public List<String> roles;  // 场上的角色
}

/*
 * Countdown message for the robber's role choice. It carries the candidate roles and a choose
 * flag, and isChooseble reads that flag as true only when it equals 1.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 盗贼选择角色
 */
public class RobberChooseRoleMessage extends CountDownMessage {
    @JsonProperty("c")
    public int choose;

    @JsonProperty("r")
    public List<String> roles;

    @JsonIgnore
    public boolean isChooseble() {
        return choose == 1;
    }
}

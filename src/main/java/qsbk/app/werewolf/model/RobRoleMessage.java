/*
 * Countdown message listing the roles on offer, each with a price.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RobRoleMessage extends CountDownMessage {
    @JsonProperty("r")
    public List<Role> roles;
}

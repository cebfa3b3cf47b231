package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 分配身份: the role code of the seat in number.
 */
public class AssignRoleMessage extends CountDownMessage {
    @JsonProperty("r")
    public String role;
}

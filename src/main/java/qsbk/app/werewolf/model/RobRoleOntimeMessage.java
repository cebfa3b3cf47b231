/*
 * Message about grabbing a role, carrying the role name and an int finish flag. The one-argument
 * constructor and factory use type 118, while the three-argument forms take the type from the
 * caller.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 抢神
 */
public class RobRoleOntimeMessage extends BaseMessage {
    @JsonProperty("r")
    public String role;

    @JsonProperty("f")
    public int isFinish;

    public RobRoleOntimeMessage() {
        super();
    }

    public RobRoleOntimeMessage(String role) {
        // The no-type constructor always stamps type 118.
        super(118);
        this.role = role;
    }

    public RobRoleOntimeMessage(int type, String role, int isFinish) {
        super(type);
        this.role = role;
        this.isFinish = isFinish;
    }

    public static RobRoleOntimeMessage create(
            String role) {
        return new RobRoleOntimeMessage(role);
    }

    /**
     * Factory for any type code, used when the caller also needs to set the finish flag.
     */
    public static RobRoleOntimeMessage create(
            int type, String role, int isFinish) {
        return new RobRoleOntimeMessage(type, role, isFinish);
    }

}

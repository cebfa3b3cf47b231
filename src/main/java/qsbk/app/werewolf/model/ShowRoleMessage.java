/*
 * Countdown message revealing a player's role, with a flag saying whether to show a popup window.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import qsbk.app.werewolf.utils.GameRoleAreaUtils;

public class ShowRoleMessage extends CountDownMessage {
    @JsonProperty("r")
    public String role;
    @JsonProperty("w")
    public int window;

    /**
     * Only the value 1 shows the window; any other value means no window.
     */
    @JsonIgnore
    public boolean isShowWindow(){return window == 1;}

    @JsonIgnore
    @Override
    public String getContent() {
        // Joins the player name for number with the role's display name, for example "<name>是<role
        // name>".
        return getPlayerName(number) + "是" + GameRoleAreaUtils.getRoleName(role);
    }
}

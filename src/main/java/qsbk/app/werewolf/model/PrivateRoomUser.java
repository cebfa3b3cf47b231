/*
 * Private-room lobby member as received in JSON, with int flags that convert turns into a Player
 * for the seat views.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import qsbk.app.werewolf.utils.AccountManager;

public class PrivateRoomUser implements Serializable {
    @JsonProperty("i")
    public long uid;

    @JsonProperty("a")
    public String avatar;

    @JsonProperty("n")
    public String name;

    @JsonProperty("c")
    public int master;

    @JsonProperty("p")
    public int prepare;

    @JsonProperty("y")
    public int is_you;

    /**
     * Builds a fresh Player and GameUser on each call. Master and prepare are true only when the
     * int flag is exactly 1, and isYou is computed by comparing uid with the signed-in account id
     * rather than read from is_you. Seat number and role are left at their defaults of 0 and null.
     */
    public Player convert() {
        Player player = new Player();
        player.isYou = this.uid == AccountManager.getInstance().getUserId();
        player.master = this.master == 1;
        player.prepare = this.prepare == 1;
        GameUser user = new GameUser();
        user.avatar = this.avatar;
        user.name = this.name;
        user.uid = this.uid;
        player.user = user;
        return player;
    }
}

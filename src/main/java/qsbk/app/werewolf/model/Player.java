/*
 * Holds the client-side state of one seat: its number, role, death and sheriff flags, lobby flags,
 * and an optional GameUser with the account's avatar, name and id. Identity is the seat number
 * alone, so equals and hashCode both use only number. Two Player objects for the same seat
 * therefore collapse in sets and maps even when their other fields differ. Getters that read user
 * return an empty string or 0 when user is null.
 */
package qsbk.app.werewolf.model;

import java.io.Serializable;

import qsbk.app.werewolf.utils.GameRoleAreaUtils;

public class Player implements Serializable {
    public int number;
    public boolean isYou;
    public String role;
    public boolean dead;
    public int deathType;
    public String roleChoosed;
    public String extraRole;
    public boolean offline;
    public boolean sheriff;
    public GameUser user;
    public boolean runForSheriff;
    public boolean vote = true;// 竞选警长时，true为投票，false为竞选
    public boolean master;
    /**
     * Defaults to prepared, so a Player built directly counts as ready until something clears the
     * flag.
     */
    public boolean prepare = true;
    public boolean isLover;
    public boolean isLoverSelected;
    public boolean isRobber;
    public boolean isSilverWater;// 银水
    public boolean noNeedHideRole;
    public boolean isBeGifted;
    public boolean voiceSpeaking;

    public Player() {

    }

    public Player(int number, String role) {
        this.number = number;
        this.role = role;
    }

    public Player(boolean isYou, int number) {
        this.isYou = isYou;
        this.number = number;
    }

    public Player(boolean isYou, int number, String role) {
        this(number, role);
        this.isYou = isYou;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a Player subclass instance is never equal to a plain
        // Player with the same number.
        if (o == null || getClass() != o.getClass()) return false;

        Player player = (Player) o;

        return number == player.number;

    }

    @Override
    public int hashCode() {
        return number;
    }

    public boolean isDead() {
        // A seat counts as dead if either its own flag or its attached user reports death.
        return dead || (user != null && user.isDead());
    }

    public boolean isOffline() {
        return offline;
    }

    public String getUserAvatar() {
        return user != null ? user.avatar : "";
    }

    public String getUserName() {
        return user != null ? user.name : "";
    }

    public long getUserId() {
        return user != null ? user.uid : 0;
    }

    public boolean isSheriff() {
        return sheriff;
    }

    public boolean isRunForSheriff() {
        return runForSheriff;
    }

    public boolean isRunForSheriffVote() {
        // Returns the inverse of vote, so it is true when vote is false.
        return !vote;
    }

    public void clearRunForSheriff() {
        runForSheriff = false;
    }

    public void setRunForSheriff() {
        runForSheriff = true;
    }

    public boolean isAlreadyShowedIdiotRole() {
        // True only when the role is the idiot and the role no longer needs hiding.
        return GameRoleAreaUtils.isIdiot(role) && noNeedHideRole;
    }

    public boolean isMaster() {
        return master;
    }

    public boolean isPrepared() {
        return prepare;
    }

    public boolean isLover() {
        return isLover;
    }

    public boolean isBeGifted() {
        return isBeGifted;
    }
}

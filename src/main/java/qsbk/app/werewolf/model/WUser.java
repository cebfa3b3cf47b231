/*
 * Extends the core user with win counts, cups, experience, presence flags and the month-card
 * expiry.
 */
package qsbk.app.werewolf.model;

public class WUser extends qsbk.app.core.model.User {
    public int w_win;
    public int l_win;
    public int total_win;
    public int cup;
    public int high_cup;
    public int last_cup;
    public int up;
    public int exp;
    public int h_win;
    public int online;
    public int inroom;
    public long birth;
    public long mon_card_expire ;

    /**
     * Only online == 1 counts as online.
     */
    public boolean isOnline() {
        return online == 1;
    }
}

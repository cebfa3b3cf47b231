/*
 * One entry of a ranking list: user identity, rank position and several integer statistics.
 */
package qsbk.app.werewolf.model;

import java.io.Serializable;

public class RankInfo implements Serializable {
    public long user_id;
    public String avatar;
    public String name;
    public int rank;
    public int up;
    public int online;
    public int cup;
    public int win;
    public int inroom;
    public int value;
}

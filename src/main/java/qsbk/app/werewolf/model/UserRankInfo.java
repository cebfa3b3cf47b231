package qsbk.app.werewolf.model;

import java.util.List;

/**
 * /user/rank: whether ranked play is open, the cups of the last ranked games, and the time in ts
 * to the next change of state.
 */
public class UserRankInfo {
    public int open;
    public List<Integer> cups;
    public long ts;
}

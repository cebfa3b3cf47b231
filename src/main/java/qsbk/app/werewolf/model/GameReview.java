/*
 * Full replay of one game, with its users, step-by-step detail messages, winners, lover seat
 * numbers and the robber seat.
 */
package qsbk.app.werewolf.model;

import java.util.List;

public class GameReview {
    public List<User> users;
    public List<ReviewSingleMessage> detail;
    public int win;
    public int last_police;
    public String game_type;
    public String game_flag;
    public int last_day;
    public int win_type;
    public int mywin;
    public int room_id;
    public List<Integer> lovers;
    public int robber;


}

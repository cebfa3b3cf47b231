/*
 * Plain record of one finished game: role, seat number, result, cup and experience gained.
 */
package qsbk.app.werewolf.model;

public class GameRecord {
    public int cup;
    public int number;
    public String role;
    public long end_at;  //游戏结束时间
    public int win;
    public int exp;
    public long internal_id;
    public String game_flag;
    public String game_type;

}

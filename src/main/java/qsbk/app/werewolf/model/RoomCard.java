/*
 * Card data for one room listing: host profile, status, audience count and label styling.
 */
package qsbk.app.werewolf.model;

public class RoomCard {
    public String avatar;

    public String gender;
    public String room_id;
    public String user_name;
    public String status;
    public int audience;
    public long user_id;
    public String age;
    public String label;
    public String label_color;
}

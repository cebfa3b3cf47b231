/*
 * Room summary whose identity is its roomId alone, so collections treat rooms with the same id as
 * one entry.
 */
package qsbk.app.werewolf.model;

import java.util.List;

public class RoomInfo {
    public List<String> avatars;
    public long ts;
    public String area;
    public String area_flag;
    public int roomId;
    public int number ;

    /**
     * Only roomId is compared, and hashCode returns it, so the equals and hashCode contract holds
     * even when avatars or ts differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RoomInfo){
            return this.roomId == ((RoomInfo)o).roomId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return roomId;
    }
}

package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Match requests on the match socket: uid, the area to play in and the client's ping values.
 */
public class MatchMessage extends BaseMessage {
    @JsonProperty("i")
    public long uid;
    @JsonProperty("g")
    public String area;
    @JsonProperty("p")
    public int[] pings;

    public MatchMessage(int type, long uid, String area, int[] pings) {
        super(type);
        this.uid = uid;
        this.area = area;
        this.pings = pings;
    }

    public static MatchMessage createStartMatch(long uid, String area, int[] pings) {
        return new MatchMessage(1002, uid, area, pings);
    }

    public static MatchMessage createCancelMatch(long uid) {
        return new MatchMessage(1003, uid, null, null);
    }
}

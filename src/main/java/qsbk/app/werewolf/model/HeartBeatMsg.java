package qsbk.app.werewolf.model;

/**
 * Heartbeats: the room server answers type 3 with type 4; the match socket uses type 1001.
 */
public class HeartBeatMsg extends BaseMessage {
    public HeartBeatMsg(int type) {
        super(type);
    }

    public static HeartBeatMsg create() {
        return new HeartBeatMsg(3);
    }

    public static HeartBeatMsg createLogical() {
        return new HeartBeatMsg(1001);
    }
}

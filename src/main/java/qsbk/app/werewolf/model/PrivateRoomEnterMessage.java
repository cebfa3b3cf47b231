package qsbk.app.werewolf.model;

/**
 * Someone entered the private room.
 */
public class PrivateRoomEnterMessage extends BaseMessage {
}

package qsbk.app.werewolf.model;

/**
 * The private room's game version changed.
 */
public class PrivateRoomVersionMessage extends BaseMessage {
}

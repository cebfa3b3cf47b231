package qsbk.app.werewolf.model;

/**
 * A watcher or a dead player leaves the game.
 */
public class GameLeaveMessage extends BaseMessage {
    public GameLeaveMessage() {
        super(49);
    }

    public static GameLeaveMessage create() {
        return new GameLeaveMessage();
    }
}

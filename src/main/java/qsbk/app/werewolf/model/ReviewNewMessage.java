package qsbk.app.werewolf.model;

/**
 * The full review at the end of the game.
 */
public class ReviewNewMessage extends ReviewMultiMessage {
}

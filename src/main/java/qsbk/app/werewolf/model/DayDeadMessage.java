package qsbk.app.werewolf.model;

/**
 * The deaths of the day, announced on their own; only killed and count are used.
 */
public class DayDeadMessage extends DayMessage {
}

package qsbk.app.werewolf.model;

/**
 * Tells the local player that they are dead.
 */
public class MyDeathMessage extends Message {
}

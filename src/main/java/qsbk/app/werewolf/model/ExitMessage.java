package qsbk.app.werewolf.model;

/**
 * 退出房间: number is the seat that was left.
 */
public class ExitMessage extends Message {
}

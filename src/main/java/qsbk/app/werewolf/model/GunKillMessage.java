package qsbk.app.werewolf.model;

/**
 * 开枪: seat from shot seat number.
 */
public class GunKillMessage extends VoteMessage {
}

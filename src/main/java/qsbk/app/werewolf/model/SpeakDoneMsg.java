package qsbk.app.werewolf.model;

/**
 * 结束发言: the speaker ends the speech early.
 */
public class SpeakDoneMsg extends BaseMessage {
    public SpeakDoneMsg() {
        super(15);
    }

    public static SpeakDoneMsg create() {
        return new SpeakDoneMsg();
    }
}

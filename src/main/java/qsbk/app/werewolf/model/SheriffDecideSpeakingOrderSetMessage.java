package qsbk.app.werewolf.model;

/**
 * The sheriff's speaking order: number -1 starts on the left, 1 on the right.
 */
public class SheriffDecideSpeakingOrderSetMessage extends Message {
    public SheriffDecideSpeakingOrderSetMessage(int order) {
        super(71, order);
    }

    public static SheriffDecideSpeakingOrderSetMessage create(int order) {
        return new SheriffDecideSpeakingOrderSetMessage(order);
    }
}

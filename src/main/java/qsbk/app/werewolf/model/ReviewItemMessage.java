/*
 * One item of the past-days review, with a label, a color and its list of single review messages.
 */
package qsbk.app.werewolf.model;

import java.util.List;

/**
 * 点击查看已过天数复盘项
 */
public class ReviewItemMessage extends BaseMessage {
    public String label;
    public String color;
    public List<ReviewSingleMessage> messages;
}

/*
 * Message reporting how many time-extension cards the user holds.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PropsMessage extends BaseMessage {
    @JsonProperty("c")
    public int moreTimeCardCount;// 延长卡数量
}

package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 离线惩罚: number is the offline time, punish_type "exp" or "cup" what is taken, cups how much.
 */
public class OfflinePunishMessage extends CountDownMessage {
    @JsonProperty("c")
    public int cups;
    @JsonProperty("p")
    public String punish_type;
}

/*
 * Carries a balance amount read from JSON key "c".
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 余额
 */
public class BalanceMessage extends BaseMessage {
    @JsonProperty("c")
    public long balance;
}

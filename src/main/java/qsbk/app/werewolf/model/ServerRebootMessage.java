package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 服务器重启: reconnect after this many seconds.
 */
public class ServerRebootMessage extends BaseMessage {
    @JsonProperty("d")
    public int delayConnectInSeconds;
}

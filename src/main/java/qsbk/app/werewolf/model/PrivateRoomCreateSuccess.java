/*
 * Message carrying the room id and size of a newly created private room, serialized as "r" and
 * "s".
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 创建成功
 */
public class PrivateRoomCreateSuccess extends BaseMessage {
    @JsonProperty("r")
    public int roomId;

    @JsonProperty("s")
    public int size;
}

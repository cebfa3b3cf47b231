/*
 * Countdown message describing a private room. It carries the room's size, id and area, its users
 * and creator, a template, a description, a group id, a list of version strings and a single
 * version string, each under a one-letter JSON key.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PrivateRoomInfoMessage extends CountDownMessage {

    @JsonProperty("s")
    public int size;

    @JsonProperty("r")
    public int roomId;

    @JsonProperty("g")
    public String area;

    @JsonProperty("u")
    public List<PrivateRoomUser> users;

    @JsonProperty("c")
    public PrivateRoomUser creator;

    @JsonProperty("m")
    public Template template;

    @JsonProperty("d")
    public String desc;

    @JsonProperty("h")
    public int groupId;

    @JsonProperty("v")
    public List<String> versions;

    @JsonProperty("z")
    public String version;
}

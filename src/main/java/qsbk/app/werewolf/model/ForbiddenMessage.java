package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 封号: matching is barred for count seconds, message says why.
 */
public class ForbiddenMessage extends CountDownMessage {
    @JsonProperty("m")
    public String message;
}

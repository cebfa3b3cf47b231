package qsbk.app.werewolf.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 推拉流地址: one pull entry per seat (index = seat - 1) and the local push address. A pull entry
 * that is not a full URL is put into pullTemplate at each '$'.
 */
public class StreamAddressMessage extends BaseMessage {
    @JsonProperty("m")
    public String pullTemplate;
    @JsonProperty("l")
    public List<String> pulls;
    @JsonProperty("p")
    public String push;

    @JsonIgnore
    public List<String> getPullAddresses() {
        if (pulls == null) return null;
        List<String> addresses = new ArrayList<>(pulls.size());
        for (String pull : pulls) {
            boolean full = TextUtils.isEmpty(pull) || pull.startsWith("http") || TextUtils.isEmpty(pullTemplate);
            addresses.add(full ? pull : pullTemplate.replace("$", pull));
        }
        return addresses;
    }

    @JsonIgnore
    public String getPushAddress() {
        return push;
    }
}

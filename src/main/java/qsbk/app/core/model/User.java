package qsbk.app.core.model;

import java.io.Serializable;

import qsbk.app.core.utils.JsonUtils;

/** An account as the server sends it (Gson, keys as the field names). */
public class User implements Serializable {
    public long id;
    public String name;
    public String avatar;
    /** "m", "f", or "u" when unknown. */
    public String gender;
    public int level;
    public boolean is_follow;
    public boolean is_followed;
    public int coupon_receive;
    /** Which platform the account comes from, as the server gives it. */
    public int origin;

    public int getOrigin() {
        return origin;
    }

    public long getOriginId() {
        return id;
    }

    /** The same account: lists find, select and drop users by id. */
    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    /** Whether this is the signed-in user. */
    public boolean isMe() {
        JsonUtils.UserInfoProvider provider = JsonUtils.getInstance().getUserInfoProvider();
        User me = provider != null ? provider.getUser() : null;
        return me != null && me.id == id;
    }
}

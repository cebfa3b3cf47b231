package qsbk.app.werewolf.model;

import java.io.Serializable;
import java.util.List;

/**
 * The friends picked in SelectFriendActivity, returned as the "users" extra.
 */
public class SelectUsers implements Serializable {
    public List<WUser> users;
}

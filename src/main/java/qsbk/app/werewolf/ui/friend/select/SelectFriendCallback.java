/*
 * Lets selection pages ask whether a user is chosen, and add or toggle one.
 */
package qsbk.app.werewolf.ui.friend.select;

import qsbk.app.werewolf.model.WUser;

public interface SelectFriendCallback {
    boolean isSelected(WUser user);

    void doSelectFriend(WUser user, boolean needRemoveExists);
}

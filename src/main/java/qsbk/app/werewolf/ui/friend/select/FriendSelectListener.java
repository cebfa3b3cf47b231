/*
 * Callback that receives the user picked from a friend list.
 */
package qsbk.app.werewolf.ui.friend.select;

import qsbk.app.werewolf.model.WUser;

public interface FriendSelectListener {
    void onFriendSelect(WUser user);
}

/*
 * Friend list fixed to the FRIENDS type from construction.
 */
package qsbk.app.werewolf.ui.friend;

/**
 * 好友列表
 */
public class FriendFragment extends BaseFriendFragment {

    public FriendFragment() {
        setFriendType(FriendType.FRIENDS);
    }
}

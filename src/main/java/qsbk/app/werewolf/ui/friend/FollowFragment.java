/*
 * Friend list fixed to the FOLLOW type from construction.
 */
package qsbk.app.werewolf.ui.friend;

/**
 * 关注列表
 */
public class FollowFragment extends BaseFriendFragment {

    public FollowFragment() {
        setFriendType(FriendType.FOLLOW);
    }
}

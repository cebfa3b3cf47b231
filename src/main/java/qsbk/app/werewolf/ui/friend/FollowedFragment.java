/*
 * Friend list fixed to the FOLLOWED type from construction.
 */
package qsbk.app.werewolf.ui.friend;

/**
 * 粉丝列表
 */
public class FollowedFragment extends BaseFriendFragment {

    public FollowedFragment() {
        setFriendType(FriendType.FOLLOWED);
    }
}

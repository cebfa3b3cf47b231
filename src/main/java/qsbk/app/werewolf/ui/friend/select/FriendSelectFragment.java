package qsbk.app.werewolf.ui.friend.select;

import qsbk.app.werewolf.ui.friend.FriendFragment;

/**
 * The friends list in select mode, for picking users to invite.
 */
public class FriendSelectFragment extends FriendFragment {

    @Override
    protected boolean isInSelectMode() {
        return true;
    }
}

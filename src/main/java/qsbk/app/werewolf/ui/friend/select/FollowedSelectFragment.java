package qsbk.app.werewolf.ui.friend.select;

import qsbk.app.werewolf.ui.friend.FollowedFragment;

/**
 * The fans list in select mode, for picking users to invite.
 */
public class FollowedSelectFragment extends FollowedFragment {

    @Override
    protected boolean isInSelectMode() {
        return true;
    }
}

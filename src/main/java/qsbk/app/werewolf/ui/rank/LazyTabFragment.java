package qsbk.app.werewolf.ui.rank;

import qsbk.app.werewolf.ui.fragment.TabFragment;

/**
 * A tabbed page (TabFragment) that builds its pages in lateInitData(), once it is first shown.
 */
public abstract class LazyTabFragment extends TabFragment {

    @Override
    protected abstract void lateInitData();
}

package qsbk.app.werewolf.ui.rank;

import qsbk.app.werewolf.rx_support.RxSupportFragment;

/**
 * A fragment whose loading waits until it is first shown: lateInitData() runs once, when the view
 * is prepared and the fragment is visible.
 */
public abstract class LazyFragment extends RxSupportFragment {

    @Override
    protected abstract void lateInitData();
}

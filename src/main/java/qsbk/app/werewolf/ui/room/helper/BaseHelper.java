/*
 * Gives every room helper a shared base that holds the owning activity and the root view passed to
 * bindView. Until bindView runs, mRootView is null, so hideView, showView, isShow and postDelayed
 * do nothing or report false, while $ cannot be used.
 */
package qsbk.app.werewolf.ui.room.helper;

import android.content.Context;
import android.view.View;

import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;

public class BaseHelper {
    protected RoomIndexActivity mActivity;
    protected View mRootView;

    public BaseHelper(RoomIndexActivity activity) {
        this.mActivity = activity;
    }

    protected void bindView(View rootView) {
        if (rootView == null) {
            throw new RuntimeException("BaseHelper: view must not be null");
        }

        this.mRootView = rootView;
    }

    protected void handleMessage(BaseMessage baseMessage) {

    }

    protected Context getContext() {
        return mActivity;
    }

    /**
     * The cast is unchecked, so a wrong target type fails at the caller's assignment, not here.
     */
    protected <T extends View> T $(int id) {
        return (T) mRootView.findViewById(id);
    }

    public void hideView() {
        if (mRootView != null) {
            mRootView.setVisibility(View.GONE);
        }
    }

    public void showView() {
        if (mRootView != null) {
            mRootView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isShow() {
        return mRootView != null && mRootView.getVisibility() == View.VISIBLE;
    }

    protected void postDelayed(Runnable runnable) {
        // A delay of 0 still posts to the view's queue, so the runnable runs later rather than
        // inline.
        postDelayed(runnable, 0);
    }

    protected void postDelayed(Runnable runnable, int delay) {
        if (mRootView != null) {
            mRootView.postDelayed(runnable, delay);
        }
    }
}

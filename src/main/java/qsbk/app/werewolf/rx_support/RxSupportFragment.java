package qsbk.app.werewolf.rx_support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

/**
 * Base of the app's fragments. The view comes from getLayoutId() and is built once per instance:
 * initView() and initData() run once, when it is first created, and the same view is handed back
 * if the fragment is attached again. Requests passed through wrapRequest are dropped when the
 * fragment is destroyed.
 */
public abstract class RxSupportFragment extends RxFragment {
    /**
     * True once the view is built and initialised.
     */
    protected boolean isPrepared;
    /**
     * The last visibility hint, for fragments inside a pager.
     */
    protected boolean isVisible;
    private View mRootView;
    private boolean mNeedInit;
    private boolean mLateInitDone;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    /**
     * Runs once, the first time the fragment is both prepared and visible (see LazyFragment).
     */
    protected void lateInitData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(getLayoutId(), container, false);
            mNeedInit = true;
        } else if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mNeedInit) {
            mNeedInit = false;
            initView();
            initData();
            isPrepared = true;
            isVisible = getUserVisibleHint();
            tryLateInitData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        tryLateInitData();
    }

    private void tryLateInitData() {
        if (isPrepared && isVisible && !mLateInitDone) {
            mLateInitDone = true;
            lateInitData();
        }
    }

    /**
     * Looks the id up in the fragment's view; null before the view exists.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return mRootView == null ? null : (T) mRootView.findViewById(id);
    }

    protected <T extends View> T $(int id) {
        return findViewById(id);
    }

    protected Observable<ResponseBody> wrapRequest(Observable<ResponseBody> observable) {
        return observable.compose(this.<ResponseBody>bindUntilEvent(FragmentEvent.DESTROY));
    }
}

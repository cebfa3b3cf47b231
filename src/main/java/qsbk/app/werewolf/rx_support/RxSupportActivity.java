package qsbk.app.werewolf.rx_support;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;

import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import okhttp3.ResponseBody;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.ToastUtils;

/**
 * Base of the app's screens: BaseActivity's life cycle (getLayoutId, initView, initData) plus an
 * Rx life cycle, so requests passed through wrapRequest are dropped when the screen is
 * destroyed. A screen that builds its views in code returns 0 from getLayoutId() and sets them
 * itself in initView().
 */
public abstract class RxSupportActivity extends BaseActivity implements LifecycleProvider<ActivityEvent> {
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();
    /**
     * The progress dialog the screen shows while saving, if any; hideSavingDialog() closes it.
     */
    protected ProgressDialog mSavingDialog;

    @Override
    @NonNull
    @CheckResult
    public final Observable<ActivityEvent> lifecycle() {
        return lifecycleSubject.hide();
    }

    @Override
    @NonNull
    @CheckResult
    public final <T> LifecycleTransformer<T> bindUntilEvent(@NonNull ActivityEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @Override
    @NonNull
    @CheckResult
    public final <T> LifecycleTransformer<T> bindToLifecycle() {
        return RxLifecycleAndroid.bindActivity(lifecycleSubject);
    }

    protected Observable<ResponseBody> wrapRequest(Observable<ResponseBody> observable) {
        return observable.compose(this.<ResponseBody>bindUntilEvent(ActivityEvent.DESTROY));
    }

    /**
     * True asks for a translucent status bar that the screen's content reaches under.
     */
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isNeedSystemBarTintEnable()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        lifecycleSubject.onNext(ActivityEvent.CREATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        if (layoutResID != 0) {
            super.setContentView(layoutResID);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }

    /**
     * Makes the layout's up button (iv_up), if it has one, close the screen.
     */
    protected void setUp() {
        View up = findViewById(R.id.iv_up);
        if (up != null) {
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void hideSavingDialog() {
        hideSavingDialog(mSavingDialog);
    }

    public void hideSavingDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * A short message at the bottom of the screen.
     */
    public void showSnackbar(String message) {
        ToastUtils.show(message);
    }
}

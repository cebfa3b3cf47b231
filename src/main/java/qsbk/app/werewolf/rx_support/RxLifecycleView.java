/*
 * Gives a dialog the lifecycle events that RxLifecycle expects from a fragment, so HTTP
 * observables can be cut off when the dialog goes away. Dialog callbacks feed FragmentEvent values
 * into one BehaviorSubject. The bind methods and wrapRequest build transformers from that subject
 * that end a subscription once the DESTROY event arrives.
 */
package qsbk.app.werewolf.rx_support;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import qsbk.app.core.widget.BaseDialog;

/**
 * 对于Dialog的封装，支持Rx订阅的生命周期管理
 */
public abstract class RxLifecycleView extends BaseDialog {

    /**
     * A BehaviorSubject replays the last event to new subscribers, so a binding made after
     * onCreate still knows the current stage.
     */
    private final io.reactivex.subjects.BehaviorSubject<FragmentEvent> lifecycleSubject = io.reactivex.subjects.BehaviorSubject.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    /**
     * The dialog has no resume callback, so attaching to the window stands in for RESUME.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleSubject.onNext(FragmentEvent.STOP);
    }

    /**
     * DESTROY is emitted before super so bound requests are disposed while the dialog is still
     * attached.
     */
    @Override
    public void onDetachedFromWindow() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDetachedFromWindow();
    }

    /**
     * @return 当前当前生命周期的Onservable
     */
    @CheckResult
    @NonNull
    public final Observable<FragmentEvent> lifecycle() {
        return lifecycleSubject.hide();
    }

    /**
     * 将观察者绑定到传入的生命周期上
     *
     * @param event 传入的生命周期
     */
    @CheckResult
    @NonNull
    public final LifecycleTransformer<ResponseBody> bindUntilEvent(@NonNull FragmentEvent event) {
        // The transformer completes the upstream once lifecycleSubject emits the given event. It
        // is typed to ResponseBody, so it fits only observables of that type.
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    /**
     * 将HTTP请求的观察者绑定到当前view的生命周期中，当View关闭时，同时取消请求
     */
    @CheckResult
    @NonNull
    public final LifecycleTransformer<ResponseBody> bindToLifecycle() {
        return bindUntilEvent(FragmentEvent.DESTROY);
    }

    protected Observable<ResponseBody> wrapRequest(Observable<ResponseBody> observable){
       // This is the same binding as bindToLifecycle, applied directly so callers get back a
       // request that stops on DESTROY.
       return observable.compose(bindUntilEvent(FragmentEvent.DESTROY));
    }

    public RxLifecycleView(Context context) {
        super(context);
    }

    public RxLifecycleView(Context context, int themeResId) {
        super(context, themeResId);
    }
}

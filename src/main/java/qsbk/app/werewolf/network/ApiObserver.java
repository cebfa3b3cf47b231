/*
 * Rx observer for raw API responses. It parses each body as JSON and treats a non-zero "err" field
 * as a failure. Network, HTTP and API errors all arrive at onError, which shows toasts and calls
 * hooks. Subclasses get onPreExecute, onSuccess or onFailed, and then onFinished, which is reached
 * once per request on both the success and error paths.
 */
package qsbk.app.werewolf.network;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.utils.ToastUtils;

import retrofit2.HttpException;

public abstract class ApiObserver implements Observer<ResponseBody> {
    /**
     * When true, the toast for an API error message is suppressed. The no-argument constructor
     * defaults to silent.
     */
    private boolean silent = false;
    /**
     * Set when onNext has already routed a failure to onError. onComplete then skips onFinished,
     * which onError has already called.
     */
    private boolean errorDelivered = false;

    public ApiObserver(boolean silent) {
        this.silent = silent;
    }

    public ApiObserver() {
        this(true);
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        // Reset at subscription so the same observer can be subscribed again.
        errorDelivered = false;
        onPreExecute();
    }

    @Override
    public void onNext(ResponseBody responseBody) {

        try {
            String body = responseBody.string();
            JSONObject object = new JSONObject(body);
            Logger.e("NetRequest", object.toString());
            // A missing err counts as 0, i.e. success. For example, {"err":-103,"err_msg":"x"}
            // throws ApiException(-103, "x").
            int err = object.optInt("err",0);
            if(err != 0){
                throw new ApiException(err,object.optString("err_msg"));
            }
            onSuccess(object);
        } catch (Exception e) {
            // Exceptions thrown by onSuccess are caught here too and reported as errors. Because
            // onNext handles them itself, the stream still completes normally afterwards.
            errorDelivered = true;
            onError(e);
        }

    }

    @Override
    public void onError(Throwable e) {
        Logger.e("NetRequest", e.toString());
        // Timeout, HTTP and IO toasts appear only when Logger.LOGGABLE is set. An HTTP code other
        // than 404 or 500 and above produces no toast.
        if (e instanceof TimeoutException){
            toastMsgInTest("网络超时");
        }else if(e instanceof HttpException) {
            int code = ((HttpException) e).code();
            // HttpException is checked before IOException, so HTTP status errors get their
            // code-specific handling.
            if (code == 404) {
                toastMsgInTest("服务器接口未发布到该环境");
            } else if (code >= 500) {
                toastMsgInTest("服务器异常，稍后重试");
            }
        }else if (e instanceof IOException){
            toastMsgInTest("服务器异常，稍后重试");
        }else if( e instanceof ApiException){
            int err = ((ApiException) e).getErrCode();
            String err_msg = ((ApiException) e).getErrMsg();
            switch (err){
                // Code -103 logs the user out and broadcasts the force-logout action. onFailed is
                // not called for it, and no toast is shown.
                case -103:
                    // 登录失效，强制退出登录
                    JsonUtils.getInstance().getUserInfoProvider().onLogout(err_msg);
                    sendForceLogoutBroadcast();
                    break;
                default:
                    toastMsg(err_msg);
                    onFailed(err,err_msg);
                    break;
            }
        }else {
            Logger.e("NetRequest", "未知错误");
        }
        // Runs after every branch, including unknown errors, so onFinished is called exactly once
        // on the error path.
        onFinished();
    }

    @Override
    public void onComplete() {
        // Rx calls onComplete only after a successful stream. This check stops onFinished running
        // a second time when onNext has already failed.
        if (!errorDelivered) {
            onFinished();
        }
    }

    private void toastMsg(String msg){
        if(!silent){
            ToastUtils.show(msg);
        }
    }

    private void toastMsgInTest(String msg){
        if(Logger.LOGGABLE){
            ToastUtils.show(msg);
        }
    }

    protected void onPreExecute() {
    }


    protected abstract void onSuccess(JSONObject object);


    protected void onFailed(int err, String errMsg) {
    }


    protected void onFinished() {
    }


    private void sendForceLogoutBroadcast(){
        Intent intent = new Intent("qsbk.app.FORCE_LOGOUT");
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(intent);
    }
}

/*
 * Applies the shared threading: requests and their disposal run on the RxJava I/O scheduler, and
 * results arrive on the Android main thread.
 */
package qsbk.app.werewolf.network.account;

import io.reactivex.Observable;

public class BaseApi {

    protected <T> Observable<T> observe(Observable<T> observable) {
        return observable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

}

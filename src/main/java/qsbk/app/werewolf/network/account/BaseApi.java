package qsbk.app.werewolf.network.account;

import io.reactivex.w;

public class BaseApi {

    /**
     * Runs subscription and disposal on io() and delivers results on mainThread().
     */
    protected <T> w<T> observe(w<T> observable) {
        return observable
                .subscribeOn(io.reactivex.g.a.io())
                .unsubscribeOn(io.reactivex.g.a.io())
                .observeOn(io.reactivex.android.b.a.mainThread());
    }

}

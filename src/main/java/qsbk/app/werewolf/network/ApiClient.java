/*
 * Builds the single shared OkHttp and Retrofit pair that API services are created from. Every
 * request goes through SignatureInterceptor first and then a basic-level logging interceptor,
 * using HttpDns for name lookup. reInit rebuilds both objects in place so that a changed
 * ServerUrls.BASE_URL takes effect. Services created before a reInit stay bound to the old
 * Retrofit.
 */
package qsbk.app.werewolf.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import qsbk.app.core.net.dns.HttpDns;
import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.utils.ServerUrls;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class ApiClient {

    private static final int DEFAULT_TIME_OUT = 5;
    private static final int DEFAULT_READ_TIME_OUT = 5;

    private OkHttpClient mClient;
    private Retrofit mRetrofit;
    private String mBaseUrl = "";

    private ApiClient() {
        init();
    }

    private void init() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Logger.d("NetRequest",message);
            }
        });
        //1.打印网络请求基本信息
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Connect, write and read timeouts are each 5 seconds. Interceptors run in the order they
        // are added, so the logger sees the request after it has been signed and rewritten.
        mClient = new OkHttpClient.
                Builder().
                connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS).
                writeTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS).
                readTimeout(DEFAULT_READ_TIME_OUT, TimeUnit.SECONDS).
                retryOnConnectionFailure(true).
                addInterceptor(new SignatureInterceptor()).
                addInterceptor(interceptor).
                dns(new HttpDns()).
                build();
        // The base URL is read again on every init, which is what makes reInit pick up a new
        // server.
        mBaseUrl = ServerUrls.BASE_URL;
        mRetrofit = new Retrofit.
                Builder().
                client(mClient).
                addCallAdapterFactory(RxJava2CallAdapterFactory.create()).
                baseUrl(mBaseUrl).
                build();
    }

    /**
     * Replaces mClient and mRetrofit on the existing instance. Call create again afterwards to get
     * services that use the new settings.
     */
    public static void reInit(){
        getInstance().init();
    }

    /**
     * The holder idiom creates the instance lazily on the first call, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    public static ApiClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Each call asks Retrofit for a service proxy bound to whichever Retrofit is current.
     */
    public <T> T create(final Class<T> service) {
        return mRetrofit.create(service);
    }


    private static class SingletonHolder {
        private static final ApiClient INSTANCE = new ApiClient();
    }
}

/*
 * Downloads a URL into a local file on one background worker thread and reports start, progress,
 * completion and failure through an optional DownloadListener. A lazily created singleton owns the
 * executor, so downloads queued from anywhere run one at a time in submission order. Each job
 * opens an HttpURLConnection with a versioned User-Agent, follows up to four redirects, and
 * streams the body to the file in 2048-byte reads. Every listener callback runs on the worker
 * thread, not the caller's thread.
 */
package qsbk.app.werewolf.utils;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import qsbk.app.core.utils.AppVersion;

public class FileDownloader {

    /**
     * 下载回调接口
     */
    public interface DownloadListener {
        /**
         * 开始下载
         */
        void onStart(String url);

        /**
         * 下载完成
         */
        void onFinished(String url);

        /**
         * 下载失败
         */
        void onFailure(String url, Throwable throwable);

        /**
         * 进度更新
         */
        void onProgress(String url, long current, long total);

    }

    /**
     * Created on the first getInstance call; that method's synchronized lock guards the null
     * check.
     */
    private static FileDownloader INSTANCE = null;
    private final ExecutorService mTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * A single read fills at most this many bytes, so each progress step adds at most 2048 bytes.
     */
    private static final int BUFFER_SIZE = 2048;

    public static synchronized FileDownloader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FileDownloader();
        }
        return INSTANCE;
    }

    private FileDownloader() {
    }

    /**
     * Characters outside the allowed set are percent-encoded, while URL structure characters and
     * '%' stay as they are, so an already-encoded URL is not encoded twice. Accept-Encoding
     * identity asks for an uncompressed body, so the bytes read match Content-Length.
     */
    private HttpURLConnection createConnection(String urlStr) throws IOException {
        String encodedUrl = Uri.encode(urlStr, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
        connection.addRequestProperty("User-Agent", "werewolf_" + AppVersion.getAppVersion());
        connection.addRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Returns immediately and queues the job. desFile is opened with FileOutputStream, which
     * overwrites any existing content. progress may be null.
     */
    public void download(final String url, final File desFile, final DownloadListener progress) {
        mTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                FileOutputStream os = null;
                InputStream is = null;
                HttpURLConnection connection = null;
                try {
                    if (progress != null) {
                        progress.onStart(url);
                    }
                    connection = createConnection(url);
                    int redirectTimes = 0;
                    // Any 3xx status reopens a connection at the Location header. The test passes
                    // while redirectTimes is 0 to 3, so at most four redirects are followed and
                    // the next response is then read as is.
                    while (((connection.getResponseCode() / 100) == 3) && (redirectTimes <= 3)) {
                        connection = createConnection(connection.getHeaderField("Location"));
                        redirectTimes++;
                    }
                    is = connection.getInputStream();
                    // getContentLength is -1 when the length is unknown. The fallback available()
                    // only estimates readily readable bytes, so total can be smaller than the
                    // final count.
                    long totalBytes = connection.getContentLength();
                    if (totalBytes < 0) {
                        totalBytes = is.available();
                    }
                    if (is != null) {
                        os = new FileOutputStream(desFile);
                        final byte[] temp = new byte[BUFFER_SIZE];
                        long tempSize = 0;
                        int len = 0;
                        // onProgress receives a running total; a 5000-byte body read in full
                        // buffers reports 2048, 4096 and then 5000.
                        while ((len = is.read(temp)) != -1) {
                            os.write(temp, 0, len);
                            tempSize += len;
                            if (progress != null) {
                                progress.onProgress(url, tempSize, totalBytes);
                            }
                        }
                        os.flush();

                        is.close();
                        if (progress != null) {
                            progress.onFinished(url);
                        }
                    } else {
                        if (progress != null) {
                            progress.onFailure(url, new IOException("Cannot access url " + url));
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    if (progress != null) {
                        progress.onFailure(url, e);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (progress != null) {
                        progress.onFailure(url, e);
                    }
                } finally {
                    // Closing the output stream can still fail when the final data cannot be
                    // written, and that failure is reported even after onFinished.
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (progress != null) {
                            progress.onFailure(url, e);
                        }
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Only the final connection is disconnected, after both streams are closed.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}

/*
 * Builds a one-view report screen in code and fills it from a background task. The url and network
 * type are written at once. Then a DNS lookup of the url's host and one HTTP request each add a
 * line, with its timing, as they finish. A failure in either step is written into the report as
 * the exception text, and the remaining step still runs.
 */
package qsbk.app.werewolf.ui.common;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.werewolf.utils.AppHelper;

/**
 * Checks the connection to the server given in the "url" extra and lists what it finds: the
 * network type, the addresses the host name resolves to, and the answer and time of one HTTP
 * request to the url.
 */
public class NetworkDiagnosisActivity extends ScreenShotListenActivity {
    private TextView mReport;

    @Override
    protected int getLayoutId() {
        // No layout resource; initView builds and sets the views itself.
        return 0;
    }

    @Override
    protected void initView() {
        mReport = new TextView(this);
        mReport.setTextColor(Color.WHITE);
        int padding = AppHelper.dp2Int(16);
        mReport.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(0xff303b63);
        scrollView.addView(mReport);
        setContentView(scrollView);
    }

    @Override
    protected void initData() {
        final String url = getIntent().getStringExtra("url");
        String[] types = {"无网络", "WIFI", "移动网络", "其他网络"};
        // The network type is shifted by one to index the labels, so a type of -1 shows the first
        // label and 2 the last.
        mReport.setText("网络诊断: " + url + "\n网络类型: " + types[NetworkUtils.getInstance().getNetworkType() + 1] + "\n");
        // The network work runs off the main thread. publishProgress hands each line to
        // onProgressUpdate, which runs on the main thread and so may touch mReport.
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String host = Uri.parse(url).getHost();
                try {
                    // Elapsed real time is used for durations because wall-clock changes do not
                    // affect it.
                    long start = SystemClock.elapsedRealtime();
                    publishProgress("DNS " + host + ": " + Arrays.toString(InetAddress.getAllByName(host))
                            + " (" + (SystemClock.elapsedRealtime() - start) + "ms)");
                } catch (Exception e) {
                    publishProgress("DNS " + host + ": " + e);
                }
                HttpURLConnection connection = null;
                try {
                    long start = SystemClock.elapsedRealtime();
                    // The timing covers connecting and reading the status line, since
                    // getResponseCode sends the request and waits for the answer; connecting and
                    // reading may each wait up to 5 seconds.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    publishProgress("HTTP: " + connection.getResponseCode() + " (" + (SystemClock.elapsedRealtime() - start) + "ms)");
                } catch (Exception e) {
                    publishProgress("HTTP: " + e);
                } finally {
                    // connection stays null if the URL is malformed or openConnection throws, so
                    // disconnect runs only for an opened connection.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... lines) {
                // Each publishProgress call passes exactly one line, so only the first element is
                // read.
                mReport.append(lines[0] + "\n");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

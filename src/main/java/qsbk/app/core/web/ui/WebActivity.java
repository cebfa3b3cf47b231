package qsbk.app.core.web.ui;

import android.content.Context;

/** Opens a web page; the app's web screen is {@link qsbk.app.werewolf.ui.common.WebActivity}. */
public class WebActivity {

    public static void launch(Context context, String url, String title) {
        qsbk.app.werewolf.ui.common.WebActivity.launch(context, title, url);
    }
}

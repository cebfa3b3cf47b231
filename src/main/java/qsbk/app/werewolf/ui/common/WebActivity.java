/*
 * Shows a web page full screen. launch packs the title and url into the intent, and the activity
 * builds a bare container in code and puts one WebFragment for them into it.
 */
package qsbk.app.werewolf.ui.common;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.fragment.WebFragment;

/**
 * Full-screen web page: hosts a WebFragment with the given title and url.
 */
public class WebActivity extends ScreenShotListenActivity {

    /**
     * A non-activity context, such as the application, has no task to join, so it needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void launch(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initView() {
        FrameLayout container = new FrameLayout(this);
        // The container needs this id so the transaction and the lookup in initData can find it.
        container.setId(R.id.container);
        setContentView(container);
    }

    @Override
    protected void initData() {
        // After recreation the fragment manager restores the earlier fragment into the container,
        // so a new one is added only when none is there; otherwise the pages would stack.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, WebFragment.newInstance(getIntent().getStringExtra("title"), getIntent().getStringExtra("url")))
                    .commit();
        }
    }
}

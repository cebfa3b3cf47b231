/*
 * Help menu screen. launch opens it with no transition animation, and initView sends the close
 * button and five entries to one shared SoundClickListener. onViewClick maps each id to finish, to
 * a WebActivity page with a fixed title and ServerUrls address, or to HelpAreaIndexActivity.
 */
package qsbk.app.werewolf.ui.help;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.ui.common.WebActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ServerUrls;
import qsbk.app.werewolf.widget.SoundClickListener;

public class HelpActivity extends ScreenShotListenActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, HelpActivity.class));
        // The transition is suppressed through AppHelper after startActivity.
        AppHelper.noOverridePendingTransition(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_close).setOnClickListener(mListener);
        findViewById(R.id.help_role).setOnClickListener(mListener);
        findViewById(R.id.help_game_step).setOnClickListener(mListener);
        findViewById(R.id.help_common_term).setOnClickListener(mListener);
        findViewById(R.id.help_area_desc).setOnClickListener(mListener);
        findViewById(R.id.help_video).setOnClickListener(mListener);
    }

    @Override
    protected void initData() {
        setTitle("教程");
    }

    /**
     * One listener instance serves every entry, and onViewClick tells the entries apart by view
     * id.
     */
    private SoundClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            onViewClick(v);
        }
    };

    /**
     * Ids without a case are ignored; only the close entry finishes this screen.
     */
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.help_role:
                WebActivity.launch(this, "角色说明", ServerUrls.HELP_ROLE);
                break;
            case R.id.help_game_step:
                WebActivity.launch(this, "游戏流程", ServerUrls.HELP_GAME_FLOW);
                break;
            case R.id.help_common_term:
                WebActivity.launch(this, "常用术语", ServerUrls.HELP_TERM);
                break;
            case R.id.help_area_desc:
                HelpAreaIndexActivity.launch(this);
                break;
            case R.id.help_video:
                WebActivity.launch(this, "视频教程", ServerUrls.HELP_VIDEO);
                break;
        }
    }
}

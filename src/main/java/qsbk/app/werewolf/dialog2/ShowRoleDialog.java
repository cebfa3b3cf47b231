/*
 * Shows a player revealing a role. The base class fills the player info, and this class adds the
 * role image taken from ShowRoleMessage.role and the centred message content, under the themed
 * show-role title.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.PlayerInfoDialog;
import qsbk.app.werewolf.model.ShowRoleMessage;
import qsbk.app.werewolf.utils.ThemeResources;

public class ShowRoleDialog extends PlayerInfoDialog {

    protected ImageView ivRole;

    public ShowRoleDialog(Fragment fragment) {
        super(fragment);
    }

    public ShowRoleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_base_player_info;
    }

    @Override
    protected void initView() {
        super.initView();
        ivRole = (ImageView) findViewById(R.id.iv_role);
    }

    @Override
    protected void initData() {
        super.initData();
        ivRole.setVisibility(View.VISIBLE);
        // Casts the message to ShowRoleMessage, so the dialog must be given that type; the role
        // image resource comes from the theme for that role.
        ivRole.setImageResource(ThemeResources.getRoleResId(((ShowRoleMessage) mCountDownMessage).role));
        tvText.setText(mCountDownMessage.getContent());
        tvText.setGravity(Gravity.CENTER);
    }

    @Override
    public String getMessage() {
        return ThemeResources.getRealResStr(R.string.game_show_role);
    }
}

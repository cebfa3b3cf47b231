/*
 * Shows a player info dialog with a wolf role picture, the count-down message's content as its
 * text and a title from wolf_suicide_title, with both resources resolved through ThemeResources.
 * Both constructors pass straight through to PlayerInfoDialog.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.PlayerInfoDialog;
import qsbk.app.werewolf.utils.ThemeResources;

public class BasePlayerInfoDialog extends PlayerInfoDialog {

    /**
     * Protected so subclasses can change or hide the role picture.
     */
    protected ImageView ivRole;

    public BasePlayerInfoDialog(Fragment fragment) {
        super(fragment);
    }

    public BasePlayerInfoDialog(@NonNull Context context, @StyleRes int themeResId) {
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
        ivRole.setImageResource(ThemeResources.getRealResId(R.drawable.room_wolf));
    }

    @Override
    protected void initData() {
        super.initData();

        ivRole.setVisibility(View.VISIBLE);
        // mCountDownMessage must be set before initData runs, since getContent is called on it
        // with no null check.
        tvText.setText(mCountDownMessage.getContent());
    }

    @Override
    public String getMessage() {
        return ThemeResources.getRealResStr(R.string.wolf_suicide_title);
    }
}

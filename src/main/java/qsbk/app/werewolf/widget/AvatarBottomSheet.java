/*
 * Bottom sheet that offers two ways to pick an avatar picture, each handed to the HeaderPicHelper
 * passed in at construction. initView looks up the three buttons, and initData attaches their
 * click listeners, so initView has to run first or the listeners would be set on null fields.
 * Every button calls dismiss(); take-photo then asks the helper for a capture and album asks it
 * for a content pick.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.rx_support.RxLifecycleView;
import qsbk.app.werewolf.utils.HeaderPicHelper;

public class AvatarBottomSheet extends RxLifecycleView {

    private Button btTakePhoto;
    private Button btalbum;
    private Button btCancel;

    /**
     * Supplied by the caller and used only by the two picking buttons; cancel never touches it.
     */
    private HeaderPicHelper headerHelper;

    public AvatarBottomSheet(Context context, HeaderPicHelper headerHelper) {
        super(context);
        this.headerHelper = headerHelper;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_avatar_edit_bottomsheet;
    }

    @Override
    protected void initView() {
        btTakePhoto = (Button) findViewById(R.id.takephoto);
        btalbum = (Button) findViewById(R.id.album);
        btCancel = (Button) findViewById(R.id.sheet_bt_cancel);
    }

    @Override
    protected void initData() {
        // dismiss() is called before the helper call in both picking buttons.
        btTakePhoto.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                dismiss();
                headerHelper.getPicFromCapture();
            }
        });
        btalbum.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                dismiss();
                headerHelper.getPicFromContent();
            }
        });
        btCancel.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }
}

/*
 * Bottom sheet for choosing a gender, reporting the choice through a GenderSelectListener as "m"
 * or "f". initView finds the three buttons and initData attaches their click handlers, so initView
 * must run first. Every button dismisses the sheet, and cancel reports nothing.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.rx_support.RxLifecycleView;

public class GenderBottomSheet extends RxLifecycleView {

    private Button btnMale;
    private Button btnFemale;
    private Button btnCancel;

    /**
     * Must be set through setOnGenderSelectListener before the male or female button is tapped,
     * because both handlers call it without a null check.
     */
    private GenderSelectListener mListener;

    public void setOnGenderSelectListener(GenderSelectListener listener)
    {
        mListener = listener;
    }


    public GenderBottomSheet(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_gender_edit_bottomsheet;
    }

    @Override
    protected void initView() {
        btnMale = (Button) findViewById(R.id.male);
        btnFemale = (Button) findViewById(R.id.female);
        btnCancel = (Button) findViewById(R.id.sheet_bt_cancel);
    }

    @Override
    protected void initData() {
        btnMale.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                dismiss();
                mListener.selectGender("m");
            }
        });
        btnFemale.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                dismiss();
                mListener.selectGender("f");
            }
        });
        btnCancel.setOnClickListener(new SoundClickListener() {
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

    /**
     * Callback for a chosen gender; it receives "m" or "f" and is never called on cancel.
     */
    public interface GenderSelectListener
    {
        public void selectGender(String gender);
    }

}

/*
 * Collects a room number in a fixed-width code field and opens that room as soon as every place is
 * filled. afterTextChanged checks the code string on each edit and calls searchRoom once it has no
 * '-' and its length equals getPlaceSize(). searchRoom checks the digits, launches
 * RoomIndexActivity and dismisses; the soft keyboard is requested whenever the window gains focus.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseDialog;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.TakePlaceTextEditView;

/**
 * 搜索房间
 */
public class SearchRoomDialog extends BaseDialog {

    private TakePlaceTextEditView mSearchRoomNumber;

    public SearchRoomDialog(Context context) {
        super(context);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_search_room;
    }

    @Override
    public String getMessage() {
        return "搜索队伍";
    }

    @Override
    protected void initView() {
        super.initView();
        mSearchRoomNumber = (TakePlaceTextEditView) findViewById(R.id.search_room_number);
    }

    @Override
    protected boolean showEnterAnim(){
        return true;
    }

    @Override
    protected void initData() {
        super.initData();
        mSearchRoomNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = mSearchRoomNumber.getCodeString().toString();
                // Both conditions must hold, so a partly filled code never triggers a search.
                if (!code.contains(String.valueOf('-'))
                        && code.length() == mSearchRoomNumber.getPlaceSize()) {
                    //输入完成
                    //查找房间
                    searchRoom();
                }
            }
        });
    }

    private void searchRoom() {
        String room = mSearchRoomNumber.getCodeString().toString().trim();
        if (TextUtils.isEmpty(room)) {
            ToastUtils.show("请输入房间号");
        } else if (TextUtils.isDigitsOnly(room) && room.length() <= 9) {
            RoomIndexActivity.launch(getContext(), "", "group", Integer.parseInt(room));
            dismiss();
        } else {
            ToastUtils.show("请检查输入的房间号是否正确");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Posting runs showSoftInput later from the view's message queue, after the focus
            // change has been handled.
            mSearchRoomNumber.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) mSearchRoomNumber.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchRoomNumber, 0);
                }
            });
        }
    }



}

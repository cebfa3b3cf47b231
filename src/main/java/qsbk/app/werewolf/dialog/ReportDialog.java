/*
 * Lets the user report another player by picking one of four reasons and adding an optional
 * description, then posts the report through the game loader. The four reason icons form an
 * exclusive selection: tapping an icon or its label selects it and clears the others. On confirm
 * the selection is mapped to a type from 1 to 4 and sent with the user id, description, and the
 * room id and number given at construction.
 */
package qsbk.app.werewolf.dialog;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseInfoDialog;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

public class ReportDialog extends BaseInfoDialog {

    /**
     * Both stay 0 when the two-argument constructor is used, and are sent as they are with the
     * report.
     */
    private int roomId,number;
    /**
     * Reason icons in the order offline, cheat, abuse, violence; the chosen reason is read back
     * from their selected state.
     */
    private List<ImageView> imageViewList = new ArrayList<>();
    private long userId;
    private EditText description;
    private TextView btnCancel, btnConfirm;

    public ReportDialog(Fragment fragment, long userId) {
        super(fragment);
        this.userId = userId;
    }

    public ReportDialog(Fragment fragment, long userId,int roomId,int num) {
        super(fragment);
        this.userId = userId;
        this.roomId = roomId;
        this.number = num;
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_report;
    }

    @Override
    protected void initView() {
        super.initView();
        imageViewList.add((ImageView) findViewById(R.id.report_offline_iv));
        imageViewList.add((ImageView) findViewById(R.id.report_cheat_iv));
        imageViewList.add((ImageView) findViewById(R.id.report_abuse_iv));
        imageViewList.add((ImageView) findViewById(R.id.report_violence_iv));
        description = (EditText) findViewById(R.id.et_desc);
        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        // The cancel and confirm buttons are made visible and relabelled here, and their clicks go
        // to the overridden handlers below.
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setText("取消");
        btnCancel.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onCancelBtnClicked();
            }
        });
        btnConfirm = (TextView) findViewById(R.id.btn_vote);
        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setText("确认");
        btnConfirm.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onConfirmBtnClicked();
            }
        });

        for (ImageView iv : imageViewList) {
            iv.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    // Ids are compared so that only the tapped icon ends up selected.
                    for (ImageView iv : imageViewList) {
                        if (iv.getId() == v.getId()) {
                            iv.setSelected(true);
                        } else {
                            iv.setSelected(false);
                        }
                    }
                }
            });
        }

        findViewById(R.id.btn_black).setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                ToastUtils.show("拉黑成功！");
                dismiss();
            }
        });

        // Each text label selects its matching icon, so tapping the words acts like tapping the
        // icon.
        findViewById(R.id.report_offline_tv).setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                clearSelect();
                findViewById(R.id.report_offline_iv).setSelected(true);
            }
        });

        findViewById(R.id.report_cheat_tv).setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                clearSelect();
                findViewById(R.id.report_cheat_iv).setSelected(true);
            }
        });

        findViewById(R.id.report_abuse_tv).setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                clearSelect();
                findViewById(R.id.report_abuse_iv).setSelected(true);
            }
        });

        findViewById(R.id.report_violence_tv).setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                clearSelect();
                findViewById(R.id.report_violence_iv).setSelected(true);
            }
        });

    }

    @Override
    public String getMessage() {
        return "举报原因";
    }

    @Override
    protected boolean showEnterAnim() {
        return true;
    }

    private void clearSelect(){
        for (ImageView iv : imageViewList) {
            iv.setSelected(false);
        }
    }

    /**
     * Maps the selected icon's id to a type: offline 1, cheat 2, abuse 3, violence 4, and 0 when
     * nothing is selected; if several were selected, the last in list order would win.
     */
    private int getReportType(){
        int result = 0;
        for (ImageView iv : imageViewList) {
            if (iv.isSelected()){
                switch (iv.getId()) {
                    case R.id.report_offline_iv:
                        result = 1;
                        break;
                    case R.id.report_cheat_iv:
                        result = 2;
                        break;
                    case R.id.report_abuse_iv:
                        result = 3;
                        break;
                    case R.id.report_violence_iv:
                        result = 4;
                        break;
                }
            }
        }
        return result;
    }

    @Override
    protected void onCancelBtnClicked() {
        //调用父接口
        super.onCancelBtnClicked();
    }

    @Override
    protected void onConfirmBtnClicked() {
        int type = getReportType();
        // With no reason chosen, nothing is sent and the dialog stays open.
        if (type == 0){
            ToastUtils.show("请选择举报原因");
            return;
        }
        // The description is sent untrimmed and may be empty.
        String content = description.getText().toString();
        // The success toast comes asynchronously; the superclass confirm handling below runs right
        // after subscribing, without waiting for the reply.
        ApiManager.getInstance().getGameLoader().postReport(userId,type,content,roomId,number)
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject json) {
                        ToastUtils.show("举报成功！");
                    }
                });
        //调用父接口
        super.onConfirmBtnClicked();
    }
}

/*
 * Shows an available app update and lets the user download it. For a forced update, the dialog
 * downloads the APK itself with FileDownloader. It swaps the buttons for a progress bar, launches
 * the installer when done, and refuses the back key. For an optional update, it dismisses and
 * hands the URL to VersionService. The download callbacks are posted onto mUpdateConfirm, so their
 * view changes run on the thread that owns the views.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseInfoDialog;
import qsbk.app.werewolf.model.UpdateInfo;
import qsbk.app.werewolf.service.VersionService;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FileDownloader;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.HorizontalProgressBar;
import qsbk.app.werewolf.widget.SoundClickListener;

public class UpdateDialog extends BaseInfoDialog {

    private TextView mUpdateMessage;

    private HorizontalProgressBar mUpdateProgress;

    private TextView mUpdateCancel;

    private TextView mUpdateConfirm;

    /**
     * Must be non-null: initData and every click path read intro, url and isForce() from it.
     */
    private UpdateInfo mVersionInfo;

    public UpdateDialog(Context context,UpdateInfo versionInfo) {
        super(context);
        mVersionInfo = versionInfo;
    }


    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_update;
    }

    @Override
    public String getMessage() {
        return AppHelper.formatAppName(getContext().getString(R.string.main_update));
    }

    @Override
    protected void initView() {
        super.initView();
        mUpdateMessage = (TextView) findViewById(R.id.update_message);
        mUpdateCancel = (TextView) findViewById(R.id.update_cancel);
        mUpdateConfirm = (TextView) findViewById(R.id.update_confirm);

        mUpdateCancel.setVisibility(View.VISIBLE);
        mUpdateConfirm.setVisibility(View.VISIBLE);

        mUpdateProgress = (HorizontalProgressBar) findViewById(R.id.update_progress);
        mUpdateProgress.setVisibility(View.GONE);

        mUpdateCancel.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                onCancelBtnClicked();
            }
        });
        mUpdateConfirm.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                onConfirmBtnClicked();
            }
        });

    }

    @Override
    protected void initData() {
        mUpdateMessage.setText(mVersionInfo.intro);
        // For a forced update, the cancel button takes the force-quit text, although
        // onCancelBtnClicked still only dismisses.
        mUpdateCancel.setText(AppHelper.getString(mVersionInfo.isForce() ? R.string.main_force_quit : R.string.main_cancel));
        mUpdateConfirm.setText(AppHelper.getString(R.string.main_download));
    }

    @Override
    protected void onCancelBtnClicked() {
        dismiss();
    }

    /**
     * Set only on the forced path; the install intents read it after the download ends.
     */
    private File mDesFile;

    @Override
    protected void onConfirmBtnClicked() {
        ToastUtils.show(AppHelper.formatAppName(R.string.main_updating));
        if(mVersionInfo.isForce()){
            // Forced updates download in the dialog itself; others go to the background service
            mDesFile = new File(Environment.getExternalStorageDirectory(),mVersionInfo.url.substring(mVersionInfo.url.lastIndexOf("/"),mVersionInfo.url.length()));
            FileDownloader.getInstance().download(mVersionInfo.url,mDesFile,new FileDownloader.DownloadListener() {

                @Override
                public void onStart(String url) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mUpdateProgress.setMax(100);
                            mUpdateProgress.setProgress(0);
                            // Both buttons are hidden for the whole download, so the user cannot
                            // cancel or start a second download.
                            mUpdateCancel.setVisibility(View.GONE);
                            mUpdateConfirm.setVisibility(View.GONE);
                            mUpdateProgress.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onProgress(String url,final long downloaded,final long fileSize) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Multiplying before dividing keeps integer division from rounding
                            // small fractions to zero; 512 of 2048 bytes gives 51200 / 2048 = 25.
                            mUpdateProgress.setProgress((int) (downloaded * 100 / fileSize));
                        }
                    });
                }

                @Override
                public void onFinished(String url) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mUpdateProgress.setVisibility(View.GONE);
                            mUpdateConfirm.setVisibility(View.VISIBLE);
                            mUpdateConfirm.setText("立即安装");
                            // Rebinds confirm as an install button, so the user can start the
                            // installer again if they leave it.
                            mUpdateConfirm.setOnClickListener(new SoundClickListener() {
                                @Override
                                public void onClicked(View view) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(mDesFile), "application/vnd.android.package-archive");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getContext().startActivity(intent);
                                }
                            });
                        }
                    });
                    // Starts the installer straight away, outside the posted block.
                    // FLAG_ACTIVITY_NEW_TASK is set because the dialog's Context may not be an
                    // Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(mDesFile), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }

                @Override
                public void onFailure(String url, Throwable t) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Restores both buttons so the user can retry the download or back
                            // out.
                            mUpdateProgress.setVisibility(View.GONE);
                            mUpdateCancel.setVisibility(View.VISIBLE);
                            mUpdateConfirm.setVisibility(View.VISIBLE);
                            ToastUtils.show("下载失败，请重试");
                        }
                    });
                }
            });
        }else{
            dismiss();
            VersionService.launch(getContext(), mVersionInfo.url);
        }
    }

    /**
     * View.post queues the Runnable on the UI thread of mUpdateConfirm.
     */
    private void post(Runnable r){
        mUpdateConfirm.post(r);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For a forced update, the back key is consumed and the dialog stays open; otherwise
            // it follows the default handling.
            return mVersionInfo.isForce() || super.onKeyDown(keyCode,event);
        }
        return super.onKeyDown(keyCode,event);
    }
}

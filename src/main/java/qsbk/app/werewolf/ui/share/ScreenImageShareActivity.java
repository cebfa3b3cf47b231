/*
 * Shows a captured screenshot and turns it into a shareable image inside the share sheet. launch
 * passes the file path and the "screen_share" source. initData builds the Share before the
 * parent's initData runs, so the parent keeps that object and offers the four screenshot targets.
 * The preview is decoded on the main thread and retried once a second while the file can't be
 * read. Once it loads, a background thread adds a QR footer, saves the result and points the
 * Share's image at that file.
 */
package qsbk.app.werewolf.ui.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import qsbk.app.core.model.Share;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.service.FlowViewService;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.BitmapUtils;

public class ScreenImageShareActivity extends ShareActivity {

    private ImageView mShareImageView;
    private String mShareImagePath;

    /**
     * The "from" value is what ShareActivity.buildShareItems matches on. The roll_up transition is
     * requested on the caller, and only when the caller is a BaseActivity.
     */
    public static void launch(Context context, String imagePath) {
        Intent intent = new Intent(context, ScreenImageShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", imagePath);
        bundle.putString("from", "screen_share");
        intent.putExtras(bundle);
        context.startActivity(intent);
        if (context instanceof BaseActivity) {
            ((BaseActivity)context).overridePendingTransition(R.anim.roll_up, R.anim.still_when_up);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_screen_image_share;
    }

    @Override
    protected void initView() {
        super.initView();
        mShareImageView = (ImageView)findViewById(R.id.share_image);
    }

    @Override
    protected void initData() {
        // An empty or missing path closes the screen at once, and the parent's initData is then
        // never run.
        mShareImagePath = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(mShareImagePath)) {
            finish();
        } else {
            // Built before super.initData() because the parent reads the "share" extra only while
            // mShare is null, and launch puts no such extra. imageUrl starts as the raw screenshot
            // and is replaced by the composed image once generateShareImage succeeds.
            mShare = new Share();
            mShare.caption =  AppHelper.formatAppName("来吧屠狼勇士！%s！");
            mShare.imageUrl = mShareImagePath;
            mShare.wb_info = "截图分享";
            mShare.url = "http://a.app.qq.com/o/simple.jsp?pkgname=qsbk.app.werewolf";

            Bitmap bitmap = BitmapUtils.decodeFile(new File(mShareImagePath), 600);
            if (bitmap != null) {
                mShareImageView.setImageBitmap(bitmap);
                generateShareImage();
            } else {
                // The screenshot file may not be readable yet, so mRetryRunnable takes over from
                // here.
                postDelayed(mRetryRunnable, 1000);
            }

            super.initData();
        }
    }

    @Override
    protected void onResume() {
        // 进分享时，把悬浮窗关掉
        stopService(new Intent(getApplicationContext(), FlowViewService.class));
        super.onResume();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Forces every transition requested on this activity to none, including the ones
        // ShareActivity.finish asks for.
        super.overridePendingTransition(0, 0);
    }

    /**
     * Adds a 125dp white footer under the screenshot. The QR code is scaled into a 105dp square
     * starting 115dp above the bottom, leaving 10dp of white above and below it. The tip image
     * sits 10dp to its right, vertically centred on that square. left centres the QR, gap and tip
     * as one group: with a 1080px width, 345px for 115dp and a 400px tip, left = (1080 - 345 -
     * 400) / 2 = 167. Any exception or OutOfMemoryError leaves the raw screenshot path in the
     * Share.
     */
    private void generateShareImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap screenBitmap = BitmapUtils.decodeFile(new File(mShareImagePath));
                if (screenBitmap != null) {
                    try {
                        Bitmap qrCodeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_qr_code);
                        Bitmap tipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_qr_tip);
                        Bitmap temp = Bitmap.createBitmap(screenBitmap.getWidth(), screenBitmap.getHeight() + AppHelper.dp2Int(125), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(temp);
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.drawBitmap(screenBitmap, 0, 0, paint);
                        canvas.drawRect(0, screenBitmap.getHeight(), temp.getWidth(), temp.getHeight(), paint);

                        int left = (temp.getWidth() - AppHelper.dp2Int(115) - tipBitmap.getWidth()) / 2;
                        int top = temp.getHeight() - AppHelper.dp2Int(115);
                        canvas.drawBitmap(qrCodeBitmap, new Rect(0, 0, qrCodeBitmap.getWidth(), qrCodeBitmap.getHeight()), new Rect(left, top, left + AppHelper.dp2Int(105), top + AppHelper.dp2Int(105)), paint);
                        canvas.drawBitmap(tipBitmap, left + AppHelper.dp2Int(115), top + (AppHelper.dp2Int(105) - tipBitmap.getHeight()) / 2, paint);

                        canvas.save(Canvas.ALL_SAVE_FLAG);
                        canvas.restore();

                        // The file name is fixed under the "werewolf" folder, so each screenshot
                        // share overwrites the previous one. It is saved as JPEG at quality 100.
                        File parent = new File(Environment.getExternalStorageDirectory(), "werewolf");
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                        String path = parent.getPath() + "/" + "share_image";
                        FileOutputStream out = new FileOutputStream(new File(path));
                        temp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();

                        mShare.imageUrl = path;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Counts failed decodes in mRetryRunnable. The file is tried once in initData and then three
     * more times, one second apart (retry goes 0, 1, 2, 3). The run about four seconds in finds 3
     * < 3 false and closes the screen.
     */
    private int retry = 0;
    private static final int RETRY_LIMIT = 3;

    private Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (retry < RETRY_LIMIT) {
                Bitmap bitmap = BitmapUtils.decodeFile(new File(mShareImagePath), 600);
                if (bitmap != null) {
                    mShareImageView.setImageBitmap(bitmap);
                    generateShareImage();
                } else {
                    retry++;
                    postDelayed(mRetryRunnable, 1000);
                }
            } else {
                finish();
            }
        }
    };
}

/*
 * Supplies BaseUploader with a Qiniu UploadManager built on the HTTPS automatic zone, so the
 * library picks the upload host instead of this class fixing one.
 */
package qsbk.app.werewolf.upload;

import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

/**
 * 七牛云上传
 */
public class QiniuUploader extends BaseUploader {

    public QiniuUploader() {
    }

    /**
     * 创建上传管理类
     */
    @Override
    protected UploadManager creatUploadManager() {
        Configuration config = new Configuration.Builder()
                .zone(Zone.httpsAutoZone)
                .build();
        return new UploadManager(config);
    }
}

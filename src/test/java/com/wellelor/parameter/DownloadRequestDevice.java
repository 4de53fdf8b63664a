package com.wellelor.parameter;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The phone's part of DownloadManager.Request: an app that targets API 23 keeps legacy storage,
 * where any public folder is taken; Robolectric's shadow takes only the standard ones.
 */
@Implements(DownloadManager.Request.class)
public class DownloadRequestDevice extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        dir.mkdirs();
        return request.setDestinationUri(Uri.fromFile(new File(dir, subPath)));
    }
}

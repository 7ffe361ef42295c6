package com.quaviro.sled.disk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Test helper of the disk, file-store, to-do and collection tests. */
public final class DiskSupport {
    private DiskSupport() {
    }

    /** Logs the test user in, having granted what the app asks for (an open request would stop the login). */
    public static MainActivity login() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return TestApp.login();
    }

    /** Runs the main looper, its clock going on, until the condition holds (at most 10 s); tells whether it did. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Uploads the content as name into the disk folder dir, the way Disk2UploadThread does; returns the finished upload. */
    public static UploadDiskModel upload(String dir, String name, byte[] content) throws Throwable {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up-" + name);
        Files.write(file.toPath(), content);
        UploadDiskModel model = new UploadDiskModel();
        model.setLocalPath(file.getAbsolutePath());
        model.setLastModified(file.lastModified());
        model.setTargetDir(dir);
        model.setName(name);
        model.setSize(file.length());
        model.save();
        DiskSdkClient.getInstance().upload(model, null);
        return model;
    }
}

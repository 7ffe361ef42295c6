/*
 * Opens the camera app as soon as the page view is first created, pointing it at a new timestamped
 * JPEG file, and shows a reduced preview of the picture. Tapping the preview takes another photo;
 * a failed or cancelled retake keeps the earlier photo by restoring previousPhotoFile, while a
 * failed first shot closes the page as cancelled. The action button returns the current file path
 * and the definition code, or starts a new capture when no photo file exists yet.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaviro.sled.util.DirectoryUtil;

import java.io.File;

/**
 * Takes a photo with the camera app and returns it: extras "path" (the picture file) and
 * "imageDefinition" (1 compressed, 2 original; the original can be chosen when the caller passes
 * "isOriginEnable"). Cancelling the camera closes the page with RESULT_CANCELED.
 */
public class PhotographFragment extends SimplePageFragment {
    /**
     * Request code matched in onActivityResult to recognise the camera's reply.
     */
    protected static final int REQUEST_CAPTURE = 0x5a1;

    protected File photoFile;
    private File previousPhotoFile;
    protected ImageView previewView;
    protected CheckBox originView;
    protected boolean isOriginEnable;
    /**
     * Makes the automatic capture happen once, not each time onViewCreated runs again.
     */
    protected boolean captureStarted;

    @Override
    protected String getDefaultTitle() {
        return "拍照";
    }

    @Override
    protected String getActionText() {
        return "使用";
    }

    @Override
    protected View createContentView(Context context) {
        isOriginEnable = getIntent() != null && getIntent().getBooleanExtra("isOriginEnable", false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xFF000000);
        previewView = new ImageView(context);
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });
        layout.addView(previewView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        originView = new CheckBox(context);
        originView.setText("原图");
        originView.setTextColor(0xFFFFFFFF);
        originView.setVisibility(isOriginEnable ? View.VISIBLE : View.GONE);
        layout.addView(originView);
        return layout;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        if (!captureStarted) {
            captureStarted = true;
            capture();
        }
    }

    protected File newPhotoFile() {
        String dir;
        try {
            dir = DirectoryUtil.getImageDirectory();
        } catch (Exception e) {
            // Falls back to the app's cache folder when the image folder cannot be obtained.
            dir = getActivity2().getCacheDir().getAbsolutePath();
        }
        File folder = new File(dir);
        folder.mkdirs();
        // A timestamped name gives each capture its own file, so the previous photo stays on disk
        // for a restore.
        return new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    protected void capture() {
        Context context = getActivity2();
        if (context == null) return;
        // The current photo is kept so a cancelled retake can return to it.
        previousPhotoFile = photoFile;
        photoFile = newPhotoFile();
        Uri uri;
        // From Android N on, file URIs may not be handed to other apps, so a FileProvider content
        // URI is used; the grant flags let the camera write to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile);
        } else {
            uri = Uri.fromFile(photoFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            toast("没有可用的相机");
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        // A result counts as failed when it is not OK or the file is missing or empty.
        if (resultCode != Activity.RESULT_OK || photoFile == null || !photoFile.exists() || photoFile.length() == 0) {
            // No preview means no earlier photo exists, so the page closes as cancelled.
            if (previewView.getDrawable() == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                photoFile = previousPhotoFile;
            }
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of each side, so a 4000x3000 photo previews at
        // 1000x750; the file itself is left as taken.
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
        if (bitmap != null) previewView.setImageBitmap(bitmap);
    }

    @Override
    protected void onActionClick() {
        if (photoFile == null || !photoFile.exists()) {
            capture();
            return;
        }
        Intent data = new Intent();
        data.putExtra("path", photoFile.getAbsolutePath());
        // 2 is returned only when the original option is enabled and checked; otherwise 1.
        data.putExtra("imageDefinition", isOriginEnable && originView.isChecked() ? 2 : 1);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}

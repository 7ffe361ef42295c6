/*
 * Passes the caller's callback through a static field because the intent carries only the file
 * path; onCreate takes the callback over and clears the field. onCreate then loads the picture
 * through loadSquare and builds the layout in code. The buttons all work on the shared bitmap
 * field: rotate replaces it with a turned copy, and OK hands the current one to the callback, or
 * just closes the screen when there is none.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaviro.sled.util.Method;

/**
 * Prepares a picked picture for use as an avatar or logo: it is shown cropped to a centred square
 * (at most MAX_SIZE pixels wide), can be rotated, and is handed to the caller's callback on OK. The
 * callback decides when this screen closes.
 */
public class PictureHandleActivity extends Activity {
    /**
     * Upper bound in pixels for the side of the returned square.
     */
    public static final int MAX_SIZE = 640;

    /**
     * A single slot holds the callback from startPictureHandleActivity until the next onCreate, so
     * a second start before then replaces the first.
     */
    protected static Method.Action2<Activity, Bitmap> pendingCallback;

    protected Method.Action2<Activity, Bitmap> callback;
    protected Bitmap bitmap;
    protected ImageView imageView;

    public static void startPictureHandleActivity(Activity activity, String filePath, Method.Action2<Activity, Bitmap> callback) {
        pendingCallback = callback;
        Intent intent = new Intent(activity, PictureHandleActivity.class);
        intent.putExtra("filePath", filePath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the slot stops it from holding the callback after this screen has taken it; an
        // activity recreated later finds null here, and its OK button just finishes.
        callback = pendingCallback;
        pendingCallback = null;
        bitmap = loadSquare(getIntent().getStringExtra("filePath"));
        if (bitmap == null) {
            Toast.makeText(this, "The picture can not be read", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        // A height of 0 with weight 1 gives the image all the height left over by the button row.
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        Button cancelBtn = new Button(this);
        cancelBtn.setText("Cancel");
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button rotateBtn = new Button(this);
        rotateBtn.setText("Rotate");
        rotateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // Each tap turns the current bitmap 90 degrees clockwise; since it is square, its
                // size never changes, and four taps restore the start.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(bitmap);
            }
        });
        Button okBtn = new Button(this);
        okBtn.setText("OK");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets this activity so that it can finish it when done.
                if (callback != null) callback.invoke(PictureHandleActivity.this, bitmap);
                else finish();
            }
        });
        buttons.addView(cancelBtn);
        buttons.addView(rotateBtn);
        buttons.addView(okBtn);
        layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /** The picture cut to its centred square and scaled down to MAX_SIZE, or null. */
    protected static Bitmap loadSquare(String filePath) {
        if (filePath == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        // A file that cannot be read as an image leaves non-positive bounds, so null is returned.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIZE) sample *= 2;
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(filePath, options);
        if (source == null) return null;
        int side = Math.min(source.getWidth(), source.getHeight());
        // Cuts the centred square; for 750x1000 the side is 750 and the offset is (0, 125).
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        // A side of 750 is scaled to 640x640; squares of 640 or less are kept as they are.
        if (side > MAX_SIZE) square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
        return square;
    }
}

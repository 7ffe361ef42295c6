package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.google.android.cameraview.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.server.UamRoutes;

/**
 * The face lock: switched on in the settings only once the capture screens matched the user's face; the screen turned
 * off while the app is in the background locks it when the user comes back, and only the user's own face unlocks it
 * (checked by the server; real pictures need native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceLockScreenFragmentTest {

    /** A drawn head: a face-coloured oval on a background. */
    static Bitmap photo(int background, int face) {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint();
        paint.setColor(face);
        canvas.drawOval(new RectF(20, 20, 100, 140), paint);
        return bitmap;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** The next screen the activity started for a result that shows the fragment. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> fragment) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (fragment.getName().equals(next.intent.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS)))
                return next;
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    @Test
    public void switchingTheFaceLockOnTakesAMatchedFace() throws Exception {
        MainActivity main = TestApp.login();
        ModuleApiManager.getSettingApi().goLockScreenSettingsActivity(main);
        NormalFragmentActivity settings = (NormalFragmentActivity) TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        ((LockScreenSettingsFragment) settings.getFragment()).faceSwitch.performClick();
        ShadowActivity.IntentForResult intro = startedForResult(settings, FaceCaptureLockScreenFirstFragment.class);
        NormalFragmentActivity first = (NormalFragmentActivity) TestApp.start(intro.intent);
        View start = ((FaceCaptureLockScreenFirstFragment) first.getFragment()).startCaptureView;
        start.performClick();
        ShadowActivity.IntentForResult capture = startedForResult(first, FaceCaptureLockScreenSecondFragment.class);

        // the capture screen closed without a match (it needs the camera's picture: none here): still off
        shadowOf(first).callOnActivityResult(capture.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(first.isFinishing());
        // the next try matched: the intro answers OK, and the face lock is on
        start.performClick();
        capture = startedForResult(first, FaceCaptureLockScreenSecondFragment.class);
        shadowOf(first).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        assertTrue(first.isFinishing());
        shadowOf(settings).callOnActivityResult(intro.requestCode, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
        assertTrue(ModuleApiManager.getSettingApi().isEnableFaceLock(main));
    }

    @Test
    public void theCaptureScreenMatchesTheEnrolledFaceInTheCamerasPicture() throws Exception {
        MainActivity main = TestApp.login();
        Bitmap alice = photo(Color.WHITE, Color.rgb(230, 180, 150));
        ByteArrayOutputStream enrolled = new ByteArrayOutputStream();
        alice.compress(Bitmap.CompressFormat.JPEG, 90, enrolled);
        UamRoutes.faces(TestApp.server()).put(TestApp.USER_ID, enrolled.toByteArray());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // the capture screen lays out over the front camera (its first layout sizes the hollow and its border)
        NormalFragmentActivity capture = (NormalFragmentActivity) TestApp.start(
                NormalFragmentActivity.makeIntent(main, FaceCaptureLockScreenSecondFragment.class));
        FaceCaptureLockScreenSecondFragment fragment = (FaceCaptureLockScreenSecondFragment) capture.getFragment();
        Rect hollow = fragment.hollowRectMaskView.getHollowRect();
        assertTrue(fragment.cameraView.getHeight() > hollow.bottom && fragment.borderView.getWidth() == hollow.width());

        // the camera's picture (the host's camera hands none: drawn here) has the face in the hollow; the front
        // camera's picture is upside down
        int h = fragment.cameraView.getHeight();
        Bitmap picture = Bitmap.createBitmap(fragment.cameraView.getWidth(), h, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.WHITE);
        new Canvas(picture).drawBitmap(alice, null, new RectF(hollow.left, h - hollow.bottom, hollow.right, h - hollow.top), null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        fragment.sendView.performClick();
        Field callback = FaceCaptureLockScreenSecondFragment.class.getDeclaredField("cameraViewCallback");
        callback.setAccessible(true);
        ((CameraView.Callback) callback.get(fragment)).onPictureTaken(fragment.cameraView, jpeg.toByteArray());
        await(() -> { // the dialog shows its result for a while
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return capture.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
    }

    @Test
    public void backFromTheBackgroundOnlyTheUsersFaceUnlocks() throws Exception {
        MainActivity main = TestApp.login();
        Bitmap alice = photo(Color.WHITE, Color.rgb(230, 180, 150)), other = photo(Color.DKGRAY, Color.rgb(90, 60, 40));
        ByteArrayOutputStream enrolled = new ByteArrayOutputStream();
        alice.compress(Bitmap.CompressFormat.JPEG, 90, enrolled);
        UamRoutes.faces(TestApp.server()).put(TestApp.USER_ID, enrolled.toByteArray());
        ModuleApiManager.getSettingApi().setEnableFaceLock(main, true);

        // the user goes to the home screen, and the screen turns off: nothing shows yet
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(TestApp.waitFor(NormalFragmentActivity.class, 1));

        // back in the app: the lock comes up, and back does not leave it
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        Intent lockIntent = TestApp.waitFor(NormalFragmentActivity.class, 5);
        assertNotNull("the app was not locked", lockIntent);
        NormalFragmentActivity lock = (NormalFragmentActivity) TestApp.start(lockIntent);
        final FaceLockScreenFragment fragment = (FaceLockScreenFragment) lock.getFragment();
        lock.onBackPressed();
        assertFalse(lock.isFinishing());

        // a face the on-device detector found in a camera frame (no camera here) goes to the server
        fragment.serverValid(other);
        String name = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
        await(() -> fragment.tipView.getText().toString().contains(name));
        assertFalse(lock.isFinishing());
        fragment.serverValid(alice);
        await(lock::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // unlocked: coming back to the main screen does not lock again
        TestApp.destroy(lock);
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        assertNull(TestApp.waitFor(NormalFragmentActivity.class, 1));
    }
}

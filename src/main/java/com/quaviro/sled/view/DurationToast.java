/*
 * Keeps a message on screen by showing a fresh platform toast again and again on a main-looper
 * Handler. show posts a start step that sets the flag and the start time and runs repeat. repeat
 * shows a toast and reschedules itself every 2000 or 3500 ms. cancel posts a stop step. Both steps
 * go through the same handler, so calls from any thread run on the main thread in the order they
 * were made.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that stays up until cancelled: it is shown again each time the platform toast would
 * end, until {@link #cancel()} or the optional maximum time.
 */
public class DurationToast {

    /**
     * The cap is 60 000 ms after the last show. The next repeat past that point calls cancel.
     */
    public static final long MAX_MILLIS = 60 * 1000L;

    protected final Context context;
    protected final CharSequence text;
    protected final int duration;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected Toast toast;
    protected boolean showing;
    protected long startTime;

    protected DurationToast(Context context, CharSequence text, int duration) {
        // The application context is kept so the repeating toast does not hold an activity. If
        // there is none, the given context is used instead. A null context stays null, and repeat
        // then does nothing.
        this.context = context == null || context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.text = text;
        this.duration = duration;
    }

    public static DurationToast makeText(Context context, CharSequence text, int duration) {
        return new DurationToast(context, text, duration);
    }

    protected final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            if(!showing || context == null)
                return;
            if(System.currentTimeMillis() - startTime > MAX_MILLIS) {
                cancel();
                return;
            }
            toast = Toast.makeText(context, text, duration);
            toast.show();
            // LENGTH_LONG waits 3500 ms; any other duration value waits 2000 ms.
            handler.postDelayed(this, duration == Toast.LENGTH_LONG ? 3500 : 2000);
        }
    };

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Pending repeats are removed so that a second show does not start a second loop.
                // This also restarts the 60-second window.
                handler.removeCallbacks(repeat);
                showing = true;
                startTime = System.currentTimeMillis();
                repeat.run();
            }
        });
    }

    public void cancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag and the pending callback stops the loop, and cancelling the
                // toast hides the one currently on screen.
                showing = false;
                handler.removeCallbacks(repeat);
                if(toast != null)
                    toast.cancel();
                toast = null;
            }
        });
    }

    /**
     * The flag is read without posting. Straight after show or cancel, this can still return the
     * old value until the main thread has run the posted step.
     */
    public boolean isShowing() {
        return showing;
    }
}

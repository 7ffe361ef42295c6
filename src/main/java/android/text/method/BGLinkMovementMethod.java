/*
 * Provides one lazily created, shared link movement method that records when a touch goes down
 * and, on release, declines the event if the press lasted longer than the system long-press
 * timeout. Links then fire only for short taps.
 */
package android.text.method;

import android.text.Spannable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class BGLinkMovementMethod extends LinkMovementMethod {
    protected static BGLinkMovementMethod instance;

    public static BGLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new BGLinkMovementMethod() {
                // The press start time is a single field of the one shared instance, so every
                // widget using it shares it.
                long downTime;

                @Override
                public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        downTime = System.currentTimeMillis();
                    }
                    // a release after a long press is not treated as a link click
                    if (action == MotionEvent.ACTION_UP && System.currentTimeMillis() - downTime > ViewConfiguration.getLongPressTimeout()) {
                        return false;
                    }
                    return super.onTouchEvent(widget, buffer, event);
                }
            };
        }
        return instance;
    }
}

/*
 * Builds the voice assistant page in code and runs one recognition per press of the talk button.
 * Pressing starts the plug-in recognizer and releasing reports the end of the press. Partial
 * results collect in recognized until the last one arrives, and onRecognized then hands the whole
 * phrase to the action bridge. The bridge's actions call back into printPrepareTip,
 * printGroupTitleView and printResultView to fill statusView and resultLayout. speechAssistant is
 * null when the plug-in could not be created, and each method that uses it checks for that first.
 */
package com.quaviro.sled.speechassistant;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaviro.sled.fragment.TabItemFragment;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.ISpeechAssistant;

import java.util.ArrayList;
import java.util.List;

/**
 * Voice assistant page (a main tab or a page of its own). The user holds the talk button and
 * speaks; the phrase is recognized by the "speech_recognition" plug-in (ISpeechAssistant) and
 * handed to SpeechAssistantActionBridge, whose actions print tips and result cards here.
 * Without the plug-in the page says that speech recognition is unavailable.
 */
public class SpeechAssistantFragment extends TabItemFragment {
    /**
     * Lexicon key under which the contact names are handed to the recognizer.
     */
    protected static final String LEXICON_CONTACTS = "contact";

    protected ScrollView scrollView;
    protected LinearLayout resultLayout;
    protected TextView statusView;
    protected Button talkButton;

    protected ISpeechAssistant speechAssistant;
    protected SpeechAssistantActionBridge actionBridge;
    /**
     * Collects the pieces of one recognition; emptied at each new press.
     */
    protected StringBuilder recognized = new StringBuilder();

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        statusView = new TextView(inflater.getContext());
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int pad = dp(16);
        statusView.setPadding(pad, pad, pad, pad);
        root.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scrollView = new ScrollView(inflater.getContext());
        resultLayout = new LinearLayout(inflater.getContext());
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(resultLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the result list all the height left between the status line
        // at the top and the talk button at the bottom.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        talkButton = new Button(inflater.getContext());
        talkButton.setText("按住说话");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(pad, pad, pad, pad);
        root.addView(talkButton, buttonParams);
        return root;
    }

    protected int dp(int value) {
        // Converts dp to pixels for the current screen: 16 dp is 32 px at density 2.0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void initViews() {
        super.initViews();
        actionBridge = new SpeechAssistantActionBridge(getActivity(), this);
        try {
            // Creating the plug-in assistant can throw; null then marks speech as unavailable for
            // the whole page.
            speechAssistant = ISpeechAssistant.Companion.getCreator().invoke();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            speechAssistant = null;
        }
        initDefaultStatus();
        updateContactLexicon();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        talkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true for the down event keeps the following up and cancel
                        // events coming to this listener.
                        startListening();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel is handled like release, so an interrupted gesture still ends the
                        // press.
                        if (speechAssistant != null)
                            speechAssistant.onActionUp();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Lets the recognizer know the contact names, so that they are recognized as written.
     */
    protected void updateContactLexicon() {
        if (speechAssistant == null)
            return;
        // All contact names are read off the UI thread; a failure only means the names are not
        // passed on.
        new Thread() {
            @Override
            public void run() {
                try {
                    List<String> names = new ArrayList<String>(DUserModel.getAllNames().values());
                    speechAssistant.updateLexicon(LEXICON_CONTACTS, names);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }.start();
    }

    protected void startListening() {
        if (speechAssistant == null) {
            statusView.setText("语音识别不可用");
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // This press only asks for the microphone permission, and listening does not start;
            // the user must press again once the permission is granted.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // Reset here so that text from the previous phrase does not end up in the new one.
        recognized.setLength(0);
        clearResults();
        statusView.setText("正在听...");
        speechAssistant.startListening(new ISpeechAssistant.RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] bytes) {

            }

            @Override
            public void onBeginOfSpeech() {
                // View updates from the listener are handed to runOnUiThread rather than made in
                // the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusView.setText("正在听...");
                    }
                });
            }

            @Override
            public void onEndOfSpeech() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusView.setText("正在识别...");
                    }
                });
            }

            @Override
            public void onResult(String recognizerResult, List<String> participle, boolean isLast) {
                if (recognizerResult != null)
                    recognized.append(recognizerResult);
                // Pieces are appended with nothing in between ("ab" then "cd" give "abcd"), and
                // the phrase is acted on only once, after the last piece.
                if (!isLast)
                    return;
                // Copied to a final string before posting, so the runnable gets exactly this
                // phrase.
                final String text = recognized.toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRecognized(text);
                    }
                });
            }

            @Override
            public void onError(final String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusView.setText(errorMsg);
                    }
                });
            }
        });
    }

    protected void onRecognized(String text) {
        // The result can arrive after the fragment has been detached; then nothing is shown or
        // run.
        if (!isAdded())
            return;
        statusView.setText(text);
        if (TextUtils.isEmpty(text)) {
            initDefaultStatus();
            return;
        }
        try {
            // false means no action matched; the phrase is then echoed back in the tip.
            if (!actionBridge.invoke(text))
                printPrepareTip("没有理解：" + text);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // String.valueOf turns a null message into the text "null" instead of throwing.
            printPrepareTip(String.valueOf(throwable.getMessage()));
        }
    }

    protected void clearResults() {
        if (resultLayout != null)
            resultLayout.removeAllViews();
    }

    /**
     * Back to the waiting state: prompt shown, results cleared.
     */
    public void initDefaultStatus() {
        if (statusView == null)
            return;
        clearResults();
        statusView.setText(speechAssistant == null ? "语音识别不可用" : "按住下方按钮说出您要做的事");
    }

    /**
     * Shows what is about to happen (the action runs shortly after).
     */
    public void printPrepareTip(String tip) {
        if (statusView == null)
            return;
        // A tip replaces any earlier result cards.
        clearResults();
        statusView.setText(tip);
    }

    /**
     * Starts a group of result cards under a title.
     */
    public void printGroupTitleView(String title) {
        if (resultLayout == null)
            return;
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setTextColor(0xFF999999);
        int pad = dp(12);
        // 12 dp on the left, top and right, and 4 dp below.
        titleView.setPadding(pad, pad, pad, dp(4));
        resultLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds one result card.
     */
    public void printResultView(View view) {
        if (resultLayout == null)
            return;
        resultLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Posted so that the scroll runs after the new card has been laid out; scrolling at once
        // could stop short of it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (speechAssistant != null) {
            try {
                // Cancel stops any recognition still running before destroy releases the
                // recognizer. Failures are only logged, so super.onDestroy still runs.
                speechAssistant.cancel();
                speechAssistant.destroy();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        super.onDestroy();
    }
}

/*
 * Reports the blog post named by the "blog_id_flag" extra, with a reason chosen from a fixed list
 * and an optional remark. submit checks the input on the UI thread, posts it through BlogApiCaller
 * on a background thread, and then shows the result on the UI thread. The submitting flag prevents
 * a second post until the first one finishes.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;

/**
 * Reports a blog post ("blog_id_flag") to the administrators: a reason and an optional remark.
 */
public class BlogInformFragment extends SimplePageFragment {
    /**
     * The reason text itself is sent, and radio button ids map to entries here offset by one.
     */
    protected static final String[] REASONS = new String[] { "垃圾广告", "色情低俗", "政治敏感", "人身攻击", "泄露隐私", "其他" };

    protected RadioGroup reasonGroup;
    protected EditText remarkView;
    /**
     * Set and cleared only on the UI thread, so a repeated tap during a request is ignored.
     */
    protected boolean submitting;

    @Override
    protected String getDefaultTitle() {
        return "举报";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        reasonGroup = new RadioGroup(context);
        reasonGroup.setBackgroundColor(0xFFFFFFFF);
        reasonGroup.setPadding(dp(16), dp(8), dp(16), dp(8));
        for (int i = 0; i < REASONS.length; i++) {
            RadioButton button = new RadioButton(context);
            // Ids start at 1, because getCheckedRadioButtonId returns -1 when nothing is checked;
            // for example, the third button has id 3 and maps to REASONS[2].
            button.setId(i + 1);
            button.setText(REASONS[i]);
            reasonGroup.addView(button);
        }
        list.addView(reasonGroup);
        remarkView = new EditText(context);
        remarkView.setHint("补充说明（选填）");
        remarkView.setMinLines(3);
        remarkView.setBackgroundColor(0xFFFFFFFF);
        remarkView.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        list.addView(remarkView, lp);
        createButton(context, list, "提交", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return scroll[0];
    }

    protected void submit() {
        if (submitting) return;
        final String blogId = getIntent() == null ? null : getIntent().getStringExtra("blog_id_flag");
        int checked = reasonGroup.getCheckedRadioButtonId();
        // Zero or -1 means no reason was chosen.
        if (checked <= 0) {
            toast("请选择举报原因");
            return;
        }
        if (TextUtils.isEmpty(blogId)) {
            toast("动态不存在");
            return;
        }
        final JsonObject body = new JsonObject();
        body.addProperty("blogId", blogId);
        body.addProperty("reason", REASONS[checked - 1]);
        // The remark is trimmed and may be empty.
        body.addProperty("remark", remarkView.getText().toString().trim());
        submitting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    // call throws for any reply whose code is not 200, with the server's message
                    // when it gives one, so reaching the next line means the report was accepted.
                    BlogApiCaller.call("POST", "v1/blogs/" + blogId + "/inform", body);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure without a message falls back to a generic "提交失败".
                    error = TextUtils.isEmpty(e.getMessage()) ? "提交失败" : e.getMessage();
                }
                final String finalError = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitting = false;
                        if (finalError == null) {
                            toast("举报已提交");
                            // Only a successful report closes the page; on failure the page stays
                            // open, so the user can retry.
                            finish();
                        } else {
                            toast(finalError);
                        }
                    }
                });
            }
        }).start();
    }
}

/*
 * Shows an account's blog card, with counts and a follow button added above the posts page it
 * inherits. load runs on a background thread: it optionally follows or unfollows, then fetches the
 * account from the server and passes it to show on the UI thread. show stores the account, sets
 * the title, counts and button label, and hides the button on the user's own card.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

/**
 * The blog card of an account (IMicroblogApi.goMicroblogCardActivity): its posts, followed
 * accounts and fans counted above its posts (the "accountId" extra), and for another's account a
 * follow or unfollow action.
 */
public class BlogCardFragment extends BlogMainFragment {
    protected TextView countsView;
    protected TextView followView;
    /**
     * Null until the first show; the follow button stays hidden until then, so its click handler
     * always finds an account.
     */
    protected BlogAccountModel account;

    @Override
    protected String getDefaultTitle() {
        return getString2(R.string.blog_card);
    }

    @Override
    protected String getActionText() {
        return null;
    }

    @Override
    protected View createContentView(Context context) {
        // The inherited content is a LinearLayout, and the card header is placed into it.
        LinearLayout layout = (LinearLayout) super.createContentView(context);
        LinearLayout head = new LinearLayout(context);
        head.setBackgroundColor(0xFFFFFFFF);
        head.setPadding(dp(16), dp(12), dp(16), dp(12));
        countsView = new TextView(context);
        head.addView(countsView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        followView = new TextView(context);
        followView.setTextColor(0xFF3A7BD5);
        followView.setVisibility(View.GONE);
        followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A current value of 1 means already followed, so the tap asks to unfollow
                // (false); any other value asks to follow (true).
                load(account.getIsFollow() != 1);
            }
        });
        head.addView(followView);
        // Index 0 puts the header above the inherited posts.
        layout.addView(head, 0);
        return layout;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // null means no follow change: just fetch and show.
        load(null);
    }

    /** Follows or unfollows the account first when follow is not null, then shows it as the server has it. */
    protected void load(final Boolean follow) {
        // The extra is read on the UI thread before the thread starts.
        final String accountId = getIntent().getStringExtra("accountId");
        new Thread() {
            @Override
            public void run() {
                if (follow != null)
                    ModuleApiManager.getMicroblogApi().doAttention(follow, accountId, account.getAccountType(), false);
                // The callback may run on any thread, so show is posted to the UI thread.
                ModuleApiManager.getMicroblogApi().getBlogAccountModel(accountId, true, false, new Method.Action1<BlogAccountModel>() {
                    @Override
                    public void invoke(final BlogAccountModel model) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show(model);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    protected void show(BlogAccountModel model) {
        // A failed fetch leaves the card as it was, including the account used for the next follow
        // tap.
        if (model == null)
            return;
        account = model;
        setTitle(model.getAccountName());
        // The format takes three counts in this order: posts, followed accounts, fans.
        countsView.setText(String.format(getString2(R.string.blog_card_counts), model.getBlogCount(), model.getFollowCount(), model.getFunsCount()));
        followView.setText(getString2(model.getIsFollow() == 1 ? R.string.blog_unfollow : R.string.blog_follow));
        // A value of 1 means this is the user's own account, which cannot be followed.
        followView.setVisibility(model.getIsSelf() == 1 ? View.GONE : View.VISIBLE);
    }
}

/*
 * One text field and one button make up the page. The button sends the trimmed text to
 * enterpriseInvite in a background call. On success it toasts and closes the page; on failure it
 * toasts the formatted error and keeps the text for another try.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.module.ContactApi;

/**
 * Invites someone (by login id, mobile or e-mail) into the user's enterprise; the invited user finds the invitation
 * among the enterprise invitations.
 */
public class ContactInviteFragment extends SimplePageFragment {

    @Override
    protected String getDefaultTitle() {
        return "邀请同事";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        final EditText account = new EditText(context);
        account.setHint("账号、手机号或邮箱");
        list.addView(account);
        createButton(context, list, "邀请", v -> ContactApi.background(() -> {
            // The text is read when the callable runs, not when the page was built, and an empty
            // field is still sent.
            ContactApi.result(ContactService.Instance.enterpriseInvite(account.getText().toString().trim()));
            return true;
        }).subscribe(r -> {
            toast("邀请已发送");
            finish();
        }, e -> toast(CustomException.formatMessage(e, "邀请失败"))));
        return scroll[0];
    }
}

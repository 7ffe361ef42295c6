/*
 * createContentView reads the serialized InviteRecordModel from the intent into the model field.
 * It then builds the page in one pass: a white header with logo and enterprise name, rows for the
 * code and invitation time, and a join button. Without a model, only a not-found row is shown and
 * nothing else is built. The button hands the same model field to InviteRecordViewHolder.join.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaviro.contact.view.viewholder.InviteRecordViewHolder;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.InviteRecordModel;

/**
 * The card of the enterprise that invited the user ("intent_invite_record_model"): its logo,
 * name, code and the invitation time, with the button to join it.
 */
public class ContactEnterpriseCardFragment extends SimplePageFragment {
    protected InviteRecordModel model;

    @Override
    protected String getDefaultTitle() {
        return "企业名片";
    }

    @Override
    protected View createContentView(Context context) {
        model = getIntent() == null ? null : (InviteRecordModel) getIntent().getSerializableExtra("intent_invite_record_model");
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        if (model == null) {
            createRow(context, list, "企业信息不存在", null, null);
            return scroll[0];
        }
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setBackgroundColor(0xFFFFFFFF);
        header.setPadding(dp(16), dp(24), dp(16), dp(24));
        ImageView logo = new ImageView(context);
        // The platform's default app icon stays as the logo when the invite has no avatar. It also
        // serves as the placeholder until ImageLoader draws the image loaded from the avatar's
        // file URL.
        logo.setImageResource(android.R.drawable.sym_def_app_icon);
        if (model.getAvatar() != null) {
            ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getAvatar()), logo);
        }
        header.addView(logo, new LinearLayout.LayoutParams(dp(72), dp(72)));
        TextView name = new TextView(context);
        name.setText(model.geteName());
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        name.setTextColor(0xFF333333);
        name.setPadding(0, dp(12), 0, 0);
        header.addView(name);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 12dp bottom margin separates the header from the first row below it.
        headerLp.bottomMargin = dp(12);
        list.addView(header, headerLp);
        createRow(context, list, "企业代码", model.getInviteEcode(), null);
        // A missing invitation time shows an empty value rather than being passed to the
        // formatter.
        createRow(context, list, "邀请时间", model.getInviteTime() == null ? "" : AppGlobal.sdf3.format(model.getInviteTime()), null);
        createButton(context, list, "加入企业", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads the model field, and whatever activity getActivity2 gives, at
                // tap time rather than when the button was built.
                InviteRecordViewHolder.join(getActivity2(), model);
            }
        });
        return scroll[0];
    }
}

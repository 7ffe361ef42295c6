/*
 * Binds one invite record to a compact list row that shows the inviting company's name and avatar.
 * After construction, initialize looks up the child views and installs one shared click listener.
 * setModel must be called before any click, since both click paths read the model field. A click
 * on the join view hands off to InviteRecordViewHolder.join, and a click anywhere else on the row
 * opens the enterprise card screen for the record.
 */
package com.quaviro.contact.view.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactEnterpriseCardFragment;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.InviteRecordModel;
import com.nostra13.universalimageloader.core.ImageLoader;

public class InviteRecordSimpleViewHolder extends RecyclerView.ViewHolder {
    protected Context context;
    protected InviteRecordModel model;
    protected TextView textView;
    public View joinView;
    protected ImageView avatarImg;

    public InviteRecordSimpleViewHolder(Context context) {
        // Inflating with a null parent means the root does not get layout params from a
        // RecyclerView. A join click later casts the view's context to Activity, so the context
        // given here has to be an Activity.
        this(LayoutInflater.from(context).inflate(R.layout.invite_record_simple_view_holder, null));
    }

    public InviteRecordSimpleViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        initialize();
    }

    protected void initialize() {
        textView = (TextView) itemView.findViewById(R.id.text_view);
        joinView = itemView.findViewById(R.id.join_view);
        avatarImg = (ImageView) itemView.findViewById(R.id.avatar_img);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The join view and the whole row share this listener, so any click whose id is
                // not join_view, including a click on the row itself, opens the card.
                if(id == R.id.join_view){
                    InviteRecordViewHolder.join((Activity)context, model);
                }
                else{
                    Intent intent = NormalFragmentActivity.makeIntent(context, ContactEnterpriseCardFragment.class);
                    intent.putExtra("intent_invite_record_model", model);
                    context.startActivity(intent);
                }
            }
        };
        joinView.setOnClickListener(clickListener);
        itemView.setOnClickListener(clickListener);
    }

    public void setModel(InviteRecordModel model){
        this.model = model;
        textView.setText(model.geteName());
        // The default icon is set first so a recycled row does not keep the previous record's
        // avatar. It stays when the model has no avatar; otherwise the loader replaces it with a
        // rounded image loaded from the file URL.
        avatarImg.setImageResource(R.drawable.contact_company_icon_bitmap);
        if(model.getAvatar() != null){
            ImageLoader.getInstance()
                    .displayImage(HttpRequestClient.getFileUrl(model.getAvatar()), avatarImg,
                            CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));
        }
    }

    public InviteRecordModel getModel() {
        return model;
    }
}

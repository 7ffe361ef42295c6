/*
 * Binds one comment into a list row for an adapter: a recycled row is reused as it is, otherwise
 * the comment item layout is inflated, then the user, formatted time, text and star rating are
 * filled from the model and the row is returned.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quaviro.link.moel.AppCommentModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.appmarket.R;

public class AppCommentListItemView {

    public static View getView(Activity activity, LayoutInflater inflater, View convertView, AppCommentModel model)
    {
        if(convertView == null) {
            // Inflated with the activity's own inflater and no parent; the inflater argument is
            // not used by this method.
            convertView = activity.getLayoutInflater().inflate(R.layout.app_comment_list_item, null);
        }
        TextView userView = (TextView) convertView.findViewById(R.id.user_view);
        TextView timeView = (TextView) convertView.findViewById(R.id.time_view);
        TextView contentView = (TextView) convertView.findViewById(R.id.content_view);
        RatingBar levelView = (RatingBar) convertView.findViewById(R.id.level_view);

        userView.setText(model.getCommentUser());
        // All comment times go through the shared AppGlobal.sdf1 formatter.
        timeView.setText(AppGlobal.sdf1.format(model.getCommentTime()));
        contentView.setText(model.getCommentContent());
        levelView.setRating(model.getCommentLevel());

        return convertView;
    }
}

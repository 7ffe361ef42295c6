/*
 * Binds one app into a list row for an adapter: a given row is reused, otherwise the app item
 * layout is inflated, then the optional rank, icon, name, download count, size and action control
 * are filled, and a tap opens the app's detail screen.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.fragment.AppDetailFragment;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AppListItemView {

    public static View getView(Activity activity, LayoutInflater inflater, View convertView, final AppModel model)
    {
        // Passing rank 0 keeps the rank label hidden.
        return getView(activity, inflater, convertView, model, 0);
    }

    public static View getView(final Activity activity, LayoutInflater inflater, View convertView, final AppModel model, int rank)
    {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.app_list_item, null);
        }
        TextView rankView = (TextView) convertView.findViewById(R.id.rank_view);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
        TextView nameView = (TextView) convertView.findViewById(R.id.name_view);
        TextView downNumView = (TextView) convertView.findViewById(R.id.down_num_view);
        TextView sizeView = (TextView) convertView.findViewById(R.id.size_view);
        RatingBar bar = (RatingBar)convertView.findViewById(R.id.level_view);
        final AppFuncView appFuncView = (AppFuncView) convertView.findViewById(R.id.app_func_view);

        // Only positive ranks are shown, e.g. rank 3 shows "3"; zero or negative values hide the
        // label.
        if(rank > 0) {
            rankView.setVisibility(View.VISIBLE);
            rankView.setText(rank + "");
        }
        else
            rankView.setVisibility(View.GONE);
        // Placeholder first, so a reused row does not show the previous app's icon while
        // ImageLoader fetches this one.
        imageView.setImageResource(R.drawable.app_default_image);
        ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getIcon()), imageView);
        nameView.setText(model.getName());
        downNumView.setText(model.getDownloadNum() + "");
        sizeView.setText(Util.FormatFileSize(model.getSize()));
        // AppFuncView picks its download, update or open state for this model and refreshes it
        // from broadcasts.
        appFuncView.setAppModel(model);
        // A new listener is set on every bind, so a reused row opens the detail of the app it now
        // shows, passed as the "model" extra.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(activity, AppDetailFragment.class);
                intent.putExtra("model", model);
                activity.startActivity(intent);
            }
        });

        return convertView;
    }
}

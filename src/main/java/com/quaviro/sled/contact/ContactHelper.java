package com.quaviro.sled.contact;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.quaviro.sled.R;

import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.Method;

/**
 * Shows contact avatars from the local contact data: the name's letter image (or the default
 * photo) at once, then the stored picture when the contact has a web address for it. The shown
 * address is remembered in ContactAvatarManager so that a changed avatar can be evicted.
 * Data types: 1 user, 2 group, 4 organisation, 5 or 8 service account.
 */
public class ContactHelper {

    protected static String remoteUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://")) ? uri : null;
    }

    public static void setUserPhoto(ImageView imageView, DUserModel userModel) {
        if (imageView == null)
            return;
        if (userModel == null) {
            UserPhotoLoader.getInstance().setImageView(imageView, null, null);
            return;
        }
        show(imageView, 1, userModel.getUserId(), userModel.getName(), userModel.getAvatar());
    }

    public static void setAvatar(ImageView imageView, int dataType, String id, String name) {
        if (imageView == null)
            return;
        String uri = null;
        try {
            if (dataType == 1) {
                DUserModel userModel = DUserModel.getUserById(id);
                if (userModel != null) {
                    uri = userModel.getAvatar();
                    if (TextUtils.isEmpty(name))
                        name = userModel.getName();
                }
            } else if (dataType == 2) {
                DGroupModel groupModel = DGroupModel.getById(id);
                if (groupModel != null) {
                    uri = groupModel.getAvatar();
                    if (TextUtils.isEmpty(name))
                        name = groupModel.getName();
                }
            } else if (dataType == 5 || dataType == 8) {
                DAccountModel accountModel = DAccountModel.getById(id);
                if (accountModel != null) {
                    uri = accountModel.getIcon();
                    if (TextUtils.isEmpty(name))
                        name = accountModel.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        show(imageView, dataType, id, name, uri);
    }

    protected static void show(ImageView imageView, int dataType, String id, String name, String uri) {
        uri = remoteUri(uri);
        if (uri != null && id != null)
            ContactAvatarManager.getInstance().put(dataType, id, uri);
        UserPhotoLoader.getInstance().setImageView(imageView, name, null);
        // A view may carry actions (a map marker drawn from it) to run once the avatar is set and once it is loaded.
        invoke(imageView, R.id.contact_avatar_load_pic_callback_id_start);
        if (uri == null) {
            invoke(imageView, R.id.contact_avatar_load_pic_callback_id_end);
            return;
        }
        BGImageLoader.getInstance().displayImage(uri, imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                invoke(view, R.id.contact_avatar_load_pic_callback_id_end);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                invoke(view, R.id.contact_avatar_load_pic_callback_id_end);
            }
        });
    }

    protected static void invoke(View view, int key) {
        if (view.getTag(key) instanceof Method.Action)
            ((Method.Action) view.getTag(key)).invoke();
    }
}

package com.quaviro.sled.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.nostra13.universalimageloader.core.ImageLoader;

/** Pictures of microblog accounts. */
public class MicroblogPhotoUtil {

	/** The account's picture (its image URL), or the default user picture when it has none. */
	public static void setMicroblogPhoto(BlogAccountModel model, ImageView imageView) {
		if (imageView == null)
			return;
		ImageLoader.getInstance().cancelDisplayTask(imageView);
		imageView.setImageResource(R.drawable.contact_default_user_photo_bitmap);
		String image = model == null ? null : model.getAccountImage();
		if (TextUtils.isEmpty(image))
			return;
		int round = UnitConverter.dip2px(imageView.getContext(), 4);
		ImageLoader.getInstance().displayImage(image, imageView, CommonStatic.genUserPhotoDisplayImageOptions(round));
	}
}

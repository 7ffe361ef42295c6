/*
 * Sets a user's avatar on an ImageView through a shared BGImageLoader. setImageView first shows a
 * placeholder, either the default drawable or a bitmap of the last matching character of the name.
 * Then, if a photo uri is given, it asks the loader to display that photo over the placeholder.
 */
package com.quaviro.sled.contact;

import android.text.TextUtils;
import android.widget.ImageView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.util.FontBitmap;
import com.quaviro.sled.util.PatternUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public class UserPhotoLoader {
    protected static UserPhotoLoader instance;
    protected ImageLoader imageLoader;

    /**
     * The first call creates the instance and its loader; later calls reuse both.
     */
    public static UserPhotoLoader getInstance(){
        if(instance == null){
            instance = new UserPhotoLoader();
            instance.imageLoader = BGImageLoader.getInstance();
        }

        return instance;
    }

    public void setImageView(ImageView imageView,String realName,String uri){
         // A round of 0 means the loader gets null display options.
         setImageView(imageView,realName,uri,0);
    }
    public void setImageView(ImageView imageView,String realName,String uri,int round) {
        // Cancels any pending load for this view, so an earlier request can't overwrite the
        // placeholder or the new photo.
        imageLoader.cancelDisplayTask(imageView);

        DisplayImageOptions options = null;
        if(ATCompileUtil.ATContact.IS_SUPPORT_USER_LAST_FONT_IMAGE){
            //显示字体
            if(!TextUtils.isEmpty(realName)){
                //提取用户真实名字的最后一个字
                String resultStr = "";
                // All matches of CHINESE_CHAR_PATTERN are joined and the last character kept; e.g.
                // matches joining to "张小明" give "明". With no match, the default drawable is shown.
                Matcher match = PatternUtil.CHINESE_CHAR_PATTERN.matcher(realName);
                while (match.find()) {
                    MatchResult matchResult = match.toMatchResult();
                    resultStr += matchResult.group();
                }
                String lastFont = null;
                if(resultStr.length() > 0)
                    lastFont = resultStr.substring(resultStr.length() - 1);

                //判断此时是否存在最后一个字
                if(TextUtils.isEmpty(lastFont)){
                    //不存在，显示默认背景图片
                    imageView.setImageDrawable(BaseApplication.Instance.getResources().getDrawable(R.drawable.contact_default_user_photo_bitmap));
                }else{
                    //存在，默认图片的背景上显示文字
                    imageView.setImageBitmap(FontBitmap.getInstance().getFontBitmap(imageView, lastFont));
                }
            }else{
                //用户名字为空，显示默认背景图片
                imageView.setImageDrawable(BaseApplication.Instance.getResources().getDrawable(R.drawable.contact_default_user_photo_bitmap));
            }

        }else{
            //显示默认图片
            imageView.setImageDrawable(BaseApplication.Instance.getResources().getDrawable(R.drawable.contact_default_user_photo_bitmap));
        }
        // A nonzero round uses CommonStatic.genUserPhotoDisplayImageOptions(round); otherwise
        // options, still null, is passed.
        if(!TextUtils.isEmpty(uri)){
            //显示网络图片
            imageLoader.displayImage(uri, imageView , round!=0 ? CommonStatic.genUserPhotoDisplayImageOptions(round) : options);
        }
    }

}

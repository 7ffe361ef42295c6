/*
 * Wraps a blog item view from the microblog module API as a Weex component. The "blogModel" prop
 * fills the view from JSON and fires "onFinish" with its natural height. measure turns Weex sizes
 * into Android measure specs, so layout follows the view.
 */
package bingo.weex.component;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;

import com.quaviro.sled.module.IBlogItemView;
import com.quaviro.sled.module.ModuleApiManager;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.HashMap;
import java.util.Map;

public class LinkBlogItemComponent extends WXComponent
{

    protected IBlogItemView iblogItemView;

    public LinkBlogItemComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    public LinkBlogItemComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean isLazy) {
        super(instance, dom, parent, isLazy);
    }

    public LinkBlogItemComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context)
    {
        // The result is cast to View here and in every other method, so createBlogItemView must
        // return a View; setBlogModel relies on this view existing before the prop is applied.
        iblogItemView = ModuleApiManager.getMicroblogApi().createBlogItemView(context);
        return (View) iblogItemView;
    }

    @WXComponentProp(name = "blogModel")
    public void setBlogModel(String blogModel)
    {
        iblogItemView.setModelByJsonString(blogModel);
        View view = (View) iblogItemView;
        // Passing 0 for both specs means UNSPECIFIED, so the height is the view's natural height
        // for this content, which the script side receives in the event map.
        view.measure(0, 0);
        int height = view.getMeasuredHeight();
        Map<String, Object> map = new HashMap<>();
        map.put("height", height);
        fireEvent("onFinish", map);
    }

    @Override
    public Rect getComponentSize() {
        return super.getComponentSize();
    }

    @Override
    protected MeasureOutput measure(int width, int height){


        int widthMeasure = 0;
        // A zero size becomes an UNSPECIFIED spec so the view picks its own size; any other value
        // is forced with EXACTLY, e.g. width 750 yields an exact spec of 750.
        if (width == 0) {
            widthMeasure = 0;
        } else {
            widthMeasure = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        }

        int heightMeasure = 0;
        if (height == 0) {
            heightMeasure = 0;
        } else {
            heightMeasure = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }

        View view = (View) iblogItemView;
        view.measure(widthMeasure, heightMeasure);

        return super.measure(view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}

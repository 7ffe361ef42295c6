package bingo.weex.component;

import android.content.Context;
import android.support.annotation.NonNull;

import com.quaviro.sled.view.BGWatermarkView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * Weex "LinkWatermark" component: the app's watermark view (the signed-in user's texts), optionally with
 * the page's own texts ("texts": one string, lines separated by '\n').
 */
public class LinkWatermarkComponent extends WXComponent<BGWatermarkView> {

    public LinkWatermarkComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public LinkWatermarkComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean isLazy) {
        super(instance, dom, parent, isLazy);
    }

    @Override
    protected BGWatermarkView initComponentHostView(@NonNull Context context) {
        BGWatermarkView view = new BGWatermarkView(context);
        view.refreshTexts();
        return view;
    }

    @WXComponentProp(name = "texts")
    public void setTexts(String texts) {
        if (texts == null || texts.length() == 0)
            getHostView().refreshTexts();
        else
            getHostView().setTexts(texts.split("\n"));
    }

    /** Moves the watermark with the content it lies over. */
    @WXComponentProp(name = "scrollY")
    public void setScrollY(int y) {
        getHostView().scroll_XY(0, y);
    }
}

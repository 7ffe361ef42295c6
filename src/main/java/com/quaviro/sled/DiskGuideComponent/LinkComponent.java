/*
 * Base for the guide components: it holds the Guide a component belongs to and a next action, both
 * set from outside and read back through getters, while subclasses supply the view and its
 * placement.
 */
package com.quaviro.sled.DiskGuideComponent;

import com.quaviro.sled.util.Method;
import com.blog.www.guideview.Component;
import com.blog.www.guideview.Guide;

public abstract class LinkComponent implements Component
{
    protected Guide guide;
    protected Method.Action nextAction;

    public void setGuide(Guide guide)
    {
        this.guide = guide;
    }

    public Guide getGuide()
    {
        return guide;
    }

    public void setOnNextListener(Method.Action action)
    {
        this.nextAction = action;
    }

    public Method.Action getNextAction()
    {
        return nextAction;
    }

}

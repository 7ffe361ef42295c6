/*
 * Represents a shake message, which has no payload. toContentString always returns the fixed
 * string "A" and parseContentString ignores its input. getBrief chooses the received or sent
 * wording from msgEntity.isReceived(), so it needs an instance built with an entity.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.UITools;

public class ShakeMessageContent extends MessageContent
{
    public ShakeMessageContent() {}
    public ShakeMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }
    @Override
    public void parseContentString(String content)
    {
    }

    @Override
    public String toContentString()
    {
        return "A";
    }

    @Override
    public String getBrief()
    {
        if (msgEntity.isReceived())
            return UITools.getLocaleTextResource(R.string.shake_once_other_msg);
        return UITools.getLocaleTextResource(R.string.shake_once_slef_msg);
    }
}

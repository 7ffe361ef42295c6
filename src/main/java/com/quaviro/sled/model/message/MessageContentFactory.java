/*
 * Maps message type numbers to content classes registered at runtime. Content for an entity is
 * built by reflection through the class's constructor that takes a DMessageModel.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.DMessageModel;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class MessageContentFactory
{
    /**
     * Shared static registry; registering the same type again replaces the earlier class.
     */
    public static HashMap<Integer, Class<? extends MessageContent>> msgCntClsMap = new HashMap<Integer, Class<? extends MessageContent>>();

    public static void regist(int msgType, Class<? extends MessageContent> cls)
    {
        msgCntClsMap.put(msgType, cls);
    }

    public static MessageContent parse(DMessageModel msgEntity)
    {
        MessageContent result = null;
        // Each of these falls through to the type-1 fallback below: an unregistered type, a class
        // without a DMessageModel constructor, or a constructor that throws (including during
        // parsing).
        Class<? extends MessageContent> cls = msgCntClsMap.get(msgEntity.getMsgType());
        if (cls != null) {
            try {
                Constructor<? extends MessageContent> constructor = cls.getConstructor(new Class[]{DMessageModel.class});
                result = constructor.newInstance(msgEntity);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Fall back to the content class registered for message type 1
        if (result == null) {
            // If type 1 is unregistered or its constructor also fails, the exception is logged
            // and null is returned.
            try {
                cls = msgCntClsMap.get(1);
                Constructor<? extends MessageContent> constructor = cls.getConstructor(new Class[]{DMessageModel.class});
                result = constructor.newInstance(msgEntity);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}

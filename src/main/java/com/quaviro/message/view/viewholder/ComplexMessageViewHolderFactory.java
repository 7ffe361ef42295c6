/*
 * Chooses and constructs the view holder class for a complex message subtype. Two maps are keyed
 * by subtype: one for holders taking a receiver flag, and one for holders built from only the item
 * view and adapter. The static block fills only the first map, with subtypes 0, 1, 2, 3, 5 and 6.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;

import com.quaviro.message.view.ChatRecycleView;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ComplexMessageViewHolderFactory {
    protected static HashMap<Integer, Class<? extends MessageViewHolder>> orientationViewHolderTypeMap = new HashMap<>();
    protected static HashMap<Integer, Class<? extends MessageViewHolder>> viewHolderTypeMap = new HashMap<>();

    static {
        orientationViewHolderTypeMap.put(0, ComplexTextMessageViewHolder.class);
        orientationViewHolderTypeMap.put(6, ComplexAutoAnswerMessageViewHolder.class);
        orientationViewHolderTypeMap.put(1, ComplexHtmlMessageViewHolder.class);
        orientationViewHolderTypeMap.put(5, ComplexRichTextMessageViewHolder.class);
        orientationViewHolderTypeMap.put(2, ComplexFormatMessageViewHolder.class);
        orientationViewHolderTypeMap.put(3, ComplexLinearMessageViewHolder.class);
    }

    /**
     * True only when neither map has an entry for the subtype.
     */
    public static boolean isNoImplementViewHolder(int complexType) {
        return orientationViewHolderTypeMap.get(complexType) == null
                && viewHolderTypeMap.get(complexType) == null;
    }

    public static MessageViewHolder buildMessageViewHolder(int complexType, View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        MessageViewHolder result = null;
        try {
            // The first map is checked first, so a subtype listed in both maps always uses its
            // three-argument constructor.
            Class<? extends MessageViewHolder> cls = orientationViewHolderTypeMap.get(complexType);
            if (cls != null) {
                Constructor<? extends MessageViewHolder> constructor = cls.getConstructor(View.class, ChatRecycleView.Adapter.class, boolean.class);
                result = (MessageViewHolder) constructor.newInstance(itemView, adapter, isReceiver);
            } else {
                cls = viewHolderTypeMap.get(complexType);
                if (cls != null) {
                    // Classes in this map must declare a public constructor taking a View and an
                    // adapter; their receiver flag is not passed.
                    Constructor<? extends MessageViewHolder> constructor = cls.getConstructor(View.class, ChatRecycleView.Adapter.class);
                    result = (MessageViewHolder) constructor.newInstance(itemView, adapter);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (result == null) {
            // A subtype with no mapped class, such as 4, ends up here and is shown as a plain text
            // message, so callers always get a non-null holder.
            result = new TextMessageViewHolder(itemView, adapter, isReceiver);
        }
        return result;
    }
}

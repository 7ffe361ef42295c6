/*
 * Opens the "my work" screen of the team-work module. When the action comes from a message, it
 * passes along the task ids of unread to-do messages in the same conversation.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.activeandroid.query.Select;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.UITools;

import java.util.ArrayList;
import java.util.List;

public class AffairTodoActionInvoker extends BaseActionInvoker {

    public AffairTodoActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        ArrayList<String> unReadTaskIdList = null;
        // Only a MessageModel extra yields a list; otherwise null is passed on. The local database
        // query selects every unread message (is_read=0) with the same talk_with_id, and each
        // message's taskId is read from the AffairTodo section of its action text.
        if (extra instanceof MessageModel) {
            MessageModel msgModel = (MessageModel)extra;
            String talkWithId = msgModel.getTalkWithId();
            unReadTaskIdList = new ArrayList<String>();
            List<MessageModel> list = new Select().from(MessageModel.class)
                    .where("talk_with_id=? and is_read=?", talkWithId, 0)
                    .execute();
            for(MessageModel model: list){
                String actionParam = model.getActionParam();
                String taskId = new IniReader(actionParam).getValue("AffairTodo", "taskId");
                unReadTaskIdList.add(taskId);
            }
        }
        ModuleApiManager.getTeamWorkApi().startMySelfWork(context,
                UITools.getLocaleTextResource(R.string.setting_menu_my_work), unReadTaskIdList);
    }

}

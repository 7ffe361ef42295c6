/*
 * Handles the chat request. It matches when the recognized text contains the keyword and at least
 * one user was recognized. One user opens the chat page directly after the base class's delayed
 * prepare tip. Several users are printed as a titled list of cards, and tapping a card opens the
 * chat with that user.
 */
package com.quaviro.sled.speechassistant.action;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.speechassistant.SpeechAssistantActionBridge;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

import java.util.List;

public class ChatAction extends SpeechAssistantBaseAction
{
    protected String[] keywords = new String[]{
            "聊天" };
    
    public ChatAction(
            Context context,
            SpeechAssistantActionBridge speechAssistantActionBridge,
            String recognizerString,
            SpeechAssistantActionBridge.RecognizerParamsContext recognizerParamsContext)
    {
        super(context, speechAssistantActionBridge, recognizerString, recognizerParamsContext);
    }   
    
    @Override
    public boolean isMatch()
    {
        // A keyword hit alone does not match; at least one recognized user is required, and
        // getUsers() must not return null.
        return super.isMatch() && !recognizerParamsContext.getUsers().isEmpty();
    }
    
    @Override
    public String[] getKeywords()
    {
        return keywords;
    }
    
    @Override
    public void invoke()
    {
        final List<DUserModel> users = recognizerParamsContext.getUsers();
        if(users.size() == 1)
        {
            final DUserModel userModel = users.get(0);
            // Single user: no list is shown, and the chat opens once the tip delay has passed.
            quickInvokeWithPrepareTip(String.format(UITools.getLocaleTextResource(R.string.opening_chat_with_who_for_you), userModel.getName()), new Method.ActionE()
            {
                @Override
                public void invoke()
                {
                    goToActivityChat(userModel);
                }
            });
        }
        else
        {
            speechAssistantFragment.printGroupTitleView("聊天");
            for(DUserModel user : users)
            {
                View itemView = createUserItemView(user);
                speechAssistantFragment.printResultView(itemView);
            }
        }
    }
    
    protected void goToActivityChat(DUserModel userModel) 
    {
        // The context is cast to Activity, so this action must be built with an Activity context
        // or the cast throws; the chat target is identified by the user's ECode and user id.
        ModuleApiManager.getMsgCenterApi().goToActivityChat((Activity)context, userModel.getECode(), userModel.getUserId(), userModel.getName(), 1);
    }
    
    protected View createUserItemView(final DUserModel model)
    {
        LayoutInflater lif = LayoutInflater.from(context);
        View itemView = lif.inflate(R.layout.speech_assistant_result_user, null);
        ImageView photoView = (ImageView)itemView.findViewById(R.id.photo_view);
        TextView nameView = (TextView)itemView.findViewById(R.id.name_view);
        TextView orgnizeView = (TextView)itemView.findViewById(R.id.org_view);
        nameView.setText(model.getName());
        ModuleApiManager.getAuthApi().getLoginInfo();
        String orgName;
        // Same rule as the call card: getOrgName() within the same company, otherwise getEName();
        // unlike the call card, an empty value leaves the line visible.
        if(LoginInfo.isSameCompany(model.getECode()))
            orgName = model.getOrgName();
        else
            orgName = model.getEName();
        orgnizeView.setText(orgName);
        ModuleApiManager.getContactApi().setAvatar(photoView, 1, model.getUserId(), model.getName());
        // The whole card is the tap target and opens the chat with this user.
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToActivityChat(model);
            }
        });
        return itemView;
    }
}

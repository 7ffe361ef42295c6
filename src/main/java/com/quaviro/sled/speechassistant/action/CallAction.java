/*
 * Handles the phone-call request of the speech assistant. It matches when the recognized text
 * contains the keyword and the recognizer found at least one user. With exactly one user who has
 * no number, it opens that user's contact card after the base class's delayed prepare tip; with
 * exactly one number, it asks to dial that number after the same tip. Every other case prints a
 * titled list of user cards, each listing its numbers as rows that open the same confirmation
 * dialog. In this class, doCall is the only path to dialing: a confirmation dialog whose positive
 * button fires an ACTION_CALL intent.
 */
package com.quaviro.sled.speechassistant.action;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.EntityFieldModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.speechassistant.SpeechAssistantActionBridge;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.List;

public class CallAction extends SpeechAssistantBaseAction
{
    /**
     * Keyword that the base isMatch searches for in the recognized text; the position where it is
     * found sets the priority.
     */
    protected String[] keywords = new String[]{
            "电话" };
    
    public CallAction(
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
        // A keyword hit alone is not enough: the text must also have resolved to at least one
        // user, and getUsers() must not return null.
        return super.isMatch() && 
                !recognizerParamsContext.getUsers().isEmpty();
    }
    
    @Override
    public String[] getKeywords()
    {
        return keywords;
    }
    
    @Override
    public void invoke() throws Throwable
    {
        if(recognizerParamsContext.getUsers().size() == 1)
        {
            final DUserModel userModel = recognizerParamsContext.getUsers().get(0);
            // Numbers of the single user; the size of this list picks the branch: 0 opens the
            // card, 1 dials after the tip, and 2 or more falls through to the card list.
            List<Pair<EntityFieldModel, String>> telList = userModel.getTelList(false);
            if(telList.size() == 0)
            {
                // No number to dial, so the action opens the user's contact card instead once the
                // tip delay has passed.
                quickInvokeWithPrepareTip(StringUtil.format(UITools.getLocaleTextResource(R.string.opening_the_page_of_who), userModel.getName()), new Method.ActionE()
                {
                    @Override
                    public void invoke()
                    {
                        startContactUserCardActivity(userModel);
                    }
                });
            }
            else if(telList.size() == 1)
            {
                final String mobile = telList.get(0).second;
                quickInvokeWithPrepareTip(StringUtil.format(UITools.getLocaleTextResource(R.string.calling_who_for_you, userModel.getName())), new Method.ActionE()
                {
                    @Override
                    public void invoke()
                    {
                        doCall(mobile);
                    }
                });
            }
            else
            {
                // Several numbers for one user: the user's card is shown so a number can be
                // picked, and the loop runs over a one-element list here.
                speechAssistantFragment.printGroupTitleView("打电话");
                for(DUserModel user : recognizerParamsContext.getUsers())
                {
                    View view = createItemView(user);
                    speechAssistantFragment.printResultView(view);
                }
            }
        }
        else
        {
            // Several users: nothing runs automatically; each user gets a card and the person
            // picks one.
            speechAssistantFragment.printGroupTitleView("打电话");
            for(DUserModel userModel : recognizerParamsContext.getUsers())
            {
                View view = createItemView(userModel);
                speechAssistantFragment.printResultView(view);
            }
        }
    }
    
    /**
     * Builds one result card with the name, an organization line, the avatar and one row per
     * number from getTelList(true); tapping the header area opens the contact card.
     */
    public View createItemView(final DUserModel model) throws Throwable
    {
        LayoutInflater lif = LayoutInflater.from(context);
        View view = lif.inflate(R.layout.speech_assistant_result_call, null);
        View userInfoLayout = view.findViewById(R.id.user_info_layout);
        ImageView photoView = (ImageView)view.findViewById(R.id.photo_view);
        TextView nameView = (TextView)view.findViewById(R.id.name_view);
        TextView orgnizeView = (TextView)view.findViewById(R.id.org_view);
        ViewGroup telephoneListLayout = (ViewGroup)view.findViewById(R.id.telephone_list_layout);
        nameView.setText(model.getName());
        ModuleApiManager.getAuthApi().getLoginInfo();
        String orgName;
        // The organization line shows getOrgName() when the user is in the same company as the
        // login and getEName() otherwise; an empty result hides the line.
        if(LoginInfo.isSameCompany(model.getECode()))
            orgName = model.getOrgName();
        else
            orgName = model.getEName();
        orgnizeView.setText(orgName);
        orgnizeView.setVisibility(TextUtils.isEmpty(orgName) ? View.GONE : View.VISIBLE);
        ModuleApiManager.getContactApi().setAvatar(photoView, 1, model.getUserId(), model.getName());
        userInfoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startContactUserCardActivity(model);
            }
        });
        List<Pair<EntityFieldModel, String>> telList = model.getTelList(true);
        for(Pair<EntityFieldModel, String> pair : telList)
        {
            // Each number row is preceded by a divider; -1 is MATCH_PARENT width and 1 is the
            // height in pixels, while the row itself uses -2, WRAP_CONTENT, for its height.
            View splitView = new View(context);
            splitView.setBackgroundColor(0xFFE5E5E5);
            telephoneListLayout.addView(splitView, -1, 1);
            EntityFieldModel fieldModel = pair.first;
            final String mobile = pair.second;
            View itemView = lif.inflate(R.layout.speech_assistant_result_call_item, null);
            TextView fieldNameView = (TextView)itemView.findViewById(R.id.field_name_view);
            TextView fieldValueView = (TextView)itemView.findViewById(R.id.field_value_view);
            fieldNameView.setText(fieldModel.getDisplayName());
            fieldValueView.setText(mobile);
            telephoneListLayout.addView(itemView, -1, -2);
            // A number containing "***" is still listed but gets no click listener, so it cannot
            // be dialed from the card.
            if(!mobile.contains("***"))
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        doCall(mobile);
                    }
                });
        }
        return view;
    }
    
    protected void startContactUserCardActivity(DUserModel userModel)
    {
        ModuleApiManager.getContactApi().startContactUserCardActivity(context, userModel.getUserId());
    }
    
    /**
     * Asks for confirmation before dialing; the message is the localized prefix followed directly
     * by the number.
     */
    protected void doCall(final String mobile)
    {
        new CommonDialog2.Builder(context).setTitle(UITools.getLocaleTextResource(R.string.call_up))
        .setMessage(UITools.getLocaleTextResource(R.string.call_who) + mobile)
        .setOnClickListener(new CommonDialog2.OnButtonItemClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, View view, int which)
            {
                // Only the positive button dials; any other button causes no call here.
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    try
                    {
                        // ACTION_CALL dials immediately and needs the CALL_PHONE permission.
                        // Without it, startActivity throws SecurityException, which is logged and
                        // shown as a long toast instead of crashing.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                        context.startActivity(intent);
                    }
                    catch (SecurityException o_O)
                    {
                        ThrowableExtension.printStackTrace(o_O);
                        Toast.makeText(context, UITools.getLocaleTextResource(R.string.get_execute_permission_fail), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }).create().show();
    }
}

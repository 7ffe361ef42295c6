/*
 * Matches ServiceModel entries against the recognition in two ways. The first is a fixed table
 * that binds a recognized car number, identity id or mobile to a service and start page; the
 * second is the service name appearing in the text. isMatch does the real work: it builds one
 * result view per matched service into itemViewList and records the first view's click action as
 * firstAction. invoke only prints or launches those views, so it must run after isMatch has
 * returned true. A single result is launched automatically after the prepare tip, and several
 * results are shown as a list.
 */
package com.quaviro.sled.speechassistant.action;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.speechassistant.SpeechAssistantActionBridge;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InvokeServiceAction extends SpeechAssistantBaseAction
{
    /**
     * Result views filled by isMatch, in creation order; each view carries its ServiceModel as its
     * tag.
     */
    protected List<View> itemViewList = new ArrayList<View>();
    /**
     * Click action of the first view created, which is itemViewList.get(0); invoke runs it when
     * there is a single result.
     */
    protected Method.Action firstAction;
    
    public InvokeServiceAction(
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
        String carNumber = recognizerParamsContext.getCarNumber();
        String identityId = recognizerParamsContext.getIdentityId();
        String mobile = recognizerParamsContext.getMobile();
        List<DUserModel> users = recognizerParamsContext.getUsers();
        // Only non-empty values go into params, in this order; Gson's JsonObject keeps insertion
        // order, so the binding loop below visits carNumber, identityId, mobile and then userId.
        JsonObject params = new JsonObject();
        if(!TextUtils.isEmpty(carNumber))
            params.addProperty("carNumber", carNumber);
        if(!TextUtils.isEmpty(identityId))
            params.addProperty("identityId", identityId);
        if(!TextUtils.isEmpty(mobile))
            params.addProperty("mobile", mobile);
        if(!users.isEmpty())
            params.addProperty("userId", users.get(0).getUserId());
        List<ServiceModel> serviceModelList = ServiceModel.getAllList();
        // Fixed mapping of recognized parameters to the services and pages that accept them
        List<Map<String, String>> demoRegistInfo = new ArrayList<>();
        Map<String, String> oneAppRegistInfo = new HashMap<String, String>();
        oneAppRegistInfo.put("appName", "云知道2.0");
        oneAppRegistInfo.put("startUrl", "index.html");
        oneAppRegistInfo.put("bindParam", "carNumber");
        demoRegistInfo.add(oneAppRegistInfo);
        oneAppRegistInfo = new HashMap<String, String>();
        oneAppRegistInfo.put("appName", "云知道2.0");
        oneAppRegistInfo.put("startUrl", "index.html");
        oneAppRegistInfo.put("bindParam", "identityId");
        demoRegistInfo.add(oneAppRegistInfo);
        oneAppRegistInfo = new HashMap<String, String>();
        oneAppRegistInfo.put("appName", "云知道2.0");
        oneAppRegistInfo.put("startUrl", "index.html");
        oneAppRegistInfo.put("bindParam", "mobile");
        demoRegistInfo.add(oneAppRegistInfo);
        oneAppRegistInfo = new HashMap<String, String>();
        oneAppRegistInfo.put("appName", "治安采集");
        oneAppRegistInfo.put("startUrl", "modules/info_collect/vehicle/check_vehicle_new.html");
        oneAppRegistInfo.put("bindParam", "carNumber");
        demoRegistInfo.add(oneAppRegistInfo);
        oneAppRegistInfo = new HashMap<String, String>();
        oneAppRegistInfo.put("appName", "治安采集");
        oneAppRegistInfo.put("startUrl", "modules/info_collect/person/check_person_new.html");
        oneAppRegistInfo.put("bindParam", "identityId");
        demoRegistInfo.add(oneAppRegistInfo);
        Set<Map.Entry<String, JsonElement>> entrySet = params.entrySet();
        SpeechAssistantActionBridge.RecognizerParamsContext recognizerParamsContext = new SpeechAssistantActionBridge.RecognizerParamsContext();
        recognizerParamsContext.setUsers(users);
        recognizerParamsContext.setCarNumber(carNumber);
        recognizerParamsContext.setIdentityId(identityId);
        recognizerParamsContext.setMobile(mobile);
        for(Map.Entry<String, JsonElement> en : entrySet)
        {
            String paramKey = en.getKey();
            String paramValue = en.getValue().getAsString();
            for(Map<String, String> registInfo : demoRegistInfo)
            {
                String serviceName = registInfo.get("appName");
                String startUrl = registInfo.get("startUrl");
                String bindParam = registInfo.get("bindParam");
                // A registration applies only when its bound parameter was recognized; the value
                // becomes the keyword shown on the view, and the registration's start URL is
                // passed on for launching.
                if(bindParam.equals(paramKey))
                {
                    for(Iterator<ServiceModel> it = serviceModelList.iterator(); it.hasNext(); )
                    {
                        ServiceModel serviceModel = it.next();
                        if(serviceName.equals(serviceModel.getName()))
                        {
                            // A parameter binding outranks any text match, because 0 is the lowest
                            // possible text index.
                            priority = 0;
                            itemViewList.add(createItemView(serviceModel, paramValue, startUrl, params));
                            // The matched service is removed from the list, so each service yields
                            // at most one view and is skipped by the name search below. For
                            // example, with both a car number and an identity id, the carNumber
                            // entries claim both apps first, and the identityId entries then find
                            // nothing.
                            it.remove();
                        }
                    }
                }
            }
        }
        // Services not claimed by a parameter are matched by name: the earliest position of any
        // name in the text lowers the priority, and the view gets no keyword or start URL.
        for(ServiceModel serviceModel : serviceModelList)
        {
            // An empty name would match every text at index 0, because indexOf("") returns 0, so
            // empty and null entries are skipped.
            if(TextUtils.isEmpty(recognizerString) || serviceModel == null || TextUtils.isEmpty(serviceModel.getName()))
                continue;
            int index = recognizerString.indexOf(serviceModel.getName());
            if(index != -1)
            {
                priority = Math.min(priority, index);
                itemViewList.add(createItemView(serviceModel, params));
            }
        }
        return itemViewList != null && !itemViewList.isEmpty();
    }
    
    @Override
    public void invoke()
    {
        // Several results are only listed, and the person taps one.
        if(itemViewList.size() > 1)
        {
            speechAssistantFragment.printGroupTitleView("应用");
            for(View itemView : itemViewList)
            {
                speechAssistantFragment.printResultView(itemView);
            }
        }
        else
        {
            // Exactly one result: its service is read back from the view tag set in
            // createItemView. An empty list cannot be handled here, which is why isMatch must have
            // returned true first.
            final ServiceModel serviceModel = (ServiceModel)itemViewList.get(0).getTag();
            Method.ActionE itemAction = new Method.ActionE()
            {
                @Override
                public void invoke()
                {
                    Map<String, String> params = new HashMap<String, String>();
                    if(!TextUtils.isEmpty(recognizerParamsContext.getCarNumber()))
                        params.put("carNumber", recognizerParamsContext.getCarNumber());
                    if(!TextUtils.isEmpty(recognizerParamsContext.getIdentityId()))
                        params.put("identityId", recognizerParamsContext.getIdentityId());
                    if(!TextUtils.isEmpty(recognizerParamsContext.getMobile()))
                        params.put("mobile", recognizerParamsContext.getMobile());
                    if(!recognizerParamsContext.getUsers().isEmpty())
                        params.put("userId", recognizerParamsContext.getUsers().get(0).getUserId());
                    // Runs the click action of the single view, the same code that a tap on that
                    // view would run.
                    firstAction.invoke();
                }
            };
            quickInvokeWithPrepareTip(StringUtil.format(UITools.getLocaleTextResource(R.string.opening_application_this), serviceModel.getName()), itemAction);
        }
    }
    
    public View createItemView(ServiceModel model, JsonObject params)
    {
        return createItemView(model, null, null, params);
    }
    
    /**
     * Builds a service row. keyword is the bound parameter value, or null for a name match, and
     * startUrl is appended to the service's action parameters when it is not empty.
     */
    protected View createItemView(
            final ServiceModel model,
            final String keyword,
            final String startUrl,
            final JsonObject voiceParams)
    {
        LayoutInflater lif = LayoutInflater.from(context);
        View itemView = lif.inflate(R.layout.speech_assistant_result_service, null);
        ImageView photoView = (ImageView)itemView.findViewById(R.id.photo_view);
        TextView nameView = (TextView)itemView.findViewById(R.id.name_view);
        TextView descriptionView = (TextView)itemView.findViewById(R.id.description_view);
        TextView keywordView = (TextView)itemView.findViewById(R.id.keyword_view);
        nameView.setText(model.getName());
        ModuleApiManager.getDiscoveryApi().setServiceIcon(photoView, model);
        descriptionView.setText(String.format(UITools.getLocaleTextResource(R.string.query_with_s), model.getName()));
        keywordView.setText(keyword);
        final Method.Action clickAction = new Method.Action()
        {
            @Override
            public void invoke()
            {
                String actionParams = model.getActionParams();
                if (!TextUtils.isEmpty(startUrl)) 
                {
                    // The start page is passed as an extra "appUrl=" line after the service's own
                    // action parameters.
                    actionParams = actionParams + "\n appUrl=" + startUrl;
                }
                Map<String, String> params = new HashMap<String, String>();
                // All recognized parameters are passed as one JSON string under "voiceParams", and
                // only when at least one was found.
                if(voiceParams != null && !voiceParams.entrySet().isEmpty())
                    params.put("voiceParams", voiceParams.toString());
                try
                {
                    ModuleApiManager.getDiscoveryApi().invoke(context, actionParams, params);
                }
                catch (Exception o_O)
                {
                    // A failed launch is only logged; the tap has no other visible effect.
                    ThrowableExtension.printStackTrace(o_O);
                }
            }
        };
        // Only the first view built keeps its action; this matches itemViewList.get(0) because
        // views are added in the order they are built.
        if(firstAction == null)
            firstAction = clickAction;
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickAction.invoke();
            }
        });
        itemView.setTag(model);
        return itemView;
    }
}

/*
 * Base for the speech assistant actions. Each action is built with the recognized text and
 * parameters, asked isMatch, ranked by priority and then invoked. The default match scans the text
 * for each keyword from getKeywords(). quickInvokeWithPrepareTip gives subclasses a shared path
 * that runs an action after a tip and then resets the fragment.
 */
package com.quaviro.sled.speechassistant.action;

import android.content.Context;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.speechassistant.SpeechAssistantActionBridge;
import com.quaviro.sled.speechassistant.SpeechAssistantFragment;
import com.quaviro.sled.util.Method;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public abstract class SpeechAssistantBaseAction
{
    /**
     * Lower ranks higher: this is the smallest text index at which a keyword or name was found,
     * and MAX_VALUE means no match has lowered it yet.
     */
    protected int priority = Integer.MAX_VALUE;
    
    protected Context context;
    protected SpeechAssistantActionBridge speechAssistantActionBridge;
    protected SpeechAssistantFragment speechAssistantFragment;
    protected String recognizerString;
    protected SpeechAssistantActionBridge.RecognizerParamsContext recognizerParamsContext;
    
    public SpeechAssistantBaseAction(
            Context context,
            SpeechAssistantActionBridge speechAssistantActionBridge,
            String recognizerString,
            SpeechAssistantActionBridge.RecognizerParamsContext recognizerParamsContext)
    {
        super();
        this.context = context;
        this.speechAssistantActionBridge = speechAssistantActionBridge;
        // The fragment is taken from the bridge once, so the bridge must already hold it when an
        // action is created.
        this.speechAssistantFragment = speechAssistantActionBridge.getSpeechAssistantFragment();
        this.recognizerString = recognizerString;
        this.recognizerParamsContext = recognizerParamsContext;
    }
    
    public boolean isMatch()
    {
        String[] keyword = getKeywords();
        boolean result = false;
        for(String s : keyword)
        {
            // Every keyword is checked and the earliest hit wins; with hits at index 3 and 7, the
            // priority becomes 3. recognizerString must not be null.
            int index = recognizerString.indexOf(s);
            if(index != -1)
            {
                result = true;
                priority = Math.min(priority, index);
            }
        }
        return result;
    }
    
    public String[] getKeywords()
    {
        // With no keywords, the default isMatch never matches.
        return new String[0];
    }
    
    public void setPriority(int priority)
    {
        this.priority = priority;
    }
    
    public int getPriority()
    {
        return priority;
    }
    
    public abstract void invoke() throws Throwable;
    
    public void quickInvokeWithPrepareTip(String prepareTip, final Method.ActionE action) 
    {
        // Shows the tip at once; the action runs 1000 ms later on the UI handler, and 500 ms after
        // that the fragment returns to its default status.
        speechAssistantFragment.printPrepareTip(prepareTip);
        BaseApplication.uiHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    action.invoke();
                }
                catch (Exception o_O)
                {
                    // Exceptions from the action are logged and not rethrown, so the reset below
                    // is still scheduled.
                    ThrowableExtension.printStackTrace(o_O);
                }
                BaseApplication.uiHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        speechAssistantFragment.initDefaultStatus();
                    }
                }, 500);
            }
        }, 1000);
    }
}

/*
 * Turns a finished phrase into a single action. parseParams gathers the mobile number, identity
 * number, car plate and named contacts into a RecognizerParamsContext, and createActions builds
 * the candidate actions over that same context. invoke then runs the matching action with the
 * lowest priority. Each invoke builds a fresh context and fresh actions, so nothing carries over
 * between phrases; the fragment is passed along so that the actions can print into it.
 */
package com.quaviro.sled.speechassistant;

import android.content.Context;
import android.text.TextUtils;

import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.speechassistant.action.CallAction;
import com.quaviro.sled.speechassistant.action.ChatAction;
import com.quaviro.sled.speechassistant.action.InvokeServiceAction;
import com.quaviro.sled.speechassistant.action.SpeechAssistantBaseAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a recognized phrase into an action: it pulls out the parameters (contacts named in the
 * phrase, a mobile number, an identity card number, a car plate), asks each speech action
 * whether it matches and runs the one with the best (lowest) priority.
 */
public class SpeechAssistantActionBridge {

    /**
     * Parameters found in a phrase; the lists and values are empty when nothing was found.
     */
    public static class RecognizerParamsContext {
        protected List<DUserModel> users = new ArrayList<DUserModel>();
        protected String carNumber;
        protected String identityId;
        protected String mobile;

        public List<DUserModel> getUsers() {
            return users;
        }

        public void setUsers(List<DUserModel> users) {
            // A null list becomes an empty one, so this setter never leaves getUsers returning
            // null.
            this.users = users == null ? new ArrayList<DUserModel>() : users;
        }

        public String getCarNumber() {
            return carNumber;
        }

        public void setCarNumber(String carNumber) {
            this.carNumber = carNumber;
        }

        public String getIdentityId() {
            return identityId;
        }

        public void setIdentityId(String identityId) {
            this.identityId = identityId;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
    }

    /**
     * Eleven digits, the first 1 and the second 3 to 9, not inside a longer run of digits:
     * "13912345678" matches, but a 12-digit run does not.
     */
    protected static final Pattern MOBILE_PATTERN = Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)");
    /**
     * Seventeen digits plus a final digit or X, with no further digit or X touching either side.
     */
    protected static final Pattern IDENTITY_PATTERN = Pattern.compile("(?<![0-9Xx])\\d{17}[0-9Xx](?![0-9Xx])");
    /**
     * One CJK ideograph, one Latin letter, then five or six letters or digits: an ideograph
     * followed by "a12345" is eight characters and matches.
     */
    protected static final Pattern CAR_NUMBER_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5][A-Za-z][A-Za-z0-9]{5,6}");

    protected Context context;
    protected SpeechAssistantFragment speechAssistantFragment;

    public SpeechAssistantActionBridge(Context context, SpeechAssistantFragment speechAssistantFragment) {
        this.context = context;
        this.speechAssistantFragment = speechAssistantFragment;
    }

    public SpeechAssistantFragment getSpeechAssistantFragment() {
        return speechAssistantFragment;
    }

    public RecognizerParamsContext parseParams(String recognizerString) {
        RecognizerParamsContext paramsContext = new RecognizerParamsContext();
        if (TextUtils.isEmpty(recognizerString))
            return paramsContext;
        // Whitespace is removed first, so a number spoken in groups ("139 1234 5678") still
        // matches as one run. Every search below, including the name search, uses this compact
        // text.
        String compact = recognizerString.replaceAll("\\s", "");
        paramsContext.setMobile(find(MOBILE_PATTERN, compact));
        paramsContext.setIdentityId(find(IDENTITY_PATTERN, compact));
        String car = find(CAR_NUMBER_PATTERN, compact);
        // Only the first match of each pattern is kept, and the plate is upper-cased, so "a12345"
        // after the ideograph becomes "A12345".
        paramsContext.setCarNumber(car == null ? null : car.toUpperCase());

        List<DUserModel> users = new ArrayList<DUserModel>();
        try {
            for (Map.Entry<String, String> entry : DUserModel.getAllNames().entrySet()) {
                // compared without spaces, as the phrase is ("Bob Li" is heard as "BobLi")
                String name = entry.getValue().replaceAll("\\s", "");
                // Names shorter than two characters are skipped, so a single character does not
                // match nearly any phrase. Every contact whose name occurs is collected, so one
                // phrase can yield several users.
                if (name.length() < 2 || !compact.contains(name))
                    continue;
                DUserModel userModel = DUserModel.getUserById(entry.getKey());
                if (userModel != null)
                    users.add(userModel);
            }
            // The mobile lookup is used only when no name matched.
            if (users.isEmpty() && paramsContext.getMobile() != null) {
                DUserModel userModel = DUserModel.getByMobile(paramsContext.getMobile());
                if (userModel != null)
                    users.add(userModel);
            }
        } catch (Exception e) {
            // Users collected before an exception are kept, because the list is set after the
            // catch.
            e.printStackTrace();
        }
        paramsContext.setUsers(users);
        return paramsContext;
    }

    protected static String find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * The order of this list settles ties: Collections.sort is stable, so among equal priorities
     * CallAction comes before ChatAction, and ChatAction before InvokeServiceAction.
     */
    protected List<SpeechAssistantBaseAction> createActions(String recognizerString, RecognizerParamsContext paramsContext) {
        List<SpeechAssistantBaseAction> actions = new ArrayList<SpeechAssistantBaseAction>();
        actions.add(new CallAction(context, this, recognizerString, paramsContext));
        actions.add(new ChatAction(context, this, recognizerString, paramsContext));
        actions.add(new InvokeServiceAction(context, this, recognizerString, paramsContext));
        return actions;
    }

    /**
     * Runs the best matching action for the phrase. Returns false when no action understood it.
     */
    public boolean invoke(String recognizerString) throws Throwable {
        if (TextUtils.isEmpty(recognizerString))
            return false;
        RecognizerParamsContext paramsContext = parseParams(recognizerString);
        List<SpeechAssistantBaseAction> matched = new ArrayList<SpeechAssistantBaseAction>();
        for (SpeechAssistantBaseAction action : createActions(recognizerString, paramsContext)) {
            if (action.isMatch())
                matched.add(action);
        }
        if (matched.isEmpty())
            return false;
        Collections.sort(matched, new Comparator<SpeechAssistantBaseAction>() {
            @Override
            public int compare(SpeechAssistantBaseAction a, SpeechAssistantBaseAction b) {
                // Ascending priority: with priorities 2 and 1, the action with 1 comes first and
                // is the only one invoked.
                return a.getPriority() < b.getPriority() ? -1 : (a.getPriority() == b.getPriority() ? 0 : 1);
            }
        });
        matched.get(0).invoke();
        return true;
    }
}

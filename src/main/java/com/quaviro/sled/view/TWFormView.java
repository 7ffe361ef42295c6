/*
 * Builds an Android form screen from a JSON response, turning each entry in
 * "formGroups"/"metaFields" into a form item view whose type is looked up by "fieldType", with
 * plain text items as the fallback. initTeamWorkViews is the entry point: it resets the view, lays
 * the items out either flat or inside group views, adds the descriptions, then notifies the
 * listener and wires parent/child cascade fields. Later calls work on the shared itemViews list:
 * setValues, setPermissions, validate, hasChange, fillValueWithViews and submit. beforeData,
 * stored by setValues, is the baseline that hasChange compares against, and isReadOnly decides
 * whether newly built items start read-only.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.link.model.TWProcPermissionModel;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.form.view.AbstractFileItemView;
import com.quaviro.sled.form.view.BaseFormItemView;
import com.quaviro.sled.form.view.TextFormItemView;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.model.form.CascadeOptionFormItemModel;
import com.quaviro.sled.model.form.TextFormItemModel;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.ConvertUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apaches.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class TWFormView extends LinearLayout
{
    /**
     * Receives onLoaded or onLoadError at the end of each initTeamWorkViews call. It may be null,
     * and every call site checks for that.
     */
    protected TWFormViewListener listener;
    /**
     * Holds one entry per group, only when the response is in grouped form; setPermissions walks
     * this list to update each group's visibility.
     */
    protected List<TWFormGroupView> groupViews = new ArrayList<TWFormGroupView>();
    /**
     * Lists every item in build order, across all groups; later lookups, validation, value filling
     * and submission all iterate this list.
     */
    protected List<BaseFormItemView> itemViews = new ArrayList<BaseFormItemView>();
    /**
     * Set by readOnly() so that items built by a later initTeamWorkViews call also start
     * read-only.
     */
    protected boolean isReadOnly = false;
    /**
     * Recomputed by each validate() call; it is null when everything passed.
     */
    protected BaseFormItemView firstErrorItemView;
    /**
     * Holds the form data last given to setValues; while it is null, hasChange falls back to each
     * model's default value.
     */
    protected JSONObject beforeData;

    public TWFormView(Context context)
    {
        super(context);
        initialize();
    }

    public TWFormView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public TWFormView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize() {
        setOrientation(VERTICAL);
    }

    /**
     * Any parse, reflection or layout exception thrown inside is caught and reported through
     * onLoadError, so the view may be left partly filled.
     */
    public void initTeamWorkViews(String responseText) {
        try {
            JSONObject responseJsonObject = new JSONObject(responseText);
            String formDescription = JsonUtil.getString(responseJsonObject, "formDescription");
            JSONArray formGroupsJA = responseJsonObject.getJSONArray("formGroups");
            // The item list, group list and child views are reset here before a new load.
            itemViews.clear();
            groupViews.clear();
            removeAllViews();

            // Old format means exactly one group, no form description, and a group with neither
            // name nor description; only then are items added straight to this layout with no
            // group view.
            boolean isOld = false;
            int groupLen = formGroupsJA.length();

            if(groupLen == 1 && StringUtil.isNullOrWhiteSpace(formDescription)) {
                JSONObject formGroupsJO = formGroupsJA.getJSONObject(0);
                String groupName = JsonUtil.getString(formGroupsJO, "name");
                String groupDescript = JsonUtil.getString(formGroupsJO, "description");
                //兼容老版本，没有group时
                if(StringUtil.isNullOrWhiteSpace(groupName) && StringUtil.isNullOrWhiteSpace(groupDescript)) {
                    isOld = true;
                }
            }

            if(isOld) {
                JSONArray fieldsJA = formGroupsJA.getJSONObject(0).getJSONArray("metaFields");
                int fieldLen = fieldsJA.length();
                for(int j=0;j<fieldLen;j++){
                    JSONObject fieldData = fieldsJA.getJSONObject(j);
                    String fieldType = JsonUtil.getString(fieldData, "fieldType");
                    BaseFormItemView itemView;
                    BaseFormItemModel itemModel;
                    if(BaseFormItemView.FIELD_TYPE_MAP.containsKey(fieldType)){
                        Class<?> itemViewCls = BaseFormItemView.FIELD_TYPE_MAP.get(fieldType);
                        // Each registered item view class must have a public constructor taking a
                        // Context, and each model class must have a public no-argument
                        // constructor; otherwise the reflective call throws and the whole load
                        // goes to onLoadError.
                        Constructor<?> constructor = itemViewCls.getConstructor(Context.class);
                        itemView = (BaseFormItemView)constructor.newInstance(getContext());

                        Class<?> itemModelCls = BaseFormItemModel.FIELD_TYPE_MAP.get(fieldType);
                        constructor = itemModelCls.getConstructor(new Class[0]);
                        itemModel = (BaseFormItemModel)constructor.newInstance(new Object[0]);
                    }
                    else{
                        itemView = new TextFormItemView(getContext());
                        itemModel = new TextFormItemModel();
                    }
                    // The model must be filled from the field JSON before setting() is called,
                    // because the view configures itself from that model.
                    ModelHelper.fill(itemModel, fieldData);
                    itemView.setting(itemModel);
                    if(isReadOnly) {
                        itemView.readOnly();
                    }
                    addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    itemViews.add(itemView);
                    // In the flat layout a spacer follows every item, including the last one.
                    addSplitView();
                }
            }else {
                for(int i=0;i<groupLen;i++) {
                    // This list is filled but never read in the code shown.
                    List<View> groupChildViews = new ArrayList<>();
                    JSONObject formGroupsJO = formGroupsJA.getJSONObject(i);
                    JSONArray fieldsJA = formGroupsJO.getJSONArray("metaFields");
                    String groupName = JsonUtil.getString(formGroupsJO, "name");
                    String groupDescript = JsonUtil.getString(formGroupsJO, "description");

                    // The group view is attached before its items are added. The group name goes
                    // above the items and the group description below them.
                    TWFormGroupView groupView = new TWFormGroupView(getContext());
                    groupViews.add(groupView);
                    addView(groupView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    if(!StringUtil.isNullOrWhiteSpace(groupName))
                    {
                        groupName = processHtmlText(groupName);
                        groupView.addDescriptView(groupName);
                    }
                    int fieldLen = fieldsJA.length();
                    for(int j=0;j<fieldLen;j++){
                        JSONObject fieldData = fieldsJA.getJSONObject(j);
                        String fieldType = JsonUtil.getString(fieldData, "fieldType");
                        BaseFormItemView itemView;
                        BaseFormItemModel itemModel;
                        if(BaseFormItemView.FIELD_TYPE_MAP.containsKey(fieldType)){
                            Class<?> itemViewCls = BaseFormItemView.FIELD_TYPE_MAP.get(fieldType);
                            Constructor<?> constructor = itemViewCls.getConstructor(Context.class);
                            itemView = (BaseFormItemView)constructor.newInstance(getContext());

                            Class<?> itemModelCls = BaseFormItemModel.FIELD_TYPE_MAP.get(fieldType);
                            constructor = itemModelCls.getConstructor(new Class[0]);
                            itemModel = (BaseFormItemModel)constructor.newInstance(new Object[0]);
                        }
                        else{
                            itemView = new TextFormItemView(getContext());
                            itemModel = new TextFormItemModel();
                        }
                        ModelHelper.fill(itemModel, fieldData);
                        itemView.setting(itemModel);
                        if(isReadOnly) {
                            itemView.readOnly();
                        }
                        groupView.addItemView(itemView);
                        itemViews.add(itemView);
                        groupChildViews.add(itemView);
                    }
                    if(!StringUtil.isNullOrWhiteSpace(groupDescript))
                    {
                        groupDescript = processHtmlText(groupDescript);
                        groupView.addDescriptView(groupDescript);
                    }
                    groupView.setItemStyle();
                    // Spacers go only between groups, so 3 groups give 2 spacers.
                    if(i != groupLen-1) {
                        addSplitView();
                    }
                }
            }

            // The form description always ends up last, after a spacer, in both the old and the
            // grouped layout.
            if(!StringUtil.isNullOrWhiteSpace(formDescription))
            {
                addSplitView();
                addDescriptView(processHtmlText(formDescription));
            }

            // onLoaded is called before afterInitViews, so the cascade links are not yet in place
            // when the listener runs.
            if(listener != null) {
                listener.onLoaded();
            }
            afterInitViews();
        } catch(Exception e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onLoadError();
            }
        }
    }

    /**
     * Links each cascade item that names a parent field to the first item with that name, but only
     * if that item is also a cascade field. Children whose parent is missing or of another type
     * are left unlinked.
     */
    protected void afterInitViews() {
        for(final BaseFormItemView formItemView : itemViews) {
            BaseFormItemModel itemModel = formItemView.getModel();
            if(itemModel instanceof CascadeOptionFormItemModel) {
                CascadeOptionFormItemModel cascadeOptionFormItemModel = (CascadeOptionFormItemModel) itemModel;
                String parentField = cascadeOptionFormItemModel.getParentField();
                if(TextUtils.isEmpty(parentField)) continue;
                BaseFormItemView parentItemView = findItemView(parentField);
                if(parentItemView == null || !(parentItemView.getModel() instanceof CascadeOptionFormItemModel)){
                    continue;
                }
                CascadeOptionFormItemModel parentCascadeOptionFormItemModel = (CascadeOptionFormItemModel) parentItemView.getModel();
                cascadeOptionFormItemModel.setParentItemModel(parentCascadeOptionFormItemModel);
                // Applies the child's own value again now that its parent model is known.
                formItemView.setValue(cascadeOptionFormItemModel.getValue());

                // When the parent's value changes, the child is cleared so it cannot keep an
                // option that belongs to the old parent choice.
                parentCascadeOptionFormItemModel.addOnValueChangedListener(new Method.Action1E<HashMap<String, String>>() {
                    @Override
                    public void invoke(HashMap<String, String> p) throws Exception {
                        formItemView.setValue(null);
                    }
                });
            }
        }
    }

    /**
     * Turns HTML text into plain text with line breaks. It unescapes entities, parses the result
     * with Jsoup, and wraps each div, br and p with a marker string so those block edges survive
     * text(), which drops the tags.
     */
    protected String processHtmlText(String html)
    {
        try {
            html = StringEscapeUtils.unescapeHtml(html);
            Document doc = Jsoup.parse(html);
            String newLineChar = "▲▼●◆";
            doc.select("div").prepend(newLineChar).append(newLineChar);
            doc.select("br").prepend(newLineChar).append(newLineChar);
            doc.select("p").prepend(newLineChar).append(newLineChar);
            String result = doc.text();
            // Runs of 4, then 3, then 2 adjacent markers are collapsed to one before the remaining
            // markers become "\n". So "<p>a</p><div>b</div>" gives a single break between a and b
            // rather than several.
            result = result.replaceAll(newLineChar + newLineChar + newLineChar + newLineChar, newLineChar);
            result = result.replaceAll(newLineChar + newLineChar + newLineChar, newLineChar);
            result = result.replaceAll(newLineChar + newLineChar, newLineChar);
            result = result.replaceAll(newLineChar, "\n");
            return result;
        }
        catch(Throwable e){
            e.printStackTrace();
        }
        return html;
    }

    public View addSplitView(){
        View splitView = new View(getContext());
        // The spacer is an empty View 20dp tall, converted to pixels for the current screen
        // density.
        addView(splitView, new LayoutParams(LayoutParams.MATCH_PARENT, UnitConverter.dip2px(getContext(), 20)));
        return splitView;
    }
    public View addDescriptView(String text) {
        TextView textView = (TextView) inflate(getContext(), R.layout.tw_form_desription_view, null);
        textView.setText(text);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }
    /**
     * Clearing focus from every EditText in this layout runs first, ahead of validation; this may
     * let each field commit its pending input through its focus handling.
     */
    protected void clearAllFocus(){
        ArrayList<EditText> editTexts = ViewUtil.findViewsByType(TWFormView.this, EditText.class);
        for(EditText editText : editTexts){
            editText.clearFocus();
        }
    }
    /**
     * Validates every item, not only up to the first failure. Only the first failing item gets the
     * second flag set to true; the rest are called with false. The method returns true only when
     * no item failed.
     */
    public boolean validate(){
        clearAllFocus();
        this.firstErrorItemView = null;
        for(BaseFormItemView formItemView : getItemViews()) {
            if(this.firstErrorItemView == null) {
                boolean isValidate = formItemView.validate(true, true);
                if(!isValidate) {
                    this.firstErrorItemView = formItemView;
                }
            }
            else{
                formItemView.validate(true, false);
            }
        }
        return this.firstErrorItemView == null;
    }
    public void fillValueWithViews(){
        for(BaseFormItemView formItemView : itemViews) {
            formItemView.fillValueWithViews();
        }
    }
    public View getFirstErrorItemView(){
        return this.firstErrorItemView;
    }
    /**
     * For each item, a value found under the field name in formRefData wins over formData. A field
     * found in neither keeps its current value.
     */
    public void setValues(JSONObject formData, JSONObject formRefData){
        this.beforeData = formData;
        for (BaseFormItemView formItemView : itemViews) {
            String fieldName = formItemView.getModel().getName();
            Object val =JsonUtil.get(formRefData, fieldName);
            if(val == null){
                val = JsonUtil.get(formData, fieldName);
            }
            if(val != null){
                formItemView.setValue(val);
            }
        }
    }
    /**
     * An empty or null list changes nothing. For each permission, only the first item with the
     * same name is affected: "accessdeny" and "hidden" hide it, "readonly" makes it read-only, and
     * any other value leaves it as it is.
     */
    public void setPermissions(List<TWProcPermissionModel> permissionList) {
        if(permissionList == null || permissionList.size() == 0) {
            return;
        }
        for(TWProcPermissionModel p : permissionList) {
            for (BaseFormItemView formItemView : itemViews) {
                if(p.getName().equals(formItemView.getModel().getName())) {
                    if("accessdeny".equals(p.getPermission())|| "hidden".equals(p.getPermission())) {
                        formItemView.hidden();
                    }
                    else if("readonly".equals(p.getPermission())) {
                        formItemView.readOnly();
                    }
                    break;
                }
            }
        }
        // Group visibility is updated after all item changes, so a group can react to its items
        // being hidden.
        for(TWFormGroupView groupView : groupViews) {
            groupView.visibleByChilds();
        }
    }
    /**
     * Pulls the current input into the models first, then compares each item's submit value as a
     * string with the baseline. File items use their own hasChanged() instead. The method returns
     * true at the first difference and false on no difference or on any exception.
     */
    public boolean hasChange() {
        try {
            fillValueWithViews();
            Map<String, Object> beforeDataMap;
            if(beforeData == null) {
                beforeDataMap = new HashMap<>();
                for(BaseFormItemView formItemView : itemViews) {
                    String fieldName = formItemView.getModel().getName();
                    beforeDataMap.put(fieldName, formItemView.getModel().getDefaultValue());
                }
            }
            else{
                // With setValues data, a field missing from beforeData gives a null baseline;
                // Util.toString then converts it for the string comparison.
                beforeDataMap = ConvertUtil.jsonObjectToMap(beforeData);
            }
            for(BaseFormItemView formItemView : itemViews) {
                if(formItemView instanceof AbstractFileItemView) {
                    AbstractFileItemView fileItemView = (AbstractFileItemView) formItemView;
                    if (fileItemView.hasChanged()) {
                        return true;
                    }
                } else {
                    String fieldName = formItemView.getModel().getName();
                    String currentValue = Util.toString(formItemView.getModel().getValueForSubmit());
                    String beforeValue = Util.toString(beforeDataMap.get(fieldName));
                    if (!currentValue.equals(beforeValue)) {
                        return true;
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Sets the flag as well as updating the current items, so a later load also builds its items
     * read-only.
     */
    public void readOnly() {
        isReadOnly = true;
        for(BaseFormItemView formItemView : itemViews) {
           formItemView.readOnly();
        }
    }
    public List<BaseFormItemView> getItemViews(){
        return itemViews;
    }
    /**
     * Uses exact name equality and returns the first match, or null if none matches.
     */
    public BaseFormItemView findItemView(String fieldName) {
        for(BaseFormItemView formItemView : itemViews) {
            if(formItemView.getModel().getName().equals(fieldName)) {
                return formItemView;
            }
        }
        return null;
    }

    /**
     * Submits the items in build order; an exception from one item stops the loop, so later items
     * are not submitted.
     */
    public void submit() throws Exception {
        for(BaseFormItemView formItemView : itemViews) {
           formItemView.submit();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The cascade cache belongs to the class, not to this view, so detaching any form clears
        // it for every form.
        CascadeOptionFormItemModel.CACHE.clear();
    }

    public void setListener(TWFormViewListener listener) {
        this.listener = listener;
    }

    public interface TWFormViewListener {
        void onLoaded();

        void onLoadError();
    }
}

package com.quaviro.sled.model.form;

import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A choice field whose options depend on the choice of another field (parentField). The chosen
 * option is a map (e.g. value and text); choosing one tells the dependent fields.
 */
public class CascadeOptionFormItemModel extends BaseFormItemModel {

    /** Options already loaded, by the key they were loaded for (cleared when a form is shown). */
    public static final Map<String, List<HashMap<String, String>>> CACHE = new HashMap<>();

    protected String parentField;
    protected transient CascadeOptionFormItemModel parentItemModel;
    protected transient HashMap<String, String> selectedOption;
    protected transient List<Method.Action1E<HashMap<String, String>>> valueChangedListeners = new ArrayList<>();

    public String getParentField() {
        return parentField;
    }

    public void setParentField(String parentField) {
        this.parentField = parentField;
    }

    public CascadeOptionFormItemModel getParentItemModel() {
        return parentItemModel;
    }

    public void setParentItemModel(CascadeOptionFormItemModel parentItemModel) {
        this.parentItemModel = parentItemModel;
    }

    public HashMap<String, String> getSelectedOption() {
        return selectedOption;
    }

    /** Chooses an option (its "value" becomes the field's value) and tells the dependent fields. */
    public void setSelectedOption(HashMap<String, String> option) throws Exception {
        selectedOption = option;
        setValue(option == null ? null : option.get("value"));
        for (Method.Action1E<HashMap<String, String>> listener : new ArrayList<>(valueChangedListeners))
            listener.invoke(option);
    }

    public void addOnValueChangedListener(Method.Action1E<HashMap<String, String>> listener) {
        if (valueChangedListeners == null)
            valueChangedListeners = new ArrayList<>();
        valueChangedListeners.add(listener);
    }
}

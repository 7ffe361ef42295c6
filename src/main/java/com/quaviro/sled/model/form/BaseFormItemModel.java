package com.quaviro.sled.model.form;

import java.util.HashMap;
import java.util.Map;

/**
 * A field of a form the server describes ("metaFields": name, displayName, fieldType, value...),
 * filled by ModelHelper.fill. FIELD_TYPE_MAP gives the model class of a fieldType; other types are
 * plain text fields.
 */
public class BaseFormItemModel {
    public static final Map<String, Class<? extends BaseFormItemModel>> FIELD_TYPE_MAP = new HashMap<>();

    static {
        FIELD_TYPE_MAP.put("Text", TextFormItemModel.class);
        FIELD_TYPE_MAP.put("CascadeOption", CascadeOptionFormItemModel.class);
    }

    protected String name;
    protected String displayName;
    protected String fieldType;
    protected String value;
    protected String defaultValue;
    protected String description;
    protected boolean isRequired;
    protected boolean isReadOnly;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The value the field starts with (the baseline of TWFormView.hasChange). */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value sent when the form is submitted. */
    public Object getValueForSubmit() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }
}

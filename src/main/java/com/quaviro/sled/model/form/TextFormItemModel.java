package com.quaviro.sled.model.form;

/** A text field of a form. */
public class TextFormItemModel extends BaseFormItemModel {
}

package com.quaviro.sled.model.collection;


/**
 * A collected text. Its content string is the text itself, as the chat and the microblog keep a text
 * (UnityCollectionModel.setContent with the plain text) and as the chat sends it back (getContent).
 */
public class TextCollectionContent extends CollectionContent {
    protected String text;

    @Override
    public String getKeyword() {
        return text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void parseContentString(String content) {
        text = content;
    }

    @Override
    public String toContentString() {
        return text;
    }
}

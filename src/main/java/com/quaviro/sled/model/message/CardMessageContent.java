/*
 * Card message content with three exposed fields, card_type, card_id and card_name, read from and
 * written to JSON through Gson with @Expose filtering. The brief shows a localized label chosen
 * from the card type, followed by the card name.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sdk.message.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.UITools;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;

public class CardMessageContent extends MessageContent
{
    @Expose
    @SerializedName("card_type")
    protected int cardType;

    @Expose
    @SerializedName("card_id")
    protected String cardId;

    @Expose
    @SerializedName("card_name")
    protected String cardName;

    public CardMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    public String getTypeBrief()
    {
        String type = "";
        // Types 2, 4 and 5 map to the group, department and account labels. Every other value,
        // including 0 when card_type is missing, falls back to the personal label. Example:
        // cardType 4 gives the department label.
        if (cardType == 2)
            type = UITools.getLocaleTextResource(R.string.group_card);
        else if (cardType == 4)
            type = UITools.getLocaleTextResource(R.string.department_card);
        else if (cardType == 5)
            type = UITools.getLocaleTextResource(R.string.account_card);
        else
            type = UITools.getLocaleTextResource(R.string.personal_card);
        return type;
    }

    @Override
    public void parseContentString(String content)
    {
        // Populates the fields of this existing instance from the JSON, using a builder that
        // honours @Expose.
        GsonFill.fill(GsonFactory.createGsonBuilderWithExpose(), content, this);
    }

    @Override
    public String toContentString()
    {
        return GsonFactory.getExposeGson().toJson(this);
    }

    @Override
    public String getBrief()
    {
        // Example: cardType 2 and cardName "Team" give "[<group label>] Team". A null cardName is
        // printed as "null" by string concatenation.
        return "[" + getTypeBrief() + "] " + cardName;
    }

    public int getCardType()
    {
        return cardType;
    }

    public void setCardType(int cardType)
    {
        this.cardType = cardType;
    }

    public String getCardId()
    {
        return cardId;
    }

    public void setCardId(String cardId)
    {
        this.cardId = cardId;
    }

    public String getCardName()
    {
        return cardName;
    }

    public void setCardName(String cardName)
    {
        this.cardName = cardName;
    }
}

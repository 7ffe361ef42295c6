/*
 * Shows a location message as a background picture with an address line, and opens a map view when
 * tapped. Binding shows the address, or a localized text built from longitude and latitude when
 * the address is empty. A checkin background is used when the content's source equals "checkin",
 * ignoring case. The tap passes longitude, latitude and address as intent extras to
 * BDLocationViewFragment hosted in NormalFragmentActivity. The long-press menu adds reply, and
 * delete uses a location-specific label.
 */
package com.quaviro.message.view.viewholder;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.activity.BDLocationViewFragment;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.LocationMessageContent;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;

import java.util.List;

public class LocationMessageViewHolder extends MessageOrientationInversionBubbleViewHolder implements View.OnClickListener {
    protected TextView locationAddrView;
    protected ImageView locationBgView;
    protected LocationMessageContent messageContent;

    public LocationMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_location, null);
        locationBgView = contentView.findViewById(R.id.location_bg_view);
        locationAddrView = contentView.findViewById(R.id.location_addr_view);
        setContentView(contentView);
        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(defaultLongClickListener);
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        // Only the left padding changes to 10dp converted to pixels; the other three sides keep
        // their current values.
        int margin = UnitConverter.dip2px(context, 10);
        locationAddrView.setPadding(margin, locationAddrView.getPaddingTop(), locationAddrView.getPaddingRight(), locationAddrView.getPaddingBottom());
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        int margin = UnitConverter.dip2px(context, 10);
        // Only the right padding changes to 10dp converted to pixels here.
        locationAddrView.setPadding(locationAddrView.getPaddingLeft(), locationAddrView.getPaddingTop(), margin, locationAddrView.getPaddingBottom());
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        messageContent = (LocationMessageContent) msgEntity.getMessageContent();
        // Null or empty addresses fall back to the format string filled with longitude and
        // latitude as strings.
        if (TextUtils.isEmpty(messageContent.getAddr())) {
            locationAddrView.setText(StringUtil.format(UITools.getLocaleTextResource(R.string.not_get_place_names), messageContent.getLongitude() + "", messageContent.getLatitude() + ""));
        } else {
            locationAddrView.setText(messageContent.getAddr());
        }
        if ("checkin".equalsIgnoreCase(messageContent.getFrom())) {
            locationBgView.setImageResource(R.drawable.chat_msg_location_checkin_bg);
        } else {
            locationBgView.setImageResource(R.drawable.chat_msg_location_bg);
        }
    }

    @Override
    public void onClick(View v) {
        // The content is read again from the bound entity rather than from the field set in
        // setMessageEntityCore.
        messageContent = (LocationMessageContent) msgEntity.getMessageContent();
        Intent intent = NormalFragmentActivity.makeIntent(context, BDLocationViewFragment.class);
        intent.putExtra("longitude", messageContent.getLongitude());
        intent.putExtra("latitude", messageContent.getLatitude());
        intent.putExtra("addr", messageContent.getAddr());
        context.startActivity(intent);
    }

    @Override
    protected String getMenuDeleteText() {
        return UITools.getLocaleTextResource(R.string.delete_location_message);
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> result = super.getContextMenuItemList();
        result.add(getLongClickMenuReply());
        return result;
    }
}

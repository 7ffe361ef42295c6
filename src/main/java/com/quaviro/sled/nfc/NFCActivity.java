package com.quaviro.sled.nfc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.module.ModuleApiManager;

import java.nio.charset.Charset;

/**
 * Receives the NFC tags that its manifest filters route here (NDEF, tech and tag
 * discovery). The first NDEF record is read as text or URI: an app action ("[Action] ...") is run
 * through the discovery API, a web address is opened, anything else (or a tag without NDEF data,
 * shown by its id) is shown as a toast. The activity has no screen and finishes at once.
 */
public class NFCActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        finish();
    }

    protected void handleIntent(Intent intent) {
        if (intent == null)
            return;
        String content = readNdefContent(intent);
        if (TextUtils.isEmpty(content)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null)
                Toast.makeText(this, "NFC: " + toHex(tag.getId()), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            if (ModuleApiManager.getDiscoveryApi().isAction(content)) {
                ModuleApiManager.getDiscoveryApi().invoke(this, content, null);
                return;
            }
            if (content.startsWith("http://") || content.startsWith("https://")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content)));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, content, Toast.LENGTH_LONG).show();
    }

    protected static String readNdefContent(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null)
            return null;
        for (Parcelable parcelable : messages) {
            NdefMessage message = (NdefMessage) parcelable;
            for (NdefRecord record : message.getRecords()) {
                Uri uri = record.toUri();
                if (uri != null)
                    return uri.toString();
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                        && java.util.Arrays.equals(record.getType(), NdefRecord.RTD_TEXT))
                    return readText(record.getPayload());
                if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA && record.getPayload() != null)
                    return new String(record.getPayload(), Charset.forName("UTF-8"));
            }
        }
        return null;
    }

    /**
     * NDEF text record: status byte (bit 7 = UTF-16, bits 0-5 = language code length), language
     * code, text.
     */
    protected static String readText(byte[] payload) {
        if (payload == null || payload.length == 0)
            return null;
        int status = payload[0];
        int languageLength = status & 0x3F;
        Charset charset = Charset.forName((status & 0x80) == 0 ? "UTF-8" : "UTF-16");
        int offset = 1 + languageLength;
        if (offset > payload.length)
            return null;
        return new String(payload, offset, payload.length - offset, charset);
    }

    protected static String toHex(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }
}

/*
 * Prepares NFC foreground dispatch for an activity. The constructor builds a pending intent aimed
 * at NFCActivity, plus one intent filter that accepts NDEF, tech and tag discovery for any MIME
 * type with an NfcA tech list. enableForegroundDispatch then passes them to the device adapter
 * when one exists.
 */
package com.quaviro.sled.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;

/**
 * 加载行为相应的filter
 */
public class NfcForegroundDispatchHelper {

    private NfcAdapter nfcAdapter;
    private PendingIntent mPendingIntent;
    private String[][] techListsArray;
    private IntentFilter[] intentFiltersArray;

    protected Activity activity;
    public NfcForegroundDispatchHelper(Activity activity)
    {
        this.activity = activity;
        // Null on devices without NFC. enableForegroundDispatch checks for this.
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // With SINGLE_TOP, an NFCActivity already on top receives the tag through onNewIntent
        // instead of a new instance being started.
        mPendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, NFCActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        try {
            // The wildcard accepts NDEF data of any MIME type. A parse failure is rethrown
            // unchecked.
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        intentFiltersArray = new IntentFilter[] { ndef, };
        // The tech list only applies to TECH_DISCOVERED intents, which are matched here when the
        // tag supports NfcA.
        techListsArray = new String[][] { new String[] { NfcA.class.getName() } };
    }

    /**
     * 启用行为
     */
    public void enableForegroundDispatch() {
        // Does nothing without an adapter. Android only accepts this call while the activity is
        // resumed.
        if(nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(activity, mPendingIntent, intentFiltersArray, techListsArray);
    }

}

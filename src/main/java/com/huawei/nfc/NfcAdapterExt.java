package com.huawei.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NfcAdapterExt {
    private static String TAG = NfcAdapterExt.class.getSimpleName();
    private NfcAdapter mNfcAdapter = null;
    public NfcAdapterExt(Context ctxt) {
        // Every method assumes the device has an NFC adapter, since getDefaultAdapter gives null
        // without one.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(ctxt);
    }

    public boolean enableExt() {
        return mNfcAdapter.enableExt();
    }

    public boolean disableExt() {
        return mNfcAdapter.disableExt();
    }

    public boolean isEnabledExt() {
        return mNfcAdapter.isEnabled();
    }
}

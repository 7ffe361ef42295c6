/*
 * Wraps the default NFC adapter fetched at construction. Enable and disable share one reflective
 * helper, while the status check uses the public adapter query.
 */
package com.huawei.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NfcAdapterExt {
    private static String TAG = NfcAdapterExt.class.getSimpleName();
    private NfcAdapter mNfcAdapter = null;
    public NfcAdapterExt(Context ctxt) {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(ctxt);
    }

    public boolean enableExt() {
        return invokeExt("enableExt");
    }

    public boolean disableExt() {
        return invokeExt("disableExt");
    }

    // Huawei ROM methods, absent from the public SDK: called by reflection.
    private boolean invokeExt(String name) {
        try {
            return (Boolean) mNfcAdapter.getClass().getMethod(name).invoke(mNfcAdapter);
        } catch (Exception e) {
            throw new RuntimeException(name + " unsupported", e);
        }
    }

    public boolean isEnabledExt() {
        return mNfcAdapter.isEnabled();
    }
}

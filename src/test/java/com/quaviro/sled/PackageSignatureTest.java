package com.quaviro.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.fragment.AboutFragment;
import com.quaviro.sled.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The signature check every screen makes on start (BaseActivity.validSignature through PackageSignature): the app
 * must be signed with its maker's key, or it asks for the genuine app and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageSignatureTest {

    /** Some X.509 certificate that is not the maker's: the first of the Java runtime's trusted ones. */
    static X509Certificate someCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            store.load(in, null);
        }
        Enumeration<String> aliases = store.aliases();
        return (X509Certificate) store.getCertificate(aliases.nextElement());
    }

    @Test
    public void aScreenOfAnotherSignerAsksForTheGenuineAppAndCloses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the host installs the app without a signer: nothing to read, and the screens open
        assertNull(PackageSignature.getSignatureInfo(app));

        X509Certificate cert = someCertificate();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        info.signatures = new Signature[]{new Signature(cert.getEncoded())};
        shadowOf(app.getPackageManager()).installPackage(info);
        PackageSignature.SignatureInfo read = PackageSignature.getSignatureInfo(app);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()))
            sha.append(String.format("%02x", b));
        assertEquals(sha.toString(), read.getShaHex());
        assertEquals(cert.getSerialNumber().toString(), read.getSerialNumber());

        long opened = System.nanoTime();
        Activity screen = TestApp.start(NormalFragmentActivity.makeIntent(app, AboutFragment.class));
        assertEquals(StringUtil.format(app.getString(R.string.download_genuine_apk), ATCompileUtil.APP_UPGRADE), ShadowToast.getTextOfLatestToast());
        // closed five seconds after the toast, not at once
        assertFalse(screen.isFinishing() && System.nanoTime() - opened < 5_000_000_000L);
        for (int i = 0; i < 70 && !screen.isFinishing(); i++)
            Thread.sleep(100);
        assertTrue(screen.isFinishing());
    }
}

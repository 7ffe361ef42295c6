/*
 * Stand-in for the ISLAB key server (not the real service): registration of a device identity, the channel
 * session key, peer key and group key parameter distribution and unregistration, under /ISLAB/SDK/v1/. It
 * speaks the message format of the app's key library (NativeMethodChecker): SM2 key agreement with this
 * server's own key pair (publicKey(), which the app is given as its "serverPublicKey" setting), SM3, SM4-CBC
 * and HMAC-SM3. Registered users, sessions and group parameters are kept in memory.
 */
package standin.server;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IslabRoutes {
    static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN(), X9.getH());
    static final SecureRandom RANDOM = new SecureRandom();
    static final BigInteger PRIVATE = new BigInteger(255, RANDOM).add(BigInteger.ONE);

    /** This server's public key, x || y (64 bytes). */
    public static byte[] publicKey() {
        org.bouncycastle.math.ec.ECPoint q = DOMAIN.getG().multiply(PRIVATE).normalize();
        return concat(fixed(q.getAffineXCoord().toBigInteger()), fixed(q.getAffineYCoord().toBigInteger()));
    }

    public static void register(StandInServer server) {
        // openId -> registration (JSON as the device sent it)
        final Map<String, JSONObject> users = server.state("islab.users", new ConcurrentHashMap<String, JSONObject>());
        // sessionId -> openId, and sessionId -> channel session key
        final Map<String, String> sessions = server.state("islab.sessions", new ConcurrentHashMap<String, String>());
        final Map<String, byte[]> sessionKeys = server.state("islab.sessionKeys", new ConcurrentHashMap<String, byte[]>());
        final Map<String, byte[]> groups = server.state("islab.groups", new ConcurrentHashMap<String, byte[]>());

        server.route("POST", "/ISLAB/SDK/v1/AccountVerity", ex -> {
            byte[] data = Base64.getMimeDecoder().decode(ex.jsonBody().getString("data"));
            byte[] ephemeral = Arrays.copyOfRange(data, 0, 64), identity = Arrays.copyOfRange(data, 64, 128);
            byte[] k = derive("account", agree(ephemeral), agree(identity));
            byte[] plain = open(k, data, 128);
            if (plain == null) {
                ex.json(400, new JSONObject().put("state", false));
                return;
            }
            JSONObject info = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            String openId = info.getString("openId");
            boolean ok = Arrays.equals(identity, Base64.getMimeDecoder().decode(info.getString("identityPublicKey")));
            String sessionId = UUID.randomUUID().toString();
            if (ok) {
                users.put(openId, info);
                sessions.put(sessionId, openId);
            }
            JSONObject answer = new JSONObject().put("openId", openId).put("status", ok).put("sessionId", sessionId);
            ex.json(200, new JSONObject().put("data", Base64.getEncoder().encodeToString(seal(k, answer.toString().getBytes(StandardCharsets.UTF_8)))));
        });

        server.route("POST", "/ISLAB/SDK/v1/CreateChannelSessionKey", ex -> {
            JSONObject body = ex.jsonBody();
            String sessionId = body.optString("sessionId");
            JSONObject user = sessions.containsKey(sessionId) ? users.get(sessions.get(sessionId)) : null;
            if (user == null) {
                ex.json(200, new JSONObject().put("state", false));
                return;
            }
            byte[] data = Base64.getMimeDecoder().decode(body.getString("data"));
            byte[] identity = Base64.getMimeDecoder().decode(user.getString("identityPublicKey"));
            byte[] k = derive("channel", agree(Arrays.copyOfRange(data, 0, 64)), agree(identity));
            byte[] plain = open(k, data, 64);
            if (plain == null || !new String(plain, StandardCharsets.UTF_8).contains(user.getString("openId"))) {
                ex.json(200, new JSONObject().put("state", false));
                return;
            }
            byte[] sessionKey = new byte[16];
            RANDOM.nextBytes(sessionKey);
            sessionKeys.put(sessionId, sessionKey);
            ex.json(200, new JSONObject().put("state", true).put("data", Base64.getEncoder().encodeToString(seal(k, sessionKey))));
        });

        server.route("POST", "/ISLAB/SDK/v1/(KeyDistribution|GroupKeyParamsDistribution|AccountUnRegister)", ex -> {
            JSONObject body = ex.jsonBody();
            String sessionId = body.optString("sessionId");
            byte[] key = sessionKeys.get(sessionId);
            byte[] plain = key == null ? null : sm4(false, key, Base64.getMimeDecoder().decode(body.optString("data")));
            if (plain == null) {
                ex.json(200, new JSONObject().put("state", false));
                return;
            }
            JSONObject request = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            JSONObject answer;
            if ("AccountUnRegister".equals(ex.group(1))) {
                boolean removed = users.remove(request.optString("userId")) != null;
                sessions.remove(sessionId);
                sessionKeys.remove(sessionId);
                ex.json(200, new JSONObject().put("state", removed));
                return;
            } else if ("KeyDistribution".equals(ex.group(1))) {
                JSONObject target = users.get(request.optString("targetUserId"));
                answer = new JSONObject().put("status", target != null);
                if (target != null)
                    answer.put("userId", target.getString("openId")).put("id", 0)
                            .put("identityPublicKey", target.getString("identityPublicKey"))
                            .put("signedPrePublicKey", target.getString("signedPrePublicKey"))
                            .put("signature", target.getString("signature"))
                            .put("fingerPrint", target.getString("fingerPrint"))
                            .put("signedPreKeyCreateTime", target.getLong("signedPreKeyCreateTime"))
                            .put("signedPreKeyExpireTime", target.getLong("signedPreKeyExpireTime"));
            } else {
                byte[] params = groups.computeIfAbsent(request.getString("id"), id -> {
                    byte[] p = new byte[32];
                    RANDOM.nextBytes(p);
                    return p;
                });
                answer = new JSONObject().put("groupKeyParams", Base64.getEncoder().encodeToString(params));
            }
            byte[] sealed = sm4(true, key, answer.toString().getBytes(StandardCharsets.UTF_8));
            ex.json(200, new JSONObject().put("state", true).put("data", Base64.getEncoder().encodeToString(sealed)));
        });
    }

    static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray(), out = new byte[32];
        if (b.length > 32)
            System.arraycopy(b, b.length - 32, out, 0, 32);
        else
            System.arraycopy(b, 0, out, 32 - b.length, b.length);
        return out;
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts)
            n += p.length;
        byte[] out = new byte[n];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    /** ECDH of this server's private key with a device public key (x || y). */
    static byte[] agree(byte[] publicKey) {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(new ECPrivateKeyParameters(PRIVATE, DOMAIN));
        byte[] point = concat(new byte[]{4}, publicKey);
        return fixed(agreement.calculateAgreement(new ECPublicKeyParameters(X9.getCurve().decodePoint(point), DOMAIN)));
    }

    static byte[] derive(String context, byte[] first, byte[] second) {
        SM3Digest digest = new SM3Digest();
        byte[] in = concat(first, second, context.getBytes(StandardCharsets.UTF_8));
        digest.update(in, 0, in.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    static byte[] hmac(byte[] key, byte[] data, int len) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, len);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /** SM4-CBC under key[0..16): IV || ciphertext (encrypting), or the plain text of IV || ciphertext; null when it fails. */
    static byte[] sm4(boolean encrypt, byte[] key, byte[] data) {
        try {
            byte[] iv = new byte[16];
            if (encrypt)
                RANDOM.nextBytes(iv);
            else
                iv = Arrays.copyOf(data, 16);
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(Arrays.copyOf(key, 16)), iv));
            int off = encrypt ? 0 : 16;
            byte[] out = new byte[cipher.getOutputSize(data.length - off)];
            int n = cipher.processBytes(data, off, data.length - off, out, 0);
            n += cipher.doFinal(out, n);
            return encrypt ? concat(iv, Arrays.copyOf(out, n)) : Arrays.copyOf(out, n);
        } catch (Exception e) {
            return null;
        }
    }

    /** IV || SM4 ciphertext || HMAC-SM3 under k = encryption key || MAC key. */
    static byte[] seal(byte[] k, byte[] plain) {
        byte[] body = sm4(true, k, plain);
        return concat(body, hmac(Arrays.copyOfRange(k, 16, 32), body, body.length));
    }

    /** The plain text of prefix || IV || ciphertext || MAC (the MAC covers the prefix too), or null. */
    static byte[] open(byte[] k, byte[] data, int prefix) {
        if (data.length < prefix + 16 + 16 + 32)
            return null;
        byte[] mac = hmac(Arrays.copyOfRange(k, 16, 32), data, data.length - 32);
        if (!Arrays.equals(mac, Arrays.copyOfRange(data, data.length - 32, data.length)))
            return null;
        return sm4(false, k, Arrays.copyOfRange(data, prefix, data.length - 32));
    }
}

/*
 * Checks the signed query strings SignMaker.getSignUrl builds for types 0, 1 and 2, and checks
 * that AESCrypt.decrypt reverses an AES/CBC/PKCS5 encryption made in the test. Before each test, a
 * user with a fixed ik and bk is placed in MtConfig, where the signer reads it. query splits a
 * returned URL into its parameters, and expected recomputes an MD5 signature from those parameters
 * and a given secret so the tests can compare.
 */
package com.mirenix.zyousdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.mirenix.utils.AESCrypt;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request signatures the servers check, and the login reply's decryption. */
@RunWith(RobolectricTestRunner.class)
public class SignMakerTest {

    private MTUserInfo user;

    @Before
    public void user() {
        user = new MTUserInfo(RuntimeEnvironment.getApplication());
        user.setIk("the-ik");
        user.setBk("the-bk");
        // getSignUrl is not given the user, so it has to find ik and bk through MtConfig.
        MtConfig.mtUserInfo = user;
    }

    private static Map<String, String> query(String url) {
        Map<String, String> q = new LinkedHashMap<>();
        // Takes the text after the first '?', splits it on '&' and cuts each pair at its first
        // '=', so a value keeps any later '=' and is not URL-decoded; a pair with no '=' throws
        // StringIndexOutOfBoundsException.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return q;
    }

    private static String expected(Map<String, String> q, String secret) {
        StringBuilder s = new StringBuilder();
        // TreeMap orders the keys by String.compareTo and the pairs are joined with no separator,
        // so {rid=r, acc=a} gives "acc=arid=r" before the secret is appended; signature is left
        // out because it is the value under test.
        for (Map.Entry<String, String> e : new TreeMap<>(q).entrySet()) {
            if (!e.getKey().equals("signature")) {
                s.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return Utils.MD5(s + secret);
    }

    @Test
    public void typeOneSignsTheSortedParametersWithIk() throws Exception {
        Map<String, String> q = query(SignMaker.getSignUrl(new JSONObject().put("acc", "player1").put("lt", "0"), "/mobile/login", 1));
        assertEquals("mt_sdk", q.get("merchant_name"));
        assertEquals(user.getRid(), q.get("rid"));
        assertEquals(expected(q, "the-ik"), q.get("signature"));
    }

    @Test
    public void typeTwoAddsBk() throws Exception {
        Map<String, String> q = query(SignMaker.getSignUrl(new JSONObject().put("lk", "abc"), "/mobile/getuserbalance", 2));
        // The two secrets are joined ik first, then bk.
        assertEquals(expected(q, "the-ik" + "the-bk"), q.get("signature"));
    }

    @Test
    public void typeZeroSignsRidTimestampAndKeyAndDropsTheKey() throws Exception {
        Map<String, String> q = query(SignMaker.getSignUrl(new JSONObject().put("pid", "1").put("key", "secret"), "/mobile/Init", 0));
        assertFalse(q.containsKey("key"));
        // Type 0 differs: its hash goes under sign, covers only rid, timestamp and the key in that
        // order, and the key itself never appears in the URL.
        assertEquals(Utils.MD5(q.get("rid") + q.get("timestamp") + "secret"), q.get("sign"));
    }

    @Test
    public void aLoginReplyDecryptsWithTheDeviceKeyAndAWrongKeyThrows() throws Exception {
        byte[] iv = {(byte) 0xc8, (byte) 0xdd, (byte) 0xa2, 0x07, 0x22, (byte) 0x87, 0x16, (byte) 0xbe,
                0x63, (byte) 0xb3, (byte) 0xba, (byte) 0xa7, 0x28, (byte) 0xdc, 0x52, (byte) 0xff};
        // The key is the UTF-8 bytes of the MD5 text, not the raw digest bytes.
        SecretKeySpec key = new SecretKeySpec(Utils.MD5("device-1").getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal("{\"code\":0}".getBytes(StandardCharsets.UTF_8));

        assertEquals("{\"code\":0}", new String(AESCrypt.decrypt(key, iv, sealed), StandardCharsets.UTF_8));
        SecretKeySpec other = new SecretKeySpec(Utils.MD5("device-2").getBytes(StandardCharsets.UTF_8), "AES");
        assertThrows(GeneralSecurityException.class, () -> AESCrypt.decrypt(other, iv, sealed));
    }
}

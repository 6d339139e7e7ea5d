/*
 * Builds an authorization value by signing the canonical request string with HMAC-SHA1 under the
 * secret, Base64-encoding the digest and prefixing it with the key id.
 */
package com.alibaba.apm.heap.utils;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The store's V1 request signature: "OSS keyId:" + Base64(HmacSHA1(secret, canonicalString)).
 */
public class SignatureUtil {
    private static final String HMAC_SHA1 = "HmacSHA1";

    public static String computeSignature(String keyId, String secret, String canonicalString) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), HMAC_SHA1));
            // Both key and message are taken as UTF-8 bytes; the 20-byte digest becomes 28 Base64
            // characters.
            byte[] sign = mac.doFinal(canonicalString.getBytes("UTF-8"));
            return "OSS " + keyId + ":" + Base64.getEncoder().encodeToString(sign);
        } catch (Exception e) {
            // Any failure, such as a missing algorithm or unusable key, is rethrown unchecked, so
            // callers need not declare it.
            throw new IllegalStateException("fail to sign request", e);
        }
    }
}

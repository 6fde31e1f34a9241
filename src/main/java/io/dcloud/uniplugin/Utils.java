/*
 * Static helpers that compute an HMAC over UTF-8 text and render bytes as uppercase hex, two
 * characters per byte.
 */
package io.dcloud.uniplugin;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    //byte 转为 16进制
    public static final String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // Masking to 0..255 avoids sign extension; 0x0A gives "a", padded and uppercased to
            // "0A".
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * hmac加密
     */
    public static String encryptHMAC(String hmacType, String content, String encryptKey) throws Exception {
        SecretKey secretKey = new SecretKeySpec(encryptKey.getBytes("utf-8"), hmacType);
        Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);
        byte[] doFinal = mac.doFinal(content.getBytes("utf-8"));
        return bytesToHexString(doFinal);
    }
}

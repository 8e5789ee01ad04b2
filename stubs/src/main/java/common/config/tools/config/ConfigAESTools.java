package common.config.tools.config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's common.config.tools.config.ConfigAESTools: the setting under the key holds a Base64
 * AES/ECB/PKCS5Padding cipher text; the AES-128 key is the first 16 bytes of the SHA-256 of the crypt key.
 */
public class ConfigAESTools {

    public static String getAESString(String key, String cryptKey) {
        String value = ConfigTools3.getString(key);
        if (value == null || value.isEmpty()) {
            return value;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(cryptKey));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("setting " + key + " can't be decrypted", e);
        }
    }

    static SecretKeySpec secretKey(String cryptKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(cryptKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}

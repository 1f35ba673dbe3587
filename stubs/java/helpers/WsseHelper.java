// Stand-in for the maker's helpers library WSSE signer: builds the WS-Security UsernameToken
// header the Kliento services check, from the credentials configured in wrapper.properties
// (keys wsse_username and wsse_secret, read through ConfigProvider).
package helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WsseHelper {

    public static final String KEY_USERNAME = "wsse_username";
    public static final String KEY_SECRET = "wsse_secret";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * UsernameToken Username="..", PasswordDigest="..", Nonce="..", Created="..", where
     * PasswordDigest = Base64(SHA-1(nonce bytes + Created + secret)) and Nonce = Base64(nonce bytes).
     */
    public static String getHeader() {
        String username = ConfigProvider.getValue(KEY_USERNAME);
        String secret = ConfigProvider.getValue(KEY_SECRET);
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date());
        String digest;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(("" + secret).getBytes(StandardCharsets.UTF_8));
            digest = Base64Encoder.encode(sha1.digest());
        } catch (Exception e) {
            digest = "";
        }
        return "UsernameToken Username=\"" + username + "\", PasswordDigest=\"" + digest
                + "\", Nonce=\"" + Base64Encoder.encode(nonce) + "\", Created=\"" + created + "\"";
    }
}

// Stand-in for the maker's helpers library Base64 codec: real standard Base64 (RFC 4648) through
// java.util.Base64.
package helpers;

import java.util.Base64;

public class Base64Encoder {

    /**
     * Decodes Base64 text (e.g. the newtonToken of a login redirect) into its bytes.
     */
    public static byte[] toBytes(String encoded) {
        return Base64.getDecoder().decode(encoded.trim());
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}

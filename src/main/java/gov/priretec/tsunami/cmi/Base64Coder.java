package gov.priretec.tsunami.cmi;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 of a string, as sent in an HTTP Basic authorization header. */
public class Base64Coder {

    public static String encode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}

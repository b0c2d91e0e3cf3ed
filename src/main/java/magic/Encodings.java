/*
 * Holds one shared UTF-8 Charset for use across the package.
 */
package magic;

import java.nio.charset.Charset;

public class Encodings {
    static Charset utf8 = Charset.forName("UTF-8");
}

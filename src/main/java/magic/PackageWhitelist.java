/*
 * Checks a package name against two fixed entries loaded into a static set; matching is exact.
 */
package magic;

import java.util.HashSet;

public class PackageWhitelist
{

    public static boolean contains(String s)
    {
        return PACKAGES.contains(s);
    }

    private static final HashSet<String> PACKAGES;

    static 
    {
        PACKAGES = new HashSet<String>();
        PACKAGES.add("com.baidu.browser.apps");
        PACKAGES.add("com.baidu.searchbox");
    }
}

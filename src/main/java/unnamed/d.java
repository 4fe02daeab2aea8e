/*
 * Holds a shared static int starting at zero; loading the class runs three string-building chains.
 */
package unnamed;

public final class d
{
    public static int value = 0;
    
    static {
        // StringBuffer writes a null String as null, so this builds null,null.
        new StringBuffer().append((String)null).append(",").append((String)null).toString();
        new StringBuffer().append((String)null).append(",").append((String)null).append("").append("").toString();
        new StringBuffer().append((String)null).append(",").append((String)null).toString();
    }
}

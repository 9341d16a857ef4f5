/*
 * Holds three fixed integer resource identifiers as compile-time constants for other classes.
 */
package constants;

public final class ResourceIds {
    public static final int firstResId = 0x7f0f00a0;
    public static final int secondResId = 0x7f0f00a1;
    public static final int thirdResId= 0x7f0f00a2;
}

/*
 * Holds one static int constant and nothing else; it has no behavior.
 */
package app.res;

public final class DialogLayouts {
	public static final int dialogLayoutId = 2131689540;

}

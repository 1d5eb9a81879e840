/*
 * Three fixed integer ids, assigned once in the static initializer.
 */
package app.res.layout;

public abstract class LayoutIds
{
	static
	{
		firstLayoutId = 2130968629;
		secondLayoutId = 2130969242;
		thirdLayoutId = 2130969509;
	}

	public static final int firstLayoutId;
	public static final int secondLayoutId;
	public static final int thirdLayoutId;
}

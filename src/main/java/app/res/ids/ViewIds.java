/*
 * Three fixed integer ids, set once in the static initializer.
 */
package app.res.ids;

public abstract class ViewIds
{
	static
	{
		firstViewId = 2131427330;
		secondViewId = 2131427368;
		thirdViewId = 2131427385;
	}

	public static final int firstViewId;
	public static final int secondViewId;
	public static final int thirdViewId;
}

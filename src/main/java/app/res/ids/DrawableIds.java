/*
 * Four fixed integer ids, set once in the static initializer and read-only afterwards.
 */
package app.res.ids;

public abstract class DrawableIds
{
	static
	{
		firstDrawableId = 2130837535;
		secondDrawableId = 2130837536;
		thirdDrawableId = 2130837537;
		fourthDrawableId = 2130837538;
	}

	public static final int firstDrawableId;
	public static final int secondDrawableId;
	public static final int thirdDrawableId;
	public static final int fourthDrawableId;
}

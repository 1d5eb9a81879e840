/*
 * Holds styleable constants: two index constants, seven attribute-position constants numbered 0
 * through 6, and two id arrays, all assigned in a static initializer. The positions zeroAttr
 * through sixAttr cover exactly the seven slots of attrSetIds, and zeroIndex and oneIndex cover
 * the two slots of attrIds.
 */
package app.res;

public abstract class StyleableIds {

    public static final int zeroIndex;
    public static final int oneIndex;
    public static final int zeroAttr;
    public static final int oneAttr;
    public static final int twoAttr;
    public static final int threeAttr;
    public static final int fourAttr;
    public static final int fiveAttr;
    public static final int sixAttr;
    public static final int[] attrIds;
    public static final int[] attrSetIds;

    static {
        // Styleable Attribute Indices
        zeroIndex = 0x00000000;
        oneIndex = 0x00000001;

        // Styleable Attributes
        zeroAttr = 0x00000000;
        oneAttr = 0x00000001;
        twoAttr = 0x00000002;
        threeAttr = 0x00000003;
        fourAttr = 0x00000004;
        fiveAttr = 0x00000005;
        sixAttr = 0x00000006;

        // Styleable Attribute IDs
        attrIds = new int[] { 2130969241, 2130969709 };
        // Has seven entries, so sixAttr (6) is its last valid index.
        attrSetIds = new int[] { 16842931, 2130969258, 2130969259, 2130969260, 2130969309, 2130969319, 2130969320 };
    }
}

/*
 * Finds a name's index in a string array, ignoring case; returns 0 both on a first-element match
 * and when nothing matches.
 */
package app.masjid.actions;

public abstract class ArrayUtils {

    public static int indexOfIgnoreCase(String[] column, String name) {
        int index = 0;
        for(int i = 0; i < column.length; i++) {
            if (column[i].toLowerCase().equals(name.toLowerCase())) {
                index = i;
                break;
            }
            index++;
        }
        return (index < column.length) ? index : 0;
    }
}

/*
 * Mutable update intervals in seconds, read when building location requests and comparing fix
 * ages.
 */
package app.location;

public abstract class LocationConstants {

    public static int intervalSeconds = 30;
    public static int fastestIntervalSeconds = 20;
}

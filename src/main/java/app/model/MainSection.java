/*
 * Top-level screens or sections of the app.
 */
package app.model;

public enum MainSection
{
	NEARYOU, DIRECTORY, MAP, FAVORITES, PRAYERS, ADD, ANNOUNCEMENTS, SETTINGS, DATECONVERTER, TASBIH
}

/*
 * Daily prayer slots, plus a marker for the next day.
 */
package app.model;

public enum PrayerName
{
	FAJAR,
	SHURUQ,
	DUHR,
	ASR,
	ASR_HANAFI,
	ASR_SHAFI,
	MAGRIB,
	ISHA,
	NEXT_DAY
}

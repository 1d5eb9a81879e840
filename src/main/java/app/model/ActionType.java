/*
 * Kinds of user actions that the app's screens can dispatch.
 */
package app.model;

public enum ActionType
{
	REPORT, SHARE, WEB, EMAIL, CALL,
	
	OPEN_MAP, ADD_FAVORITE, TOGGLE,
	
	SUMMARY,
	DEL_FAVORITE,
	
	ALL_ANNOUNCEMENTS,
	ANNOUNCEMENT,
	
	IQAMAH,
	
	UN_ASSIGNED, ADD_ALERT, REMOVE_ALERT
}

/*
 * Actions that apply to alerts.
 */
package app.model;

public enum AlertAction
{
	REPORT, REMOVE, ADD_ALERT, REMOVE_ALERT
}

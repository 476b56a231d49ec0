/*
 * Four named setting flags with ordinals 0 to 3 in declaration order.
 */
package app.syrivia;

public enum SettingFlag {
	PROTECTION_ALL_WIFI,
	FORCE_MODE,
	NOTIFICATION_DETAILS,
	WEBHOOK_CLEARTEXT,
}

/*
 * Names four security modes as enum constants, in declaration order.
 */
package app.syrivia;

public enum SecurityMode {
    MAXIMUM_SECURITY,
    BALANCED,
    LEGACY_ALL_WIFI,
    LEGACY_NAME_LIST
}

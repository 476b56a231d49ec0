package app.syrivia;

/** Warning categories; each keeps its own set of dismissed entries in the preferences. */
public enum MenuSection {SYSTEM, FORCE, LESS_SECURE, PAUSED, LIMITED}

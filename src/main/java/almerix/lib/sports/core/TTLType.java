package almerix.lib.sports.core;

/**
 * A partition dropped for want of refresh, or one that came back.
 */
public enum TTLType {
    REMOVE, RESTORE
}

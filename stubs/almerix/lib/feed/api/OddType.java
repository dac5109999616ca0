// Stand-in for the maker's feed API library (not served by any registry).
package almerix.lib.feed.api;

/**
 * Names hold no "_", since stream names are split on it.
 */
public enum OddType {
    HANDICAP, OVERUNDER, MONEYLINE
}

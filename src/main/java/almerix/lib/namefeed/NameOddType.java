package almerix.lib.namefeed;

/**
 * Odd type of a name record; constant names equal those of OddType.
 */
public enum NameOddType {
    HANDICAP, OVERUNDER, MONEYLINE
}

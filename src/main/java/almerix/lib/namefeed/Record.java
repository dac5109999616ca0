package almerix.lib.namefeed;

/**
 * Base type of the records carried by the name feed message classes.
 */
public abstract class Record {
}

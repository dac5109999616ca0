// Stand-in for the maker's feed API library (not served by any registry).
package almerix.lib.feed.api;

/**
 * One odds record of an event.
 */
public interface IBetRecord {
    String matchId();

    String eventId();

    String id();

    String source();

    OddType oddType();
}

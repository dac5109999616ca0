// Stand-in for the maker's data model library (not served by any registry).
package almerix.model;

/**
 * Something a running filter tells its listeners.
 */
public interface IFilterEvent {
}

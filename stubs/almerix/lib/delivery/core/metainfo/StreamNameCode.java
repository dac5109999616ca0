// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.core.metainfo;

/**
 * Meta information code under which a message carries its stream name.
 */
public class StreamNameCode {
    public String name() {
        return "stream";
    }
}

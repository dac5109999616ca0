// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.module.subscriber;

import java.util.Objects;

/**
 * A stream of a message group.
 */
public class StreamId {
    public final byte group;
    public final String stream;

    public StreamId(byte group, String stream) {
        this.group = group;
        this.stream = stream;
    }

    public String getIdentifier() {
        return group + ":" + stream;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StreamId && ((StreamId) obj).group == group && ((StreamId) obj).stream.equals(stream);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, stream);
    }
}

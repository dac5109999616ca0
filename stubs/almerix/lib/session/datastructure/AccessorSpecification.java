// Stand-in for the maker's session store library (not served by any registry).
package almerix.lib.session.datastructure;

import java.util.Objects;

/**
 * Names one group of keys in a session model: a namespace and a key prefix.
 */
public class AccessorSpecification {
    final String namespace;
    final String prefix;

    public AccessorSpecification(String namespace, String prefix) {
        this.namespace = namespace;
        this.prefix = prefix;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AccessorSpecification))
            return false;
        AccessorSpecification other = (AccessorSpecification) obj;
        return namespace.equals(other.namespace) && prefix.equals(other.prefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, prefix);
    }
}

/*
 * Identifies a user by scope and name together. Equality and hashing are null-tolerant, so
 * instances work as map or set keys.
 */
package almerix.lib.sports.dispatch.network;

import java.util.Objects;

/**
 * A username within its scope.
 */
public class ScopedUser {
    final String scope;
    final String username;

    public ScopedUser(String scope, String username) {
        this.scope = scope;
        this.username = username;
    }

    public String getScope() {
        return scope;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScopedUser))
            return false;
        ScopedUser other = (ScopedUser) obj;
        return Objects.equals(scope, other.scope) && Objects.equals(username, other.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scope, username);
    }

    @Override
    public String toString() {
        // Yields, for example, "eu:alice".
        return scope + ":" + username;
    }
}

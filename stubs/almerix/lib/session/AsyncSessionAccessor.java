// Stand-in for the maker's session store library (not served by any registry).
package almerix.lib.session;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keys with values that expire after their TTL; each call completes at once.
 */
public class AsyncSessionAccessor {
    /**
     * Key to the time in milliseconds after which it is gone.
     */
    final Map<String, Long> expiries = new ConcurrentHashMap<>();
    final Map<String, String> values = new ConcurrentHashMap<>();

    public CompletionStage<Boolean> write(String key, String value, int ttlS) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + ttlS * 1000L);
        return CompletableFuture.completedFuture(true);
    }

    public CompletionStage<Boolean> remove(String key) {
        values.remove(key);
        return CompletableFuture.completedFuture(expiries.remove(key) != null);
    }

    /**
     * Live keys matching the regex.
     */
    public CompletionStage<List<String>> getKeys(String regex) {
        long now = System.currentTimeMillis();
        expiries.entrySet().removeIf(entry -> entry.getValue() <= now);
        values.keySet().retainAll(expiries.keySet());
        return CompletableFuture.completedFuture(
                expiries.keySet().stream().filter(key -> key.matches(regex)).collect(Collectors.toList()));
    }
}

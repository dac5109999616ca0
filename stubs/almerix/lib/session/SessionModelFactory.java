// Stand-in for the maker's session store library (not served by any registry).
package almerix.lib.session;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one in-process session model per name, so every user of this factory shares it.
 */
@Singleton
public class SessionModelFactory {
    final Map<String, SessionModel> models = new ConcurrentHashMap<>();

    public SessionModel getSessionModel(String name) {
        return models.computeIfAbsent(name, k -> new SessionModel());
    }
}

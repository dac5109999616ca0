/*
 * Each dispatcher handles its messages strictly one after another, in the order dispatch was
 * called. It does this by chaining every message onto a future that is completed by the previous
 * one, and running the chain on the shared executor. Subclasses supply handleMessage.
 */
package almerix.lib.sports.dispatch;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.Outgoing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles dispatched messages one at a time, in dispatch order, on the shared executor.
 * Dispatchers order by id.
 */
public abstract class AbstractComparableEPDispatcher implements IEndPointDispatcher, Comparable<AbstractComparableEPDispatcher> {
    private static Logger log = LoggerFactory.getLogger(AbstractComparableEPDispatcher.class);
    protected final SportsFeedMessageGroup grp;
    private final String stream;
    private final ScheduledExecutorService executor;
    /**
     * The tail of the chain. It starts completed, so the first message runs at once.
     */
    private CompletableFuture<Void> last = CompletableFuture.completedFuture(null);

    public AbstractComparableEPDispatcher(String stream, SportsFeedMessageGroup grp, ScheduledExecutorService executor) {
        this.stream = stream;
        this.grp = grp;
        this.executor = executor;
    }

    public String getStream() {
        return stream;
    }

    @Override
    public synchronized void dispatch(Outgoing out) {
        last = last.thenRunAsync(() -> {
            try {
                handleMessage(out);
            } catch (RuntimeException e) {
                log.error("Cannot handle {} in {}", out.msgType(), id(), e);
            }
        }, executor);
    }

    protected abstract void handleMessage(Outgoing out);

    @Override
    public int compareTo(AbstractComparableEPDispatcher other) {
        return id().compareTo(other.id());
    }
}

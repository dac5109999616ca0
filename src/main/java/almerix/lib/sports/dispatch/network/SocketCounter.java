/*
 * Counts the open feed sockets of each scope-and-user pair by keeping one session entry per
 * socket, written with a TTL. add and remove update the local sets and write or delete the entry
 * at once, waiting up to seven seconds. A refresh cycle, started by the constructor, rewrites
 * every locally live socket to renew its TTL and deletes those recorded as removed. After each
 * pass it reschedules itself at half the TTL. count returns the number of keys held in the user's
 * session accessor.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.session.AsyncSessionAccessor;
import almerix.lib.session.SessionModel;
import almerix.lib.session.SessionModelFactory;
import almerix.lib.session.datastructure.AccessorSpecification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SocketCounter {
    final SessionModel storage;
    final int ttlS;
    /**
     * Sockets open on this instance, per user; each refresh cycle rewrites their entries.
     */
    final Map<ScopedUser, Set<SocketIdentity>> localSockets;
    /**
     * Sockets closed on this instance whose entries the next cycle deletes again; add takes a
     * socket back out, so a reopened socket is not deleted.
     */
    final Map<ScopedUser, Set<SocketIdentity>> removedSockets;
    final ScheduledExecutorService executor;
    /**
     * Seconds allowed for each immediate write or remove, and for all writes of one refresh cycle
     * together.
     */
    static final int UPDATE_TIMEOUT_S = 7;
    static final Logger log = LoggerFactory.getLogger(SocketCounter.class);

    @Inject
    public SocketCounter(SessionModelFactory modelFactory, SportsConfig config, ScheduledExecutorService executor){
        storage = modelFactory.getSessionModel(config.getSessionName());
        ttlS = config.getSocketMemoTtlS();
        localSockets = new ConcurrentHashMap<>();
        removedSockets = new ConcurrentHashMap<>();
        this.executor = executor;
        // Starts the refresh cycle; because it reschedules itself, it keeps running for the life
        // of this singleton.
        executor.submit(this::update);
    }

    public void add(String scope, String username, IEndPoint socket){
        ScopedUser user = new ScopedUser(scope, username);
        SocketIdentity id = new SocketIdentity(socket);
        // Recorded locally before the write, so the next cycle still writes the entry if this
        // immediate write fails or times out.
        localSockets.computeIfAbsent(user, k->ConcurrentHashMap.newKeySet()).add(id);
        Set<SocketIdentity> exSockets = removedSockets.get(user);
        if(exSockets != null){
            exSockets.remove(id);
        }
        
        AsyncSessionAccessor session = getSessionFor(scope, username);
        CompletableFuture<Boolean> immediateWrite = upsertUserSocket(session, id);
        try {
            // Blocks the caller for at most seven seconds. Failures are only logged, because the
            // refresh cycle retries the write.
            immediateWrite.get(UPDATE_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("Error while adding user {} {}", scope, user, e);
        }
    }

    public void remove(String scope, String username, IEndPoint socket){
        ScopedUser user = new ScopedUser(scope, username);
        SocketIdentity id = new SocketIdentity(socket);
        // Dropping the user's set when it empties keeps the refresh cycle from iterating users who
        // have no live sockets here.
        localSockets.computeIfPresent(user, (u, sockets)->{
            sockets.remove(id);
            if(sockets.isEmpty()){
                return null;
            } else return sockets;
        });
        // Recorded even when the delete below succeeds, so the next cycle deletes the entry again.
        removedSockets.computeIfAbsent(user, k->ConcurrentHashMap.newKeySet()).add(id);
        AsyncSessionAccessor session = getSessionFor(scope, username);
        CompletableFuture<Boolean> immediateRemove = removeUserSocket(session, id);
        try {
            immediateRemove.get(UPDATE_TIMEOUT_S, TimeUnit.SECONDS);
        } catch(InterruptedException | ExecutionException | TimeoutException e) {
            log.error("Error while removing user {} {}", scope, user, e);
        }
    }

    public CompletionStage<Integer> count(String scope, String username){
        // The ".*" pattern matches every key, and each key is one socket entry, so the list size
        // is the socket count.
        return getSessionFor(scope, username).getKeys(".*").thenApply(List::size);
    }

    // Refreshes the stored live sockets, purges removed ones, then reschedules itself at half the TTL.
    CompletionStage<Void> update(){
        // Iteration over the concurrent map is weakly consistent, so users added during the pass
        // may be picked up now or on the next cycle.
        List<CompletableFuture<Void>> upsertActions = localSockets.entrySet().stream().map(entry->upsertUser(entry.getKey().getScope(), entry.getKey().getUsername(), entry.getValue())).collect(Collectors.toList());
        // Each removal is retried in one cycle only; a user's entry is taken as it is read, so a
        // removal recorded meanwhile waits for the next cycle.
        List<CompletableFuture<Void>> deleteActions = removedSockets.keySet().stream().map(user->removeUser(user.getScope(), user.getUsername(), removedSockets.remove(user))).collect(Collectors.toList());
        // Upserts and deletes are merged so that a single timeout bounds the whole pass.
        List<CompletableFuture<Void>> writeActions = new ArrayList<>(upsertActions);
        writeActions.addAll(deleteActions);
        CompletionStage<Void> whenWritten = within(waitForAll(writeActions), Duration.ofSeconds(UPDATE_TIMEOUT_S));
        // Errors and timeouts are swallowed so that rescheduling always happens. With a TTL of 60
        // the next pass runs 30 seconds later, and integer division turns a TTL of 1 into 0.
        return whenWritten.exceptionally(e->null).thenApply(result->{
            executor.schedule(this::update, ttlS/2, TimeUnit.SECONDS);
            return null;
        });
    }
    
    <T> CompletionStage<T> within(CompletionStage<T> future, Duration duration){
        // Yields the future's value or a TimeoutException, whichever comes first; the original
        // future keeps running after a timeout.
        CompletionStage<T> timeout = failAfter(duration);
        return future.applyToEither(timeout, Function.identity());
    }
    
    <T> CompletionStage<T> failAfter(Duration duration){
        // Never completes normally; it only fails once the duration has passed, on the shared
        // executor.
        CompletableFuture<T> promise = new CompletableFuture<>();
        executor.schedule(
                ()->promise.completeExceptionally(new TimeoutException("Timeout after " + duration)),
                duration.toMillis(), TimeUnit.MILLISECONDS);
        return promise;
    }
    
    CompletableFuture<Void> upsertUser(String scope, String username, Set<SocketIdentity> sockets){
        AsyncSessionAccessor session = getSessionFor(scope, username);
        List<CompletableFuture<Boolean>> userFuture = sockets.stream().map(sock -> upsertUserSocket(session, sock)).collect(Collectors.toList());
        return waitForAll(userFuture);
    }
    
    CompletableFuture<Boolean> upsertUserSocket(AsyncSessionAccessor session, SocketIdentity socket){
        // The key is the socket identity's text and the value is empty; only the key's presence
        // and TTL matter to count.
        return session.write(socket.toString(), "", ttlS).toCompletableFuture();
    }
    
    CompletableFuture<Void> removeUser(String scope, String username, Set<SocketIdentity> sockets){
        AsyncSessionAccessor session = getSessionFor(scope, username);
        List<CompletableFuture<Boolean>> userFuture = sockets.stream().map(sock -> removeUserSocket(session, sock)).collect(Collectors.toList());
        return waitForAll(userFuture);
    }
    
    CompletableFuture<Boolean> removeUserSocket(AsyncSessionAccessor session, SocketIdentity socket){
        return session.remove(socket.toString()).toCompletableFuture();
    }
    
    <T> CompletableFuture<Void> waitForAll(List<CompletableFuture<T>> futures) {
        // The combined future completes once every future has completed and fails if any of them
        // fails. An empty list gives a future that is already complete.
        CompletableFuture<?>[] futureArray = futures.toArray(new CompletableFuture[0]);
        return CompletableFuture.allOf(futureArray);
    }
    
    AsyncSessionAccessor getSessionFor(String scope, String username){
        // One accessor per scope and user. For example, scope "s" and user "u" give "_sc_1_s_u"; the
        // scope's length keeps scope "a_b" with user "c" apart from scope "a" with user "b_c".
        return storage.getAsyncSessionAccessor(new AccessorSpecification("sports_feed_pe", String.format("_sc_%d_%s_%s", String.valueOf(scope).length(), scope, username)));
    }
}

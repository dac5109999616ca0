/*
 * Keeps, per stream name, a map of NameRecords keyed by original event id, behind synchronized
 * methods that hand out copies. A second map records when each stream was last stamped by
 * updateTTLMap. A daemon thread runs checkSnapshotExpiry every minute and drops any stream whose
 * stamp is older than three minutes, removing its stamp as well. Streams that were never stamped
 * are never expired by that check. getStore is the one accessor that returns the live inner map
 * instead of a copy.
 */
package almerix.lib.namefeed;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameFeedStore {
	
	/**
	 * The outer map is keyed by stream name and the inner maps by original event id; the inner
	 * maps are concurrent because getStore lets callers change them outside this object's lock.
	 */
	final Map<String, ConcurrentHashMap<String, NameRecord>> store;
	private Map<String, Long> ttlCheckMap;
    /**
     * 1000 * 60 * 3 = 180000 ms, which is three minutes.
     */
    final Long snapshotExpiryInMilli = 1000*60*3l;
	Logger log = LoggerFactory.getLogger(getClass());
    

	public NameFeedStore() {
		this.store = new ConcurrentHashMap<>();
		this.ttlCheckMap = new HashMap<String, Long>();
		log.debug("Init name feed store");
		// The first expiry check runs one minute after construction, then every minute after that.
		// The thread is a daemon, so stores that are no longer used do not keep the JVM alive.
		startCheckTTL(Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setDaemon(true).build()));
	}


	public synchronized Map<String, NameRecord> put(String streamName, Collection<NameRecord> names) {

		if (streamName == null)
			throw new IllegalArgumentException("Stream name cannot be null");

		if (names == null)
			log.error("Name feed is null");

		ConcurrentHashMap<String, NameRecord> nameRecord = new ConcurrentHashMap<String, NameRecord>();
		// Records that share an original event id collapse into one entry, and the last one in
		// iteration order wins.
		names.stream().forEach(name -> nameRecord.put(name.getOriginalEventId(), name));

		// The whole stream map is replaced, not merged; the old contents come back as a copy, or
		// as an empty map when the stream was new.
		Map<String, NameRecord> prev = this.store.put(streamName, nameRecord);
		if (prev != null)
			return new HashMap<>(prev);
		
		return new HashMap<>();
	}

	
	/**
	 * Unknown streams yield an empty map rather than null, so callers can test isEmpty directly.
	 */
	public synchronized Map<String, NameRecord> get(String streamName) {

		if (streamName == null)
			throw new IllegalArgumentException("Stream cannot be null");

		Map<String, NameRecord> matches = this.store.get(streamName);
		if (matches != null)
			return new HashMap<>(matches);
		
		return new HashMap<>();
	}

	
	public synchronized Map<String, NameRecord> remove(String stream) {

		if (stream == null)
			throw new IllegalArgumentException("Stream cannot be null");

		Map<String, NameRecord> matches = this.store.remove(stream);
		
		if (matches != null)
			return new HashMap<>(matches);
		
		return new HashMap<>();
	}
	
	
	/**
	 * Only the records are dropped; any TTL stamp for the stream stays until the expiry check
	 * removes it.
	 */
	public synchronized void reset(String stream) {
		log.debug("reseting {}", stream);
		store.remove(stream);
	}

	
	private void startCheckTTL(ScheduledExecutorService ttlScheduler) {
		ttlScheduler.scheduleAtFixedRate(() -> checkSnapshotExpiry(), 1000 * 60, 1000 * 60, TimeUnit.MILLISECONDS);
	}

	
	public synchronized void updateTTLMap(String stream) {
		ttlCheckMap.put(stream, System.currentTimeMillis());
	}
	
	
    /**
     * Synchronized because ttlCheckMap is a plain HashMap shared with updateTTLMap. For a stamp at
     * t=0, a check at t=240000 gives 240000-180000=60000 > 0, so the stream is removed. At
     * t=180000 the comparison is 0 > 0, which is false, so the stream is kept. Keys are collected
     * first and removed after the loop, so the HashMap is not changed while it is being iterated.
     */
    private synchronized void checkSnapshotExpiry(){
        Collection <String> removeFromTTL = new ArrayList<>();
        ttlCheckMap.entrySet().forEach(snapshot -> {
        	 log.debug("Checking TTL for stream : {}",snapshot.getKey());
            if((System.currentTimeMillis()-this.snapshotExpiryInMilli) > snapshot.getValue()){
                store.remove(snapshot.getKey());
                log.debug("Removing stream {} from snapshot", snapshot.getKey());
                removeFromTTL.add(snapshot.getKey());
            }
        });

        //cleanup ttl snapshot list
        removeFromTTL.stream().forEach(stream -> ttlCheckMap.remove(stream));
    }
	
	 public synchronized Set<String> streamSet(){
	        return new HashSet<String>(store.keySet());
	 }
	 
	
	/**
	 * Copies one level deep: each inner map is new, but the NameRecord objects are shared with the
	 * store.
	 */
	public synchronized Map<String, Map<String, NameRecord>> getFullSnapshot(){
		Map<String, Map<String, NameRecord>> result = new HashMap<>();
		store.entrySet().stream().forEach(stream -> {
			HashMap<String, NameRecord> nameHash = new HashMap<>();
			stream.getValue().entrySet().stream().forEach(name -> nameHash.put(name.getKey(),  name.getValue()));
			result.put(stream.getKey(), nameHash);
		});
		return result;
	}

	/**
	 * Not synchronized; returns the live inner map that callers may change, or null when the
	 * stream is absent.
	 */
	public  Map<String, NameRecord> getStore(String stream){
	     return store.get(stream);
	 }

}

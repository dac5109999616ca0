package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;

/**
 * The changes of a view's feed, one callback per match, event or odds record; each does nothing
 * unless overridden. A reset also comes when partitions expire; a restore when they come back.
 */
public interface DeltaEventHandler<M extends IBetMatch, E extends IBetEvent, R extends IBetRecord> {
	default void onReset(Collection<PartitionKey> partitions) {}

	default void onRestore(Collection<PartitionKey> partitions) {}

	default void onInsertMatch(M match) {}

	default void onUpdateMatch(M match) {}

	default void onDeleteMatch(M match) {}

	default void onInsertEvent(E event) {}

	default void onUpdateEvent(E event) {}

	default void onDeleteEvent(E event) {}

	default void onInsertRecord(R record) {}

	default void onUpdateRecord(R record) {}

	default void onDeleteRecord(R record) {}
}

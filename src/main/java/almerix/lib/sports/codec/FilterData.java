package almerix.lib.sports.codec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.core.BetEvent;
import almerix.lib.feed.core.BetMatch;
import almerix.lib.feed.core.BetRecord;
import almerix.model.IDataFilter;

/**
 * What a consumer asks its sources for: partitions named "SPORT_source_ODD" (none means all),
 * whether rate ids are left out, and the id of the switch request that carries it.
 */
public class FilterData implements IDataFilter, Serializable {
	List<String> partitions = new ArrayList<>();
	boolean excludeRateId;
	int requestId = -1;

	public List<String> getPartitions() {
		return partitions;
	}

	public void setPartitions(List<String> partitions) {
		this.partitions = partitions;
	}

	public boolean isExcludeRateId() {
		return excludeRateId;
	}

	public void setExcludeRateId(boolean excludeRateId) {
		this.excludeRateId = excludeRateId;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	/**
	 * @throws IllegalArgumentException when a partition is not a valid "SPORT_source_ODD"
	 */
	public void validate() {
		for (String partition : partitions) {
			String[] parts = partition.split("_");
			if (parts.length != 3) {
				throw new IllegalArgumentException("Not a partition: " + partition);
			}
			new PartitionKey(SportType.valueOf(parts[0]), parts[1], OddType.valueOf(parts[2]));
		}
	}

	/**
	 * A copy of the match whose odds records carry no rate id.
	 */
	public static IBetMatch withoutRateIds(IBetMatch match) {
		BetMatch copy = new BetMatch(match.id(), match.partitionKey());
		for (IBetEvent event : match.events()) {
			BetEvent eventCopy = new BetEvent(event.matchId(), event.id(), event.eventState());
			for (IBetRecord record : event.records()) {
				eventCopy.putRecord(new BetRecord(record.matchId(), record.eventId(), record.id(), record.source(), record.oddType(),
						((BetRecord) record).rate(), null));
			}
			copy.putEvent(eventCopy);
		}
		return copy;
	}

	@Override
	public boolean isRunnable() {
		return false;
	}

	@Override
	public boolean includes(PartitionKey partition) {
		return partitions.isEmpty() || partitions.contains(partition.toString());
	}
}

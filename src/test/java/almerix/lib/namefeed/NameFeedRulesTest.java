/*
 * Runs without network and checks the name feed's building blocks: how DeltaGenerator splits two
 * snapshots, how NameFeedClient updates a NameFeedStore for each message kind, the byte-level
 * round trip of each message class in NameFeedMessageGroup, and the parsing of stream names.
 * Records come from NameFeedTestSupport.record and are compared through describe, which yields
 * sorted id:host pairs.
 */
package almerix.lib.namefeed;

import static almerix.lib.namefeed.NameFeedTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.module.subscriber.Subscriber;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.SportType;
import almerix.lib.namefeed.client.NameFeedClient;
import almerix.lib.namefeed.datastructure.NameFeedSet;
import almerix.lib.namefeed.datastructure.NameRefresh;
import almerix.lib.namefeed.datastructure.NameReset;
import almerix.lib.namefeed.message.NameFeedMessageGroup;
import almerix.lib.namefeed.protobuf.NameFeed;

/**
 * The rules the name feed rests on.
 */
class NameFeedRulesTest {
    final NameFeedMessageGroup group = new NameFeedMessageGroup();

    static Map<String, NameRecord> byId(NameRecord... records) {
        // Keys records by original event id, the form the delta generator takes; Collectors.toMap
        // throws if an id repeats.
        return List.of(records).stream().collect(Collectors.toMap(NameRecord::getOriginalEventId, Function.identity()));
    }

    @Test
    void deltaSplitsInsertsAndUpdatesFromDeletes() {
        NameRecord epochOnly = record("d", "Dundee");
        // d now differs from the old d only by epoch, and the expected delta leaves it out, so a
        // change of epoch alone is not an update.
        epochOnly.setEpoch(9999);
        // The first map is the old state and the second the new: b changed host, c is new, a is
        // gone.
        DeltaMessages delta = new DeltaGenerator().generateDelta(STREAM,
                byId(record("a", "Arsenal"), record("b", "Barca"), record("d", "Dundee")),
                byId(record("b", "Benfica"), record("c", "Celtic"), epochOnly));
        assertEquals("b:Benfica,c:Celtic", describe(delta.getFullDeltaMessage()));
        // The delete message carries the removed record as it was, host included.
        assertEquals("a:Arsenal", describe(delta.getDeleteMessage()));
    }

    @Test
    void clientStoreMergesFullSetsAppliesDeletesAndResets() throws Exception {
        NameFeedStore store = new NameFeedStore();
        NameFeedClient client = new NameFeedClient(new Subscriber(new SubscriberConfig()), group, store);
        client.process(new MessageWrapper(new NameFeedSet(STREAM, List.of(record("a", "Arsenal"), record("b", "Barca"))), group.EVENT_FULL_NAME));
        client.process(new MessageWrapper(new NameFeedSet(STREAM, List.of(record("b", "Benfica"), record("c", "Celtic"))), group.EVENT_FULL_NAME));
        // The second full set merges rather than replaces: b is overwritten, and a stays even
        // though the second set lacks it.
        assertEquals("a:Arsenal,b:Benfica,c:Celtic", describe(store.get(STREAM).values()));

        // A delete needs only the key, so a record with a null host is enough to remove a.
        client.process(new MessageWrapper(new NameFeedSet(STREAM, List.of(record("a", null))), group.EVENT_DELETE_NAME));
        client.process(new MessageWrapper(new NameRefresh(STREAM), group.EVENT_REFRESH_NAME));
        // The refresh left the content unchanged.
        assertEquals("b:Benfica,c:Celtic", describe(store.get(STREAM).values()));

        client.process(new MessageWrapper(new NameReset(STREAM), group.EVENT_RESET_NAME));
        // A reset removes the stream entry itself, not just its records.
        assertFalse(store.streamSet().contains(STREAM));
    }

    @Test
    void codecsRoundTrip() throws Exception {
        NameFeedSet set = new NameFeedSet(STREAM, List.of(record("a", "Arsenal")));

        // Each codec is checked through real bytes: write, serialize with toByteArray, parse, then
        // read.
        NameFeedSet full = group.EVENT_FULL_NAME.read(NameFeed.NameFeedCol.parseFrom(
                ((NameFeed.NameFeedCol) group.EVENT_FULL_NAME.write(set)).toByteArray()));
        assertEquals(set.getNameFeedRecords(), full.getNameFeedRecords());
        assertEquals(STREAM, full.getStreamName());

        NameFeedSet delete = group.EVENT_DELETE_NAME.read(NameFeed.NameFeedCol.parseFrom(
                ((NameFeed.NameFeedCol) group.EVENT_DELETE_NAME.write(set)).toByteArray()));
        NameRecord key = delete.getNameFeedRecords().iterator().next();
        // Only key fields survive the delete codec: id, source, odd type and sport type come back,
        // and the host does not.
        assertEquals(List.of("a", "bookA", NameOddType.HANDICAP, SportType.SOCCER), List.of(key.getOriginalEventId(), key.getSource(), key.getOddType(), key.getSportType()));
        assertNull(key.getHost());
        assertEquals(STREAM, delete.getStreamName());

        assertEquals(STREAM, group.EVENT_RESET_NAME.read(NameFeed.Reset.parseFrom(
                ((NameFeed.Reset) group.EVENT_RESET_NAME.write(new NameReset(STREAM))).toByteArray())).getStream());
        assertEquals(STREAM, group.EVENT_REFRESH_NAME.read(NameFeed.Refresh.parseFrom(
                ((NameFeed.Refresh) group.EVENT_REFRESH_NAME.write(new NameRefresh(STREAM))).toByteArray())).getStream());

        // A record without host or source travels with the others.
        NameRecord partial = record("b", null);
        partial.setSource(null);
        NameFeedSet withPartial = new NameFeedSet(STREAM, List.of(record("a", "Arsenal"), partial));
        // b's null host reads back as empty through the full codec, so that codec turns a missing
        // host into an empty string.
        assertEquals("a:Arsenal,b:", describe(group.EVENT_FULL_NAME.read(group.EVENT_FULL_NAME.write(withPartial)).getNameFeedRecords()));
        // Through the delete codec both hosts come back null, including a's.
        assertEquals("a:null,b:null", describe(group.EVENT_DELETE_NAME.read(group.EVENT_DELETE_NAME.write(withPartial)).getNameFeedRecords()));
    }

    @Test
    void streamNamesParseIntoSourceSportAndOddType() {
        // The layout parsed here is NF_, then sport, source and odd type, separated by
        // underscores.
        SourceSportType parsed = NameFeedSet.getSourceSportType("NF_TENNIS_bookB_OVERUNDER");
        assertEquals(List.of("bookB", SportType.TENNIS, OddType.OVERUNDER), List.of(parsed.getSource(), parsed.getSportType(), parsed.getOddType()));
        // A PartitionKey's string form maps back to the NF_ stream name of the same partition.
        assertEquals(STREAM, NameFeedSet.getStreamName(KEY.toString()));
        // An unknown sport name is rejected with IllegalArgumentException rather than mapped to
        // some default.
        assertThrows(IllegalArgumentException.class, () -> NameFeedSet.getSourceSportType("NF_CHESS_bookB_OVERUNDER"));
    }
}

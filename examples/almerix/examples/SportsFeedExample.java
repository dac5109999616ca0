/*
 * Runs a sports feed server or client, as picked by the command line. The server turns each line
 * of standard input into one typed change, wrapped in an IndexedSnapshot, and puts it. The
 * two-word change name picks a message class from the server's own message group. match builds a
 * single BetMatch holding only what the change needs: the match alone, one event, or one event
 * with one odds record. The client registers a handler on the IBetMatch view that prints every
 * callback, then starts.
 */
package almerix.examples;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.EventState;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.api.TeamStats;
import almerix.lib.feed.core.BetEvent;
import almerix.lib.feed.core.BetMatch;
import almerix.lib.feed.core.BetRecord;
import almerix.lib.sports.client.DeltaEventHandler;
import almerix.lib.sports.client.SportsFeedClient;
import almerix.lib.sports.client.SportsFeedClientFactory;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.dispatch.network.SportsFeedServer;
import almerix.lib.sports.dispatch.network.SportsFeedServerFactory;

/**
 * Example roles of the sports feed.
 *
 * server CONFIG: serves the feed and reads one change a line from standard input:
 * "insert|update|delete match PARTITION MATCH",
 * "insert|update|delete event PARTITION MATCH EVENT DURATION HOSTSCORE GUESTSCORE",
 * "insert|update|delete odd PARTITION MATCH EVENT RECORD RATE RATEID" or "reset PARTITION", with
 * PARTITION as SPORT_source_ODD. A relay is a server whose config names an upstream.
 *
 * client CONFIG: prints each callback of a view of the whole feed.
 */
public class SportsFeedExample {

    public static void main(String[] args) throws IOException {
        if (args.length == 2 && args[0].equals("server")) {
            server(args[1]);
        } else if (args.length == 2 && args[0].equals("client")) {
            client(args[1]);
        } else {
            System.err.println("Usage: SportsFeedExample server|client CONFIG");
        }
    }

    static void server(String configFile) throws IOException {
        SportsFeedServer server = new SportsFeedServerFactory().create(configFile, "sportsFeedServerConfFile");
        SportsFeedMessageGroup grp = server.getMessageGroup();
        // The keys are the first two words of a change, such as "update odd". Any other pair falls
        // to the "unknown change" branch.
        Map<String, IMessageClass<?>> types = Map.of("insert match", grp.DATA_INSERT_MATCH, "update match", grp.DATA_UPDATE_MATCH,
                "delete match", grp.DATA_DELETE_MATCH, "insert event", grp.DATA_INSERT_EVENT, "update event", grp.DATA_UPDATE_EVENT,
                "delete event", grp.DATA_DELETE_EVENT, "insert odd", grp.DATA_INSERT_ODD, "update odd", grp.DATA_UPDATE_ODD,
                "delete odd", grp.DATA_DELETE_ODD);
        System.out.println("Server started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                String[] words = line.trim().split("\\s+");
                // "reset P" carries the partition list [P] and no matches.
                if (words[0].equals("reset") && words.length == 2) {
                    server.put(grp.DATA_RESET, new IndexedSnapshot(List.of(partition(words[1])), List.of()));
                } else if (words.length >= 4 && types.containsKey(words[0] + " " + words[1])) {
                    // A change carries an empty partition list and exactly one match.
                    server.put(types.get(words[0] + " " + words[1]), new IndexedSnapshot(List.of(), List.of(match(words))));
                } else {
                    throw new IllegalArgumentException("unknown change");
                }
                System.out.println("put " + line.trim());
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("Skipped malformed line: " + e.getMessage());
            }
        }
    }

    static void client(String configFile) {
        SportsFeedClient client = new SportsFeedClientFactory().create(configFile, "sportsFeedClientConfFile");
        if (client == null) {
            System.err.println("Cannot read " + configFile);
            return;
        }
        // Every callback of DeltaEventHandler is overridden, so each change the view delivers
        // prints one line. Events print their match id, and odds records go through describe.
        client.view(IBetMatch.class).register(new DeltaEventHandler<IBetMatch, IBetEvent, IBetRecord>() {
            public void onReset(Collection<PartitionKey> partitions) { System.out.println("reset " + partitions); }
            public void onRestore(Collection<PartitionKey> partitions) { System.out.println("restore " + partitions); }
            public void onInsertMatch(IBetMatch match) { System.out.println("insert match " + match.partitionKey() + " " + match.id()); }
            public void onUpdateMatch(IBetMatch match) { System.out.println("update match " + match.partitionKey() + " " + match.id()); }
            public void onDeleteMatch(IBetMatch match) { System.out.println("delete match " + match.partitionKey() + " " + match.id()); }
            public void onInsertEvent(IBetEvent event) { System.out.println("insert event " + event.matchId() + " " + event.id()); }
            public void onUpdateEvent(IBetEvent event) { System.out.println("update event " + event.matchId() + " " + event.id()); }
            public void onDeleteEvent(IBetEvent event) { System.out.println("delete event " + event.matchId() + " " + event.id()); }
            public void onInsertRecord(IBetRecord record) { System.out.println("insert odd " + describe(record)); }
            public void onUpdateRecord(IBetRecord record) { System.out.println("update odd " + describe(record)); }
            public void onDeleteRecord(IBetRecord record) { System.out.println("delete odd " + describe(record)); }
        });
        client.start();
    }

    static String describe(IBetRecord record) {
        // rate and rateId are only read through BetRecord, so this requires the record to be a
        // BetRecord.
        BetRecord odd = (BetRecord) record;
        return odd.matchId() + " " + odd.eventId() + " " + odd.id() + " " + odd.rate() + " " + odd.rateId();
    }

    static PartitionKey partition(String text) {
        // For example, "A_b_C" gives three parts. A source that itself holds an underscore gives
        // more than three parts and is rejected.
        String[] parts = text.split("_");
        if (parts.length != 3) {
            throw new IllegalArgumentException("partition must be SPORT_source_ODD");
        }
        return new PartitionKey(SportType.valueOf(parts[0]), parts[1], OddType.valueOf(parts[2]));
    }

    /**
     * Word positions: 2 is the partition, 3 the match id, 4 the event id. For an event, 5 is the
     * duration and 6 and 7 are the host and guest scores. For an odd, 5 is the record id, 6 the
     * rate and 7 the rate id. A match change reads nothing past word 3.
     */
    static BetMatch match(String[] words) {
        PartitionKey partition = partition(words[2]);
        BetMatch match = new BetMatch(words[3], partition);
        if (words[1].equals("event")) {
            match.putEvent(new BetEvent(words[3], words[4], new EventState(Long.parseLong(words[5]),
                    List.of(new TeamStats(Integer.parseInt(words[6])), new TeamStats(Integer.parseInt(words[7]))))));
        } else if (words[1].equals("odd")) {
            // words[2] has already passed partition() above, so parts has exactly three entries.
            // The record's source and odd type therefore always agree with the partition it is put
            // under.
            String[] parts = words[2].split("_");
            // The wrapping event has a null state. FSRepo applies an odds change only to the
            // records of a stored event, and stores this event itself only when none exists.
            match.putEvent(new BetEvent(words[3], words[4], null).putRecord(new BetRecord(words[3], words[4], words[5], parts[1],
                    OddType.valueOf(parts[2]), Double.parseDouble(words[6]), words[7])));
        }
        return match;
    }
}

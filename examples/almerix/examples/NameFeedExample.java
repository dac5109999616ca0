/*
 * Runs a name feed server or client, as picked by the command line. The server turns each line of
 * standard input into a batch of name records for one partition and puts the batch. The client
 * registers one printer per stream callback and starts. All parse errors in a line end up as
 * IllegalArgumentException, so one catch skips the whole line and reading goes on.
 */
package almerix.examples;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.namefeed.NameFeedServer;
import almerix.lib.namefeed.NameFeedServerFactory;
import almerix.lib.namefeed.NameOddType;
import almerix.lib.namefeed.NameRecord;
import almerix.lib.namefeed.client.NameFeedClient;
import almerix.lib.namefeed.client.NameFeedClientFactory;

/**
 * Example roles of the name feed.
 *
 * server CONFIG: serves the streams of CONFIG and reads one batch a line from standard input:
 * "SPORT_source_ODD id,league,host,guest,startTime;id,league,..." (no records after the key
 * empties the stream). A relay is a server whose config names an upstream.
 *
 * client CONFIG: prints each full, delete, reset and refresh it receives.
 */
public class NameFeedExample {

    public static void main(String[] args) throws IOException {
        if (args.length == 2 && args[0].equals("server")) {
            server(args[1]);
        } else if (args.length == 2 && args[0].equals("client")) {
            client(args[1]);
        } else {
            System.err.println("Usage: NameFeedExample server|client CONFIG");
        }
    }

    static void server(String configFile) throws IOException {
        NameFeedServer server = new NameFeedServerFactory().create(configFile, "nameFeedServerConfFile");
        System.out.println("Server started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                // Splitting at the first run of whitespace into at most two parts keeps the record
                // list whole. A line holding only the key gives one part and so an empty batch.
                String[] keyAndRecords = line.trim().split("\\s+", 2);
                String[] key = keyAndRecords[0].split("_");
                if (key.length != 3) {
                    throw new IllegalArgumentException("partition key must be SPORT_source_ODD");
                }
                // valueOf throws IllegalArgumentException for a name that is not a constant, so an
                // unknown sport or odd type reaches the catch below.
                PartitionKey partition = new PartitionKey(SportType.valueOf(key[0]), key[1], OddType.valueOf(key[2]));
                List<NameRecord> records = new ArrayList<>();
                // split(";") drops trailing empty strings, so a final semicolon is harmless. An
                // empty segment between two semicolons gives one field and is rejected.
                for (String text : keyAndRecords.length > 1 ? keyAndRecords[1].split(";") : new String[0]) {
                    String[] fields = text.split(",");
                    if (fields.length != 5) {
                        throw new IllegalArgumentException("record must be id,league,host,guest,startTime: " + text);
                    }
                    NameRecord record = new NameRecord();
                    record.setSource(key[1]);
                    record.setSportType(SportType.valueOf(key[0]));
                    // This converts the key's third part by name into NameOddType. A name that is
                    // not a NameOddType constant throws here even if OddType.valueOf accepted it
                    // above.
                    record.setOddType(NameOddType.valueOf(key[2]));
                    record.setOriginalEventId(fields[0].trim());
                    record.setLeague(fields[1].trim());
                    record.setHost(fields[2].trim());
                    record.setGuest(fields[3].trim());
                    // NumberFormatException is a subclass of IllegalArgumentException, so a
                    // non-numeric start time is also skipped as malformed.
                    record.setStartTime(Long.parseLong(fields[4].trim()));
                    // The epoch comes from the local clock at parse time. The same line entered
                    // twice therefore gives records that are not equal.
                    record.setEpoch(System.currentTimeMillis());
                    records.add(record);
                }
                Collection<NameRecord> previous = server.put(partition, records, 0);
                System.out.println("put " + partition + ", previous: " + previous);
            } catch (IllegalArgumentException e) {
                System.out.println("Skipped malformed line: " + e.getMessage());
            }
        }
    }

    static void client(String configFile) {
        // If create returns null, the client stops with a message instead of starting.
        NameFeedClient client = new NameFeedClientFactory().create(configFile, "namefeedClientConfFile");
        if (client == null) {
            System.err.println("Cannot read " + configFile);
            return;
        }
        client.onStreamFullNameFeed(printer("FULL"));
        client.onStreamDeleteNameFeed(printer("DELETE"));
        client.onStreamResetNameFeed(printer("RESET"));
        client.onStreamRefreshNameFeed(printer("REFRESH"));
        client.start();
    }

    /**
     * Each kind gets its own lambda that prefixes it. For example, a delete on stream s prints
     * "DELETE s " followed by the records.
     */
    static BiConsumer<String, Collection<NameRecord>> printer(String kind) {
        return (stream, records) -> System.out.println(kind + " " + stream + " " + records);
    }
}

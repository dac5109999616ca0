package almerix.lib.namefeed.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Streams a name feed server publishes, named "NF_<sport>_<source>_<odd>", and the level it
 * advertises them at.
 */
public class NameFeedConfig {

    List<String> streamName = new ArrayList<>();
    int level;

    public List<String> getStreamName() {
        return streamName;
    }

    public void setStreamName(List<String> streamName) {
        this.streamName = streamName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}

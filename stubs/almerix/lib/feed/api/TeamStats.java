// Stand-in for the maker's feed API library (not served by any registry).
package almerix.lib.feed.api;

import java.io.Serializable;

public class TeamStats implements Serializable {
    final int scores;

    public TeamStats(int scores) {
        this.scores = scores;
    }

    public int getScores() {
        return scores;
    }
}

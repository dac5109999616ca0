/*
 * Holds the two outcomes of one delta: records to send as full (insert/update) messages and
 * records to send as deletions.
 */
package almerix.lib.namefeed;

import java.util.Collection;

public class DeltaMessages {

    private Collection<NameRecord> fullDeltaMessage;
    private Collection<NameRecord> deleteMessage;

    /**
     * The second constructor argument becomes the delete collection returned by getDeleteMessage.
     */
    public DeltaMessages(Collection<NameRecord> fullDeltaMessage, Collection<NameRecord> partialDeltaMessage) {
        this.fullDeltaMessage = fullDeltaMessage;
        this.deleteMessage = partialDeltaMessage;
    }

    public Collection<NameRecord> getFullDeltaMessage() {
        return this.fullDeltaMessage;
    }

    public Collection<NameRecord> getDeleteMessage() {
        return this.deleteMessage;
    }

}

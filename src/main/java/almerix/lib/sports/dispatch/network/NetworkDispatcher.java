/*
 * Sends the feed messages of one stream to one network endpoint and logs what was sent. Each
 * Outgoing passed to handleMessage is wrapped according to its type. Indicator types get a wrapper
 * built per message type, and all other types wrap the data message itself. The stream name is
 * attached as meta information, the wrapper is sent, and then the message is described in the log.
 * Per-message details go to a logger chosen by the endpoint's username label, while markers and
 * TTL lines use the class logger. Initialization is reported as already complete.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.core.TTLOutgoing;
import almerix.lib.sports.core.TTLType;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.AbstractComparableEPDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkDispatcher extends AbstractComparableEPDispatcher{
    private static Logger log = LoggerFactory.getLogger(NetworkDispatcher.class);
    /**
     * Key under which the stream name is attached to every outgoing wrapper.
     */
    private StreamNameCode snCode;
    /**
     * Endpoint that receives every message from this dispatcher; getUsername casts it to
     * ServerEndPoint.
     */
    private IEndPoint ep ;

    @Inject
    public NetworkDispatcher(ScheduledExecutorService es, SportsFeedMessageGroup grp, StreamNameCode snCode, @Assisted IEndPoint ep, @Assisted String streamName) {
        super(streamName, grp, es);
        this.ep = ep;
        this.snCode = snCode;
    }


    @Override
    public String id(){
        return String.format("%s:%d:%s", ep.getPeerIp(), ep.getPeerPort(), getStream());
    }

    public String ip() {
        return String.format("%s", ep.getIdentifier());
    }

    /**
     * The cast means an endpoint that is not a ServerEndPoint throws ClassCastException. User "u1"
     * on identifier "x1" gives "u1.x1", and a missing username prints as "null".
     */
    public String getUsername() {
        return String.format("%s.%s", ((ServerEndPoint)ep).getData("username"), ep.getIdentifier());
    }


    @Override
    protected void handleMessage(Outgoing out) {
        try {
            MessageWrapper mw = null;
            if(grp.isIndicatorMessage(out.msgType())) {
                mw = generateWrapperForIndicatorMsg(out);
            } else {
                // Non-indicator messages must be DataMessageWrapper instances; any other Outgoing
                // fails this cast and ends up in the error log unsent.
                DataMessageWrapper deltaOut = (DataMessageWrapper) out;
                mw = new MessageWrapper(deltaOut, deltaOut.msgType());
            }
            // Attached after either branch, so every sent wrapper carries the stream name.
            mw.addMetaInformation(snCode, getStream());
            this.ep.send(mw);
            printMessage(out);
        } catch (Exception e) {
            log.error("Can not send snapshot.", e);
        }
}

    /**
     * Switch-filter status messages carry only their inner list of integers. TTL restore start
     * carries the whole data wrapper. Any other indicator carries an empty Object, so only its
     * message type reaches the peer.
     */
    private MessageWrapper generateWrapperForIndicatorMsg(Outgoing out) {
        DataMessageWrapper dataMessageWrapper = (DataMessageWrapper) out;
        MessageWrapper mw = null;
        if(grp.isSwitchFilterStatusMsg(out.msgType())) {
            mw = new MessageWrapper(((OutgoingImpl<List<Integer>>) dataMessageWrapper.getOutgoingMsg()).msg(), out.msgType());
        } else if (out.msgType() == grp.TTL_RESTORE_START){
            mw = new MessageWrapper(dataMessageWrapper, out.msgType());
        } else {
            mw = new MessageWrapper(new Object(), out.msgType());
        }
        return mw;
    }


    @Override
    public CompletableFuture<Boolean> isInitialized() {
        CompletableFuture<Boolean> ready = new CompletableFuture<>();
        ready.complete(true);
        return ready;
    }


    /**
     * TTL messages are checked before DeltaOutgoing and are logged by their partitions as TTL_REM
     * for removals or TTL_RES for anything else. Other delta messages are matched by message type
     * id to a label and a detail printer. Types that are not listed, and Outgoing of other
     * classes, produce no log line.
     */
    private void printMessage(Outgoing outGng) {
        if(outGng instanceof TTLOutgoing) {
            String identifier = "TTL";
            TTLOutgoing ts = (TTLOutgoing) outGng;
            if (ts.getTtlType() == TTLType.REMOVE){
                identifier = "TTL_REM";
            } else {
                identifier = "TTL_RES";
            }
            log.info("[{}][PK]{}", identifier, ts.delta().getPartitions());
        } else if(outGng instanceof DeltaOutgoing) {
            IndexedSnapshot ss = ((DeltaOutgoing) outGng).delta();
            if (outGng.msgType().id() == grp.DATA_RESET.id()) {
                String identifier = "RESET";
                printPartitionKeys(identifier, ss);
            } else if (outGng.msgType().id() == grp.ADMIN_REFRESH.id()) {
                String identifier = "REFRESH";
                printPartitionKeys(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_INSERT_MATCH.id()) {
                String identifier = "INSERT_MATCH";
                printPartitionKeys(identifier, ss);
                printMatch(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_UPDATE_MATCH.id()) {
                String identifier = "UPDATE_MATCH";
                printPartitionKeys(identifier, ss);
                printMatch(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_DELETE_MATCH.id()) {
                String identifier = "DELETE_MATCH";
                printPartitionKeys(identifier, ss);
                printMatch(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_INSERT_EVENT.id()) {
                String identifier = "INSERT_EVENT";
                printPartitionKeys(identifier, ss);
                printEventState(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_UPDATE_EVENT.id()) {
                String identifier = "UPDATE_EVENT";
                printPartitionKeys(identifier, ss);
                printEventState(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_DELETE_EVENT.id()) {
                String identifier = "DELETE_EVENT";
                printPartitionKeys(identifier, ss);
                printEventState(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_INSERT_ODD.id()) {
                String identifier = "INSERT_ODD";
                printPartitionKeys(identifier, ss);
                printRecord(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_UPDATE_ODD.id()) {
                String identifier = "UPDATE_ODD";
                printPartitionKeys(identifier, ss);
                printRecord(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_DELETE_ODD.id()) {
                String identifier = "DELETE_ODD";
                printPartitionKeys(identifier, ss);
                printRecord(identifier, ss);
            } else if (outGng.msgType().id() == grp.SWITCH_FILTER_START.id()) {
                // Filter-switch and full-snapshot markers log only their label, on the class
                // logger rather than the per-user one.
                log.info("[SWITCH_FILTER_START]");
            } else if (outGng.msgType().id() == grp.SWITCH_FILTER_END.id()) {
                log.info("[SWITCH_FILTER_END]");
            } else if (outGng.msgType().id() == grp.SWITCH_FILTER_FAIL.id()) {
                log.info("[SWITCH_FILTER_FAIL]");
            } else if (outGng.msgType().id() == grp.FULLSNAPSHOT_START.id()) {
                log.info("[FULLSNAPSHOT_START]");
            } else if (outGng.msgType().id() == grp.FULLSNAPSHOT_END.id()) {
                log.info("[FULLSNAPSHOT_END]");
            }

        }
    }


    /**
     * Reads stats entries 0 and 1 as host and guest scores. An event state with fewer than two
     * entries throws IndexOutOfBoundsException, which handleMessage catches after the message was
     * already sent.
     */
    private void printEventState(String identifier, IndexedSnapshot ss) {
        for (IBetMatch match : ss.matches()){
            Collection<? extends IBetEvent> events = match.events();
            for(IBetEvent event: events){
                LogUtil.getLogger(getUsername()).info("[{}] {}_{} duration : {} Host Score: {} Guest Score: {} to {}",
                    identifier, event.matchId(), event.id(),
                    event.eventState().duration(),
                    event.eventState().stats().get(0).getScores(),
                    event.eventState().stats().get(1).getScores(),
                    getUsername());
            }
        }
    }


    /**
     * Writes one line per match in the snapshot, naming only the match id and the receiving user
     * label.
     */
    private void printMatch(String identifier, IndexedSnapshot ss) {
        for (IBetMatch match : ss.matches()){
            LogUtil.getLogger(getUsername()).info("[{}] {} to {}", identifier, match.id(), getUsername());
        }
    }
    
    /**
     * Writes one line per odd record, naming match, event, record id, source and odd type joined
     * with underscores, for example "7_3_12_src_1X2".
     */
    private void printRecord(String identifier, IndexedSnapshot ss){
        for (IBetMatch match : ss.matches()){
            Collection<? extends IBetEvent> events = match.events();
            for(IBetEvent event: events){
                for(IBetRecord rec: event.records()){
                    LogUtil.getLogger(getUsername()).info("[{}] {}_{}_{}_{}_{} to {}", identifier, rec.matchId(), rec.eventId(), rec.id(), rec.source(), rec.oddType(), getUsername());
                }
            }
        }
    }

    /**
     * Writes the snapshot's partition keys once, before any per-item lines that the caller adds.
     */
    private void printPartitionKeys(String identifier, IndexedSnapshot ss) {
        LogUtil.getLogger(getUsername()).info("[{}][PK]{} to {}", identifier, ss.getPartitions().toString(), getUsername());
    }

}

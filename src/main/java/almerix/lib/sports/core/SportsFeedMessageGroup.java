/*
 * Defines the nineteen message classes of the sports feed group, with byte ids 0 to 18, and the
 * lookups other code uses to sort incoming and outgoing messages by class. Field initializers run
 * before the constructor body, so the constructor can place every class into an array in id order
 * and build two sets from them. classById indexes that array directly, and the two predicates test
 * membership in the sets. The group's own id is advertised with each stream by SportsFeedServer.
 */
package almerix.lib.sports.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.sports.codec.SportsMessageClass;

/**
 * Guice builds one instance per injector, so all code sharing that injector holds the same class
 * objects.
 */
@Singleton
public class SportsFeedMessageGroup implements IMessageGroup
{
    /**
     * Each class id is also its index in mClasses.
     */
    public final SportsMessageClass DATA_RESET = new SportsMessageClass(this, (byte) 0, true);
    public final SportsMessageClass ADMIN_REFRESH = new SportsMessageClass(this, (byte) 1, true);
    public final SportsMessageClass DATA_INSERT_MATCH = new SportsMessageClass(this, (byte) 2, true);
    public final SportsMessageClass DATA_UPDATE_MATCH = new SportsMessageClass(this, (byte) 3, true);
    public final SportsMessageClass DATA_DELETE_MATCH = new SportsMessageClass(this, (byte) 4, true);
    public final SportsMessageClass DATA_INSERT_EVENT = new SportsMessageClass(this, (byte) 5, true);
    public final SportsMessageClass DATA_UPDATE_EVENT = new SportsMessageClass(this, (byte) 6, true);
    public final SportsMessageClass DATA_DELETE_EVENT = new SportsMessageClass(this, (byte) 7, true);
    public final SportsMessageClass DATA_INSERT_ODD = new SportsMessageClass(this, (byte) 8, true);
    public final SportsMessageClass DATA_UPDATE_ODD = new SportsMessageClass(this, (byte) 9, true);
    public final SportsMessageClass DATA_DELETE_ODD = new SportsMessageClass(this, (byte) 10, true);
    /**
     * Switch-filter status messages carry the list of request ids they answer.
     */
    public final SportsMessageClass SWITCH_FILTER_START = new SportsMessageClass(this, (byte) 11, true);
    public final SportsMessageClass SWITCH_FILTER_END = new SportsMessageClass(this, (byte) 12, true);
    public final SportsMessageClass SWITCH_FILTER_FAIL = new SportsMessageClass(this, (byte) 13, true);
    /**
     * FULLSNAPSHOT_START, FULLSNAPSHOT_END and KEEP_ALIVE are the only classes built with false as
     * the last argument.
     */
    public final SportsMessageClass FULLSNAPSHOT_START = new SportsMessageClass(this, (byte) 14, false);
    public final SportsMessageClass FULLSNAPSHOT_END = new SportsMessageClass(this, (byte) 15, false);
    public final SportsMessageClass TTL_RESTORE_START = new SportsMessageClass(this, (byte) 16, true);
    /**
     * Sent by a consumer: a FilterData to switch to, and a keep-alive.
     */
    public final SportsMessageClass SWITCH_FILTER = new SportsMessageClass(this, (byte) 17, true);
    public final SportsMessageClass KEEP_ALIVE = new SportsMessageClass(this, (byte) 18, false);

    /**
     * Ordered by id, so classById can index it without a search.
     */
    final IMessageClass<?>[] mClasses;
    /**
     * The classes isIndicatorMessage reports true for.
     */
    final Set<IMessageClass<?>> indicators;
    final Set<IMessageClass<?>> switchFilterStatus;

    @Inject
    public SportsFeedMessageGroup()
    {
        // The order here must match the ids. A new class takes the next id and goes at the end, or
        // classById returns the wrong class for every id after it.
        mClasses = new IMessageClass[] { DATA_RESET, ADMIN_REFRESH, DATA_INSERT_MATCH, DATA_UPDATE_MATCH, DATA_DELETE_MATCH,
                DATA_INSERT_EVENT, DATA_UPDATE_EVENT, DATA_DELETE_EVENT, DATA_INSERT_ODD, DATA_UPDATE_ODD, DATA_DELETE_ODD,
                SWITCH_FILTER_START, SWITCH_FILTER_END, SWITCH_FILTER_FAIL, FULLSNAPSHOT_START, FULLSNAPSHOT_END,
                TTL_RESTORE_START, SWITCH_FILTER, KEEP_ALIVE };
        switchFilterStatus = Set.of(SWITCH_FILTER_START, SWITCH_FILTER_END, SWITCH_FILTER_FAIL);
        // Holds the three switch-filter status classes plus the two snapshot bounds and
        // TTL_RESTORE_START. The data classes, ADMIN_REFRESH, SWITCH_FILTER and KEEP_ALIVE are not
        // indicators.
        indicators = Set.of(SWITCH_FILTER_START, SWITCH_FILTER_END, SWITCH_FILTER_FAIL, FULLSNAPSHOT_START, FULLSNAPSHOT_END, TTL_RESTORE_START);
    }

    public List<IMessageClass<?>> allClasses()
    {
        // A fixed-size view over mClasses in id order, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(mClasses);
    }

    public IMessageClass<?> classById(byte id)
    {
        // For example, id 17 gives SWITCH_FILTER. Ids outside 0 to 18, including negative bytes,
        // throw ArrayIndexOutOfBoundsException.
        return mClasses[id];
    }

    /**
     * Messages that mark a point in the stream rather than carry a delta.
     */
    public boolean isIndicatorMessage(IMessageClass<?> msgType)
    {
        return indicators.contains(msgType);
    }

    public boolean isSwitchFilterStatusMsg(IMessageClass<?> msgType)
    {
        return switchFilterStatus.contains(msgType);
    }

    @Override
    public byte id()
    {
        // The group's id, distinct from the per-class ids above.
        return 20;
    }
}

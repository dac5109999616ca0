/*
 * Registers the four name-feed message classes under group id 30 and looks them up by their byte
 * id through an array indexed by that id. Each message class is built with this group and its id
 * during field initialization, which runs before the constructor body fills the lookup table.
 */
package almerix.lib.namefeed.message;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.namefeed.codec.NameDeleteMessageClass;
import almerix.lib.namefeed.codec.NameFullMessageClass;
import almerix.lib.namefeed.codec.NameRefreshMessageClass;
import almerix.lib.namefeed.codec.NameResetMessageClass;

@Singleton
public class NameFeedMessageGroup implements IMessageGroup
{

    public final NameFullMessageClass EVENT_FULL_NAME = new NameFullMessageClass(this, (byte) 0);

    public final NameDeleteMessageClass EVENT_DELETE_NAME = new NameDeleteMessageClass(this, (byte) 1);

    public final NameResetMessageClass EVENT_RESET_NAME = new NameResetMessageClass(this, (byte) 2);

    public final NameRefreshMessageClass EVENT_REFRESH_NAME = new NameRefreshMessageClass(this, (byte) 3);

    final IMessageClass<?>[] mClasses;

    @Inject
    public NameFeedMessageGroup()
    {

        // Field initializers have already run at this point, so all four classes exist.
        List<IMessageClass<?>> allClasses = Arrays.asList(EVENT_FULL_NAME, EVENT_DELETE_NAME, EVENT_RESET_NAME, EVENT_REFRESH_NAME);

        int largestId = allClasses.stream().map(IMessageClass::id).mapToInt(Byte::intValue).reduce(Integer::max).getAsInt();

        // With ids 0 to 3 the largest id is 3, so the array has length 4 and every slot is filled.
        this.mClasses = new IMessageClass[largestId + 1];

        allClasses.stream().forEach(mc -> mClasses[mc.id()] = mc);

    }

    public List<IMessageClass<?>> allClasses()
    {
        // Fixed-size list view backed by the lookup array.
        return Arrays.asList(mClasses);
    }

    public IMessageClass<?> classById(byte id)
    {
        // An id outside 0 to 3, including any negative byte, throws
        // ArrayIndexOutOfBoundsException.
        return mClasses[id];
    }

    @Override
    public byte id()
    {
        return 30;
    }

}

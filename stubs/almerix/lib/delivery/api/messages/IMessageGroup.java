// Stand-in for the maker's delivery transport library (not served by any registry).
package almerix.lib.delivery.api.messages;

import java.util.List;

/**
 * A family of message classes; its id names it on the wire.
 */
public interface IMessageGroup {
    byte id();

    List<IMessageClass<?>> allClasses();

    IMessageClass<?> classById(byte id);
}

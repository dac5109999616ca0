/*
 * Immutable holder naming the stream that a name reset applies to.
 */
package almerix.lib.namefeed.datastructure;

public class NameReset
{

    private final String stream;

    public NameReset(String stream)
    {
        this.stream = stream;
    }

    public String getStream()
    {
        return stream;
    }
}

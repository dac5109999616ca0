/*
 * Immutable holder naming the stream that a name refresh applies to.
 */
package almerix.lib.namefeed.datastructure;

public class NameRefresh
{

    private final String stream;
    
    public NameRefresh(String stream)
    {
        this.stream = stream;
    }

    public String getStream()
    {
        return stream;
    }
}

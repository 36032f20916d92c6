// Stand-in for the log transport's clock.
package unnamed;

public interface Clock
{
    long getTime();
}

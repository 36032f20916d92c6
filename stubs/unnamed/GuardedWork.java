// Stand-in for the log transport's unit of work that runs under the store's guard.
package unnamed;

public interface GuardedWork
{
    Object run();
}

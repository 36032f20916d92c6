// Stand-in for the log transport's uploader, which owns the event store.
package unnamed;

public final class StoreOwner
{
    public final EventStore store;

    public StoreOwner(EventStore store) {
        this.store = store;
    }
}

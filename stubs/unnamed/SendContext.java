// Stand-in for the log transport's context: the backend and priority that one upload job serves.
package unnamed;

public final class SendContext
{
    public final String backendName;
    public final int priority;

    public SendContext(String backendName, int priority) {
        this.backendName = backendName;
        this.priority = priority;
    }
}

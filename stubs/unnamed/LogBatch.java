// Stand-in for the log transport's batch of log requests sent in one upload.
package unnamed;

import java.util.List;

public final class LogBatch
{
    public final List<Object> logRequests;

    public LogBatch(List<Object> logRequests) {
        this.logRequests = logRequests;
    }
}

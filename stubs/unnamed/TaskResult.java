// Stand-in for the task library's Task, which no registry here serves: a task that has finished.
package unnamed;

public final class TaskResult
{
    private final boolean successful;
    private final Object result;
    private final Exception exception;

    public TaskResult(boolean successful, Object result, Exception exception) {
        this.successful = successful;
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * This returns the stored value even for a failed task, while the task library's getResult
     * throws RuntimeExecutionException then.
     */
    public Object getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}

// Stand-in for the task library's continuation: maps a finished task to the next one.
package unnamed;

public interface TaskContinuation
{
    Object handleFidError(TaskResult task);
}

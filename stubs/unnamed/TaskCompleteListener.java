// Stand-in for the task library's completion listener.
package unnamed;

public interface TaskCompleteListener
{
    void onComplete(TaskResult task);
}

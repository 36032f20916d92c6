// Plain stand-in for the log transport's upload job service that the scheduler names. The upload
// itself is MultiTaskHandler.sendRequest; this service only lets scheduled jobs name a component.
package unnamed;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UploadJobService extends JobService
{
    /**
     * This does no work, unlike the log transport's service, which starts an upload and returns
     * true.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

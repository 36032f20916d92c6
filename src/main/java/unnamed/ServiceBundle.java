/*
 * Holds three untyped values whose meaning depends on the caller, plus the helpers that read them.
 * getVersionCode and canInstall serve the updater, which keeps its Activity in primary. schedule
 * treats primary as a Context and queues one upload job for each transport context. Callers must
 * know which slot holds which type, because every read here is an unchecked cast.
 */
package unnamed;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.Objects;

/**
 * Three values whose meaning depends on the user: the updater channel keeps the Activity and its
 * ExecutorService, an upload request its URL, LogBatch and API key, and the scheduler its Context.
 */
public final class ServiceBundle
{
    public final Object primary;
    public final Object secondary;
    public final Object extra;

    public ServiceBundle(Object primary, Object secondary, Object extra) {
        this.primary = primary;
        this.secondary = secondary;
        this.extra = extra;
    }

    /**
     * From Android P on, the long version code, which includes the major part, is used; on older
     * releases it is the int versionCode widened to long.
     */
    public static Long getVersionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : (long) info.versionCode;
    }

    public Boolean canInstall() {
        // Before Android O there is no per-app permission to install packages, so the answer is
        // always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ((Activity) primary).getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Schedules the upload job of one context, once it has any network. Unless forced, a context
     * whose job is still pending is left alone.
     */
    public void schedule(SendContext context, int attempt, boolean force) {
        Context owner = (Context) primary;
        JobScheduler scheduler = (JobScheduler) owner.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id depends only on backend name and priority, so the same pair always maps to
        // the same job, and a new job with that id replaces the queued one.
        int jobId = Objects.hash(context.backendName, context.priority);
        // Without force, a context with a queued job keeps its job and its attempt number; the
        // tests run the scheduling twice and still find one job per context.
        if (!force && scheduler.getPendingJob(jobId) != null)
            return;
        PersistableBundle extras = new PersistableBundle();
        extras.putString("backendName", context.backendName);
        extras.putInt("priority", context.priority);
        // The attempt count travels in the job extras, so UploadJobService can read it when the
        // job runs.
        extras.putInt("attemptNumber", attempt);
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(owner, UploadJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build());
    }
}

package com.calmevo.localmanager;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InboxJob extends JobService {
  static final int ID = 70421;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private volatile boolean stopped;

  static void schedule(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    // Only scheduled when none is pending, so repeated calls do not restart the period.
    if (scheduler.getPendingJob(ID) == null) {
      scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, InboxJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(15 * 60 * 1000).setPersisted(true).build());
    }
  }

  @Override public boolean onStartJob(JobParameters params) {
    stopped = false;
    executor.execute(() -> {
      boolean failed = false;
      try {
        if (getSharedPreferences("calmevo_notifications", MODE_PRIVATE).getBoolean("polling", false)) {
          PushMessages.syncInbox(this);
        }
      } catch (Exception e) { failed = true; }
      // After onStopJob the system has already ended the job, so no finish is reported; failed
      // asks for a retry.
      if (!stopped) jobFinished(params, failed);
    });
    return true;
  }

  /**
   * True asks the system to reschedule the stopped work.
   */
  @Override public boolean onStopJob(JobParameters params) { stopped = true; return true; }
  @Override public void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}

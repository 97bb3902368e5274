/*
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (com.firebase.jobdispatcher.FirebaseJobDispatcher):
 * builds jobs and hands them to the driver.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        // Unlike the library, driver availability goes unchecked here; only the driver's result
        // decides.
        if (driver.schedule(job) != Driver.SCHEDULE_RESULT_SUCCESS) {
            throw new ScheduleFailedException("Failed to schedule job " + job.getTag());
        }
    }

    public int cancel(String tag) {
        return driver.cancel(tag);
    }

    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}

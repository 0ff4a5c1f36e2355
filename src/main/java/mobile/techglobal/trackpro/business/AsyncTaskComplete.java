/*
 * Callback given a task's result, which the caller must cast.
 */
package mobile.techglobal.trackpro.business;

public interface AsyncTaskComplete {
    void onTaskCompleted(Object result);
}

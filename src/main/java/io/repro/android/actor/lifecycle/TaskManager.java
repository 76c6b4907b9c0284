/*
 * Tracks the app's tasks by task id, each holding a stack of activity entries, and tells callers
 * whether an activity start or stop amounts to an app-wide event. A start pushes the activity onto
 * its task, creating the task if needed, and makes that task current; a stop removes it and
 * reports true when the current task becomes empty. Resume and pause change an entry's state and
 * tell the in-app message actor which resumed activity is newest. Starts in tasks that
 * ActivityManager.getAppTasks does not list are not counted.
 */
package io.repro.android.actor.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import io.repro.android.Assert;
import io.repro.android.L;
import io.repro.android.actor.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

public class TaskManager {

    /**
     * Entries are removed only when a start is found to belong to an unlisted task; tasks that
     * empty out stay in the list.
     */
    private final ArrayList<Task> taskList = new ArrayList<>();
    /**
     * Task of the most recent counted start; cleared only when a stop empties it.
     */
    private Task currentTask;

    public boolean onActivityStartedEventIndicatesAppGlobalEvent(Activity newlyStarted) {

        // Looked up before the unlisted-task check so a stale entry with this id can be dropped.
        Task task = findTaskById(newlyStarted.getTaskId());

        if (activityBelongsToAnotherDocumentSpawnTask(newlyStarted)) {
            if (task != null) {
                // Dropping the entry makes later stop, resume or pause events for this task id
                // fall into their not-found paths.
                taskList.remove(task);
            }
            L.Trace("TaskManager: ignore " + newlyStarted.getLocalClassName() + " (was push noti with url or belongs to another document of the same app)");
            return false;
        } else if (task == null) {
            task = new Task(newlyStarted.getTaskId());
            taskList.add(task);
            L.Trace("TaskManager: Adding new task(" + task.id + ") found");
        } else {
            // An existing task with an empty activity stack might belong to another application.
            if (task.activityCount() == 0) {
                L.Trace("TaskManager: found task(" + task.id + ") that has empty activity stack. This type of task might be associated with another application.");
            } else {
                L.Trace("TaskManager: Adding Activity (%s) to existing Task(%d)", newlyStarted.getLocalClassName(), task.id);
            }
        }

        // No duplicate check: starting the same activity again without a stop pushes a second
        // entry, and lookups find the top one.
        task.pushActivity(newlyStarted);

        if (currentTask != task) {
            L.Trace("TaskManager: Current main task switched to = " + task.id);
            currentTask = task;
        }

        return true;
    }

    /**
     * Example: current task 5 holds only A; stopping A leaves 0 entries, so currentTask becomes
     * null and true is returned. If another task had become current, emptying task 5 returns
     * false.
     */
    public boolean onActivityStoppedEventIndicatesAppGlobalEvent(Activity activity) {
        Task task = findTaskById(activity.getTaskId());
        if (task == null) {
            L.Trace("TaskManager: ignore " + activity.getLocalClassName() + " while stopping");
            return false;
        }
        task.removeActivity(activity);
        if (task.activityCount() <= 0 && currentTask == task) {
            L.Trace("TaskManager: Current running task lost all activities. (= no task anymore)");
            currentTask = null;
            return true;
        }
        return false;
    }

    public boolean onActivityResumedEventIndicatesAppGlobalEvent(Activity activity) {
        Task task = findTaskById(activity.getTaskId());
        if (task == null) {
            // Unlike a stop for an unknown task, which only traces, unknown tasks on resume and
            // pause report through Assert.assertFailed.
            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() + " while resuming");
            return false;
        }
        task.resumeActivity(activity);
        return true;
    }

    public boolean onActivityPausedEventIndicatesAppGlobalEvent(Activity activity) {
        Task task = findTaskById(activity.getTaskId());
        if (task == null) {
            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() + " while pausing");
            return false;
        }
        task.pauseActivity(activity);
        return true;
    }

    /**
     * True when no task is current, such as right after a stop cleared it, or when the current
     * task has no entries.
     */
    public boolean currentTaskDidNotBootAnotherActivity() {
        return currentTask == null || currentTask.activityCount() == 0;
    }

    private Task findTaskById(int id) {
        for (Task task : taskList) {
            if (task.id == id) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns false only when the id matches a task listed by getAppTasks; a SecurityException is
     * treated as an unlisted task, so the start is not counted.
     */
    private Boolean activityBelongsToAnotherDocumentSpawnTask(Activity activity) {
        int taskId = activity.getTaskId();
        try {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            for (ActivityManager.AppTask t : tasks) {
                if (t.getTaskInfo().id == taskId) {
                    return false;
                }
            }
            return true;
        } catch (SecurityException e) {
            L.Warn("activityBelongsToAnotherApplication exception", e);
            return true;
        }
    }

    private static final class Task {
        final int id;

        Task(int id) {
            this.id = id;
        }

        void pushActivity(Activity activity) {
            L.Trace("TaskManager.Task(" + id + "): push " + activity.getLocalClassName() + " to stack");
            activities.push(new ActivityContainer(activity));
        }

        /**
         * An activity without an entry in this task changes nothing and sends no notification.
         */
        void resumeActivity(Activity activity) {
            ActivityContainer container = findContainerByActivity(activity);
            if (container != null) {
                L.Trace("TaskManager.Task(" + id + "): resume " + activity.getLocalClassName());
                container.state = ActivityContainer.State.Resumed;
                updateFrontActivityOnInAppMsgActor();
            }
        }

        void pauseActivity(Activity activity) {
            ActivityContainer container = findContainerByActivity(activity);
            if (container != null) {
                L.Trace("TaskManager.Task(" + id + "): pause " + activity.getLocalClassName());
                container.state = ActivityContainer.State.Paused;
                updateFrontActivityOnInAppMsgActor();
            }
        }

        void removeActivity(Activity activity) {
            ActivityContainer container = findContainerByActivity(activity);
            if (container != null) {
                L.Trace("TaskManager.Task(" + id + "): remove " + activity.getLocalClassName() + " from stack");
                activities.remove(container);
            }
        }

        int activityCount() {
            return activities.size();
        }

        /**
         * Searches from the top of the stack, so the newest entry for a repeated activity wins.
         */
        private ActivityContainer findContainerByActivity(Activity activity) {
            ListIterator<ActivityContainer> li = activities.listIterator(activities.size());
            while(li.hasPrevious()) {
                ActivityContainer container = li.previous();
                if (container.activity.equals(activity)) {
                    return container;
                }
            }
            return null;
        }

        /**
         * Sends null when no entry is resumed, for example after pausing the only resumed
         * activity.
         */
        void updateFrontActivityOnInAppMsgActor() {
            ActivityContainer container = getNewestResumedActivity();
            Stage.stage().inAppMsg().activityInFrontChangedTo(
                    (container == null) ? null : container.activity);
        }

        /**
         * Example: stack [A Resumed, B Paused] with B on top returns A, because B is skipped for
         * not being Resumed.
         */
        ActivityContainer getNewestResumedActivity() {
            ListIterator<ActivityContainer> li = activities.listIterator(activities.size());
            while(li.hasPrevious()) {
                ActivityContainer container = li.previous();
                if (container.state == ActivityContainer.State.Resumed) {
                    return container;
                }
            }
            return null;
        }

        private final Stack<ActivityContainer> activities = new Stack<>();
    }

    private static final class ActivityContainer {
        enum State { Started, Resumed, Paused };

        Activity activity;
        /**
         * Starts as Started; resume and pause move it between Resumed and Paused, and nothing sets
         * it back to Started.
         */
        State state = State.Started;

        ActivityContainer(Activity activity) {
            this.activity = activity;
        }
    }
}

/*
 * Runs a workflow step tree through runFrom, which walks this step's chosen branch and then
 * recurses into its follow-up steps on the same thread. start wraps that in a daemon worker listed
 * in a shared set of running threads. Stopping is cooperative: cancel and killAll put a thread
 * into a second shared set that runFrom polls before the conditions, each action and each
 * follow-up. Before each step the position is committed to shared preferences, and a worker that
 * ends without being cancelled erases it, so only a stopped run leaves a record to resume.
 */
package com.mileren.wrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.condition.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One step of a workflow. Its conditions must all hold; then its actions run in order, else its
 * else (failed) actions. An action that returns false or throws ends its list and makes the
 * process fail. A process whose conditions held and whose actions all succeeded goes on with its
 * success processes, in the order they were added; otherwise with its failure processes. A process
 * with no condition holds. Follow-up processes run on the same thread, one after the other.
 * <p>
 * start runs a process on a thread of its own; run runs it on the calling thread. While it runs,
 * the "WRPPROC" shared preferences tell where it is: WRPPROC.Name (the process running),
 * WRPPROC.Cond (the branch: true for the actions, false for the else actions) and WRPPROC.Indx
 * (the index of the next action of that branch; -1 while the conditions are not checked yet). A
 * run that was stopped is resumed from there with resume(context, cond, index); the action that
 * was running when the app stopped (a restart, the game) counts as done.
 */
public class Process {

    private static final String TAG = "Process";

    public static final String PREFS = "WRPPROC";
    public static final String PREF_NAME = "WRPPROC.Name";
    public static final String PREF_COND = "WRPPROC.Cond";
    public static final String PREF_INDEX = "WRPPROC.Indx";

    // Threads running a process started with start, and those asked to stop.
    private static final Set<Thread> runningThreads = Collections.synchronizedSet(new HashSet<Thread>());
    /**
     * Only start's workers get flagged: cancel uses the thread field and killAll uses the running
     * set.
     */
    private static final Set<Thread> cancelledThreads = Collections.synchronizedSet(new HashSet<Thread>());

    private String name;
    private boolean enabled = true;
    private boolean backgroundProcess = false;
    private boolean visibleByUser = false;

    /**
     * Nulls never get into these lists, since every add method drops them.
     */
    private final ArrayList<Condition> conditions = new ArrayList<Condition>();
    private final ArrayList<Action> actions = new ArrayList<Action>();
    private final ArrayList<Action> elseActions = new ArrayList<Action>();
    private final ArrayList<Process> successProcesses = new ArrayList<Process>();
    private final ArrayList<Process> failureProcesses = new ArrayList<Process>();

    // The thread of the last start of this process.
    private volatile Thread thread;

    public Process() {
    }

    //---------------------------------------------
    // Building
    //---------------------------------------------

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A disabled process does nothing when run: no action and no follow-up process.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBackgroundProcess(boolean backgroundProcess) {
        this.backgroundProcess = backgroundProcess;
    }

    public void setVisibleByUser(boolean visibleByUser) {
        this.visibleByUser = visibleByUser;
    }

    /**
     * Adds a condition; all of them must hold. A null (a name missing from the configuration) is
     * kept out.
     */
    public void setCondition(Condition condition) {
        if (condition != null) {
            conditions.add(condition);
        }
    }

    /**
     * Adds an action run when the conditions hold.
     */
    public void addAction(Action action) {
        if (action != null) {
            actions.add(action);
        }
    }

    /**
     * Adds an action run when the conditions do not hold.
     */
    public void addElseAction(Action action) {
        if (action != null) {
            elseActions.add(action);
        }
    }

    /**
     * Adds a process run after success; several run in the order they were added.
     */
    public void setSuccessProcess(Process process) {
        if (process != null) {
            successProcesses.add(process);
        }
    }

    /**
     * Adds a process run after failure; several run in the order they were added.
     */
    public void setFailureProcess(Process process) {
        if (process != null) {
            failureProcesses.add(process);
        }
    }

    /**
     * Returns the live list, so changes affect later runs; runFrom iterates over a copy.
     */
    public ArrayList<Process> getSuccessProcesses() {
        return successProcesses;
    }

    public ArrayList<Process> getFailureProcesses() {
        return failureProcesses;
    }

    //---------------------------------------------
    // Running
    //---------------------------------------------

    /**
     * Runs the process and its follow-ups on the calling thread.
     */
    public void run(Context context) throws Exception {
        // Unlike start, it neither registers the thread for killAll nor clears the record at the
        // end. On a start worker, it stops when that worker is cancelled.
        runFrom(context, true, -1);
    }

    /**
     * Runs the process from the start on a thread of its own.
     */
    public void start(Context context) {
        start(context, true, -1);
    }

    /**
     * Runs the process on a thread of its own, from action index of the branch cond (see the class
     * comment); index -1 starts by checking the conditions.
     */
    public void start(final Context context, final boolean cond, final int index) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Registered from inside the worker, so the entry is exactly the thread that polls
                // isCancelled.
                Thread current = Thread.currentThread();
                runningThreads.add(current);
                try {
                    runFrom(context, cond, index);
                    // Skipped for a cancelled worker, so its record survives for resume.
                    if (!isCancelled()) {
                        // Finished: a later start begins from the first process again.
                        clearPosition(context);
                    }
                } catch (Throwable t) {
                    // Reached only by throwables that runFrom does not catch, such as an Error
                    // from an action; the record is then left in place.
                    Log.w(TAG, "process " + name + " stopped: " + t);
                } finally {
                    // Removing both entries as the worker ends keeps the shared sets from growing.
                    runningThreads.remove(current);
                    cancelledThreads.remove(current);
                }
            }
        }, "Process-" + name);
        // The app's life is its activities', not its workflow threads'.
        worker.setDaemon(true);
        // Replaces any earlier worker: cancel and isAlive then see only this one, and an older
        // worker that is still running can be stopped only by killAll.
        thread = worker;
        worker.start();
    }

    /**
     * Starts the process unless it is already running.
     */
    public void launch(Context context) {
        // Only the last worker of this instance is checked; a separate Process object with the
        // same name is not seen.
        if (!isAlive()) {
            start(context);
        }
    }

    /**
     * Goes on with a run that was stopped, as recorded in WRPPROC (see the class comment).
     */
    public void resume(Context context, boolean cond, int index) {
        // With an index past the end of the branch no action runs, and the follow-ups are picked
        // directly: success processes for cond true, failure processes for false.
        start(context, cond, index);
    }

    public boolean isAlive() {
        // One read of the volatile field, so the null check and isAlive test the same thread.
        Thread current = thread;
        return current != null && current.isAlive();
    }

    /**
     * Stops the thread of the last start of this process before its next condition, action or
     * follow-up process; interrupt also wakes it from a wait or sleep.
     */
    public void cancel(boolean interrupt) {
        Thread current = thread;
        if (current != null && current.isAlive()) {
            cancelledThreads.add(current);
            // A process cancelling itself is not interrupted; it ends at its next check instead.
            if (interrupt && current != Thread.currentThread()) {
                current.interrupt();
            }
        }
    }

    /**
     * Stops every running process, waking those that wait or sleep (the calling thread goes on
     * with what it is doing).
     */
    public static void killAll() {
        Thread[] threads;
        synchronized (runningThreads) {
            // A snapshot under the set's lock, so workers that end meanwhile and remove themselves
            // don't disturb the loop.
            threads = runningThreads.toArray(new Thread[0]);
        }
        for (Thread running : threads) {
            // Flagged before the interrupt, so the worker's InterruptedException handler sees the
            // cancellation and ends quietly instead of logging a failure.
            cancelledThreads.add(running);
            if (running != Thread.currentThread()) {
                running.interrupt();
            }
        }
    }

    /**
     * Stops every running process before the app ends.
     */
    public static void shutdown() {
        // Does not wait for the workers to end; being daemon threads, they don't hold the process
        // open.
        killAll();
    }

    private static boolean isCancelled() {
        // The flag belongs to the thread, so run called on a flagged worker stops as well.
        return cancelledThreads.contains(Thread.currentThread());
    }

    private void runFrom(Context context, boolean cond, int index) {
        // Checked before anything is recorded, so a disabled or cancelled process also skips its
        // follow-ups.
        if (!enabled || isCancelled()) {
            return;
        }
        boolean held = cond;
        int first = index;
        // With index -1, (true, -1) is recorded before the conditions, so a stop during them
        // resumes by checking again; first then becomes 0.
        if (first < 0) {
            savePosition(context, true, -1);
            held = checkConditions(context);
            first = 0;
        }
        // On resume, the saved cond picks the branch without checking the conditions again.
        ArrayList<Action> branch = held ? actions : elseActions;
        boolean succeeded = true;
        for (int i = first; i < branch.size(); i++) {
            if (isCancelled()) {
                return;
            }
            Action action = branch.get(i);
            // Saved as i + 1 before the action runs. With actions A, B and C, a stop during B
            // leaves index 2, and resume runs only C.
            savePosition(context, held, i + 1);
            try {
                if (!action.execute2(context)) {
                    succeeded = false;
                }
            } catch (InterruptedException e) {
                if (isCancelled()) {
                    return;
                }
                Log.w(TAG, name + ": action " + action.getName() + " interrupted");
                succeeded = false;
            } catch (Exception e) {
                Log.w(TAG, name + ": action " + action.getName() + " failed: " + e);
                succeeded = false;
            }
            if (!succeeded) {
                break;
            }
        }
        // The else branch always leads to the failure processes, even when all its actions
        // succeed; a process whose conditions held and that has no actions goes on to its success
        // processes.
        ArrayList<Process> next = (held && succeeded) ? successProcesses : failureProcesses;
        // Iterates a copy, so follow-ups added while this loop runs wait for the next run.
        for (Process process : new ArrayList<Process>(next)) {
            if (isCancelled()) {
                return;
            }
            // Follow-ups always start fresh with index -1 on this thread, so a long chain deepens
            // the stack, and the record then names the follow-up.
            process.runFrom(context, true, -1);
        }
    }

    /**
     * True when every condition holds; a condition that throws does not hold.
     */
    private boolean checkConditions(Context context) {
        // Checked in order; the first condition that is false or throws stops the check, and later
        // conditions are not evaluated.
        for (Condition condition : conditions) {
            try {
                if (!condition.evaluate(context)) {
                    return false;
                }
            } catch (Exception e) {
                Log.w(TAG, name + ": condition " + condition.getName() + " failed: " + e);
                return false;
            }
        }
        return true;
    }

    private void savePosition(Context context, boolean cond, int index) {
        // Without a name or a context nothing is recorded, and any earlier record stays as it was.
        if (name == null || context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_NAME, name);
        editor.putBoolean(PREF_COND, cond);
        editor.putInt(PREF_INDEX, index);
        // commit writes synchronously, so the record is stored before the action starts, even if
        // the process dies during that action.
        editor.commit();
    }

    /**
     * Forgets the recorded position, so the next start runs the workflow from its first process.
     */
    public static void clearPosition(Context context) {
        if (context == null) {
            return;
        }
        // Static and independent of any Process, so it clears whichever process name was recorded.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.remove(PREF_NAME);
        editor.remove(PREF_COND);
        editor.remove(PREF_INDEX);
        editor.commit();
    }
}

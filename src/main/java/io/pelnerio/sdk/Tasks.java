package io.pelnerio.sdk;

import java.lang.reflect.Method;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Waits for the result of a task handed over through reflection: a Play-services-like task
 * (isComplete(), getResult()) or a java.util.concurrent.Future. Never throws.
 */
final class Tasks {
    private Tasks() {}

    /** The task's result, or null when the task is null, unknown, failed or not done in time. */
    static Object await(Object task, long timeoutMs) {
        if (task == null) return null;
        try {
            if (task instanceof Future) {
                return ((Future<?>) task).get(Math.max(0L, timeoutMs), TimeUnit.MILLISECONDS);
            }
            Method isComplete = task.getClass().getMethod("isComplete");
            Method getResult = task.getClass().getMethod("getResult");
            // Task implementations are often non-public classes whose public methods reflection
            // refuses to call without this.
            isComplete.setAccessible(true);
            getResult.setAccessible(true);
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            while (!Boolean.TRUE.equals(isComplete.invoke(task))) {
                if (System.nanoTime() - deadline >= 0) return null;
                Thread.sleep(10L);
            }
            // A failed or cancelled task throws from getResult, which ends as null here.
            return getResult.invoke(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable t) {
            return null;
        }
    }
}

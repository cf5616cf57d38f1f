/*
 * Runs code on the Swing event thread and hands its result or exception back to the calling
 * thread. run adapts a Runnable to call, which runs the code directly when already on the event
 * thread, because invokeAndWait throws there.
 */
package fr.zalvenex.mcpswing.runtime.service;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

public final class SwingEdt {
    private SwingEdt() {
    }

    public static void run(Runnable runnable) {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    public static <T> T call(Supplier<T> supplier) {
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        Holder<T> holder = new Holder<>();
        Holder<RuntimeException> errorHolder = new Holder<>();
        try {
            // RuntimeExceptions are caught inside the task and rethrown afterwards with their
            // original type and code; only other throwables reach the InvocationTargetException
            // branch.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    holder.value = supplier.get();
                } catch (RuntimeException exception) {
                    errorHolder.value = exception;
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SwingRuntimeException("EDT_INTERRUPTED", "Interrupted while waiting for the EDT.");
        } catch (InvocationTargetException e) {
            throw new SwingRuntimeException("EDT_FAILURE", "Failed to execute operation on the EDT.");
        }
        if (errorHolder.value != null) {
            throw errorHolder.value;
        }
        return holder.value;
    }

    /**
     * Mutable box written on the event thread and read only after invokeAndWait has returned.
     */
    private static final class Holder<T> {
        private T value;
    }
}

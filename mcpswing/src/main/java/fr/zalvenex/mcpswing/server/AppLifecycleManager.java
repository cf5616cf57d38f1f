/*
 * Starts a Swing application at most once per manager by calling its main method through
 * reflection on its own non-daemon thread. The caller is blocked until main returns and then for a
 * short while until a window shows. The launched flag is set before any work, so even a failed or
 * timed-out launch makes later calls answer already-launched. Failures from main are handed back
 * across threads through a latch and an atomic reference.
 */
package fr.zalvenex.mcpswing.server;

import fr.zalvenex.mcpswing.runtime.service.SwingRuntimeException;

import java.awt.Window;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

public final class AppLifecycleManager {
    public static final String DEFAULT_APP_MAIN_CLASS =
            "fr.zalvenex.swingdemo.annuairev2.app.AnnuaireDemoLauncherV2";

    /**
     * Flipped by compareAndSet, so among concurrent callers exactly one performs the launch; it is
     * never reset.
     */
    private final AtomicBoolean launched = new AtomicBoolean(false);
    /**
     * Volatile so the already-launched branch sees the value set on another thread. It can still
     * be null if a caller arrives between the flag flip and the assignment, which is why that
     * branch falls back to target.
     */
    private volatile String launchedAppMainClass;

    public Map<String, Object> launch(String appMainClass) {
        // Null or blank selects the default class; anything else is trimmed, so " com.x.Main "
        // becomes "com.x.Main".
        String target = appMainClass == null || appMainClass.isBlank() ? DEFAULT_APP_MAIN_CLASS : appMainClass.trim();
        if (launched.compareAndSet(false, true)) {
            RuntimeLog.info("Launching application on demand: " + target + ".");
            CountDownLatch mainInvocationFinished = new CountDownLatch(1);
            AtomicReference<Throwable> launchFailure = new AtomicReference<>();
            Thread appThread = new Thread(() -> {
                try {
                    launchReflectively(target);
                } catch (Throwable throwable) {
                    launchFailure.set(throwable);
                    // Recorded first and then rethrown, so the thread's uncaught handler also logs
                    // it.
                    throw throwable;
                } finally {
                    // Counted down in finally so the waiting caller is released whether main
                    // returns or throws.
                    mainInvocationFinished.countDown();
                }
            }, "mcp-swing-app-launcher");
            // As a non-daemon thread, an app main that keeps running keeps the JVM alive.
            appThread.setDaemon(false);
            appThread.setUncaughtExceptionHandler((thread, throwable) ->
                    RuntimeLog.error("Application thread failed: " + thread.getName() + ".", throwable));
            appThread.start();
            launchedAppMainClass = target;
            // A main that takes longer than 5 seconds makes launch throw APP_LAUNCH_TIMEOUT even
            // though the app keeps starting.
            awaitMainInvocation(target, mainInvocationFinished, launchFailure);
            // If no window shows within 5 seconds, only a warning is logged and launch still
            // reports launched.
            awaitVisibleWindow(target);
            return Map.of(
                    "status", "launched",
                    "appMainClass", target);
        }
        RuntimeLog.info("Application launch skipped because app is already marked as running: " + launchedAppMainClass + ".");
        return Map.of(
                "status", "already-launched",
                "appMainClass", launchedAppMainClass == null ? target : launchedAppMainClass);
    }

    private static void launchReflectively(String appMainClass) {
        try {
            Class<?> type = Class.forName(appMainClass);
            Method mainMethod = type.getMethod("main", String[].class);
            // The cast to Object passes the empty array as the single String[] argument instead of
            // spreading it as zero varargs.
            mainMethod.invoke(null, (Object) new String[0]);
            RuntimeLog.info("Application main invoked successfully: " + appMainClass + ".");
        } catch (ReflectiveOperationException exception) {
            RuntimeLog.error("Failed to launch app main class " + appMainClass + ".", exception);
            throw new SwingRuntimeException("APP_LAUNCH_FAILED", "Failed to launch app main class " + appMainClass + ".");
        }
    }

    private static void awaitMainInvocation(String appMainClass,
                                             CountDownLatch finished,
                                             AtomicReference<Throwable> failure) {
        try {
            if (!finished.await(5, TimeUnit.SECONDS)) {
                throw new SwingRuntimeException("APP_LAUNCH_TIMEOUT",
                        "Timed out while waiting for app main class " + appMainClass + " to return.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new SwingRuntimeException("APP_LAUNCH_INTERRUPTED", "Interrupted while waiting for app startup.");
        }
        if (failure.get() != null) {
            Throwable throwable = failure.get();
            // Runtime exceptions, such as the APP_LAUNCH_FAILED from launchReflectively, are
            // rethrown unchanged; Errors and other throwables are reported as APP_LAUNCH_FAILED.
            if (throwable instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new SwingRuntimeException("APP_LAUNCH_FAILED", "Failed to launch app main class " + appMainClass + ".");
        }
    }

    private static void awaitVisibleWindow(String appMainClass) {
        // Polls every 50 ms against a deadline taken from nanoTime, which gives about 100 probes
        // over 5 seconds.
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (System.nanoTime() < deadlineNanos) {
            if (hasVisibleWindow()) {
                RuntimeLog.info("Application reported at least one visible window after launch: " + appMainClass + ".");
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new SwingRuntimeException("APP_LAUNCH_INTERRUPTED", "Interrupted while waiting for a visible window.");
            }
        }
        RuntimeLog.warn("No visible Swing window detected within startup timeout for " + appMainClass + ".");
    }

    private static boolean hasVisibleWindow() {
        // invokeAndWait cannot be called from the event dispatch thread, so in that case the check
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return computeVisibleWindow();
        }
        try {
            AtomicReference<Boolean> visible = new AtomicReference<>(Boolean.FALSE);
            SwingUtilities.invokeAndWait(() -> visible.set(computeVisibleWindow()));
            return visible.get();
        } catch (Exception exception) {
            RuntimeLog.error("Failed while probing visible windows after launch.", exception);
            return false;
        }
    }

    private static boolean computeVisibleWindow() {
        for (Window window : Window.getWindows()) {
            // isDisplayable skips disposed windows that getWindows still lists.
            if (window != null && window.isDisplayable() && window.isVisible()) {
                return true;
            }
        }
        return false;
    }
}

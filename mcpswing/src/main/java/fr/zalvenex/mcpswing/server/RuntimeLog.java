/*
 * Process-wide log of the server. Lines go to standard error, never to standard output, which
 * carries the MCP frames, and are also appended to a log file once setLogFile has named one.
 * summarize shortens any value to one line for a log entry.
 */
package fr.zalvenex.mcpswing.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

public final class RuntimeLog {
    private static final int SUMMARY_LIMIT = 300;

    private static volatile Path logFilePath;

    private RuntimeLog() {
    }

    /**
     * Later lines are appended to this file as well as written to standard error, its folder being
     * created here; null stops the file output.
     */
    public static void setLogFile(Path path) {
        if (path != null && path.getParent() != null) {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException exception) {
                System.err.println("Failed to create log folder " + path.getParent() + ": " + exception.getMessage());
            }
        }
        logFilePath = path;
    }

    public static String currentLogFilePath() {
        Path path = logFilePath;
        return path == null ? null : path.toString();
    }

    public static void info(String message) {
        write("INFO", message, null);
    }

    public static void warn(String message) {
        write("WARN", message, null);
    }

    public static void error(String message, Throwable throwable) {
        write("ERROR", message, throwable);
    }

    /**
     * Collapses whitespace runs, line breaks included, into one space and cuts the text at
     * SUMMARY_LIMIT characters, so a value never spans several log lines.
     */
    public static String summarize(Object value) {
        String text = String.valueOf(value).replaceAll("\\s+", " ").trim();
        return text.length() <= SUMMARY_LIMIT ? text : text.substring(0, SUMMARY_LIMIT) + "...";
    }

    private static synchronized void write(String level, String message, Throwable throwable) {
        StringBuilder entry = new StringBuilder()
                .append(Instant.now()).append(' ').append(level)
                .append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(message).append(System.lineSeparator());
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            entry.append(trace);
        }
        System.err.print(entry);
        System.err.flush();
        Path path = logFilePath;
        if (path == null) {
            return;
        }
        try {
            Files.writeString(path, entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            System.err.println("Failed to write log file " + path + ": " + exception.getMessage());
        }
    }
}

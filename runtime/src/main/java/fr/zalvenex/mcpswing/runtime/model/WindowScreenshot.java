/*
 * PNG-encoded capture of one window with its pixel width and height.
 */
package fr.zalvenex.mcpswing.runtime.model;

public record WindowScreenshot(String windowInstanceId, int width, int height, byte[] pngBytes) {
}

/*
 * Captures a registered window's current rendering as PNG bytes. capture looks the window up by id
 * in the shared WindowRegistry and checks that it is displayable, showing and has a positive size.
 * It then paints the window with printAll into an image of the same size and passes that image to
 * encodePng. Every failure raises a SwingRuntimeException with a code and the window id.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.model.WindowScreenshot;

import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

public final class WindowScreenshotService {
    private final WindowRegistry windowRegistry;

    public WindowScreenshotService(WindowRegistry windowRegistry) {
        this.windowRegistry = windowRegistry;
    }

    public WindowScreenshot capture(String windowInstanceId) {
        // The lookup, the checks and the painting all run inside the callable given to
        // SwingEdt.call, and its result is returned unchanged.
        return SwingEdt.call(() -> {
            Window window = windowRegistry.findWindow(windowInstanceId);
            if (!window.isDisplayable()) {
                throw new SwingRuntimeException(
                        "WINDOW_NOT_DISPLAYABLE",
                        "Window " + windowInstanceId + " is not displayable.",
                        Map.of("windowInstanceId", windowInstanceId)
                );
            }
            // Both checks must pass, so a window that was set visible but is not on screen is
            // rejected here too.
            if (!window.isShowing() || !window.isVisible()) {
                throw new SwingRuntimeException(
                        "WINDOW_NOT_VISIBLE",
                        "Window " + windowInstanceId + " is not visible.",
                        Map.of("windowInstanceId", windowInstanceId)
                );
            }

            int width = window.getWidth();
            int height = window.getHeight();
            // The BufferedImage constructor rejects non-positive dimensions, so for example a
            // 0x300 window stops here with width 0 and height 300 in the details.
            if (width <= 0 || height <= 0) {
                throw new SwingRuntimeException(
                        "WINDOW_INVALID_SIZE",
                        "Window " + windowInstanceId + " has invalid dimensions.",
                        Map.of("windowInstanceId", windowInstanceId, "width", width, "height", height)
                );
            }

            // A new ARGB image starts fully transparent, so any area printAll leaves unpainted
            // stays transparent in the PNG.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            try {
                window.printAll(graphics);
            } finally {
                // Disposing in finally releases the graphics context even if printAll throws.
                graphics.dispose();
            }

            return new WindowScreenshot(windowInstanceId, width, height, encodePng(image));
        });
    }

    private static byte[] encodePng(BufferedImage image) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // ImageIO.write returns false when no writer handles the format, and that case reports
            // the same error code as an IOException.
            if (!ImageIO.write(image, "png", outputStream)) {
                throw new SwingRuntimeException("PNG_ENCODING_FAILED", "Failed to encode screenshot as PNG.");
            }
            return outputStream.toByteArray();
        } catch (IOException exception) {
            throw new SwingRuntimeException("PNG_ENCODING_FAILED", "Failed to encode screenshot as PNG.");
        }
    }
}

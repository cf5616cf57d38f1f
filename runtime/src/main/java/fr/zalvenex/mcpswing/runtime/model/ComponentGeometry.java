/*
 * Parent-relative bounds, screen origin and centre click point, null when off screen, plus a
 * hittable flag.
 */
package fr.zalvenex.mcpswing.runtime.model;

public record ComponentGeometry(int x, int y, int width, int height, Integer screenX, Integer screenY,
                                Integer recommendedClickX, Integer recommendedClickY, boolean hittable) {
}

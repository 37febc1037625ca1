// Stand-in for close-pixelate (io.uuddlrlrba:close-pixelate, MIT, not served here): one layer of shapes, with the
// members the app calls. Each layer lays a grid of the given resolution over the picture and draws, per cell, a
// square, circle or diamond in the colour at the cell centre. size (default: the resolution), offset (default 0) and
// alpha (default 1) follow the original library's meaning; the app only sets the resolution.
package io.uuddlrlrba.closepixelate;

public class PixelateLayer {
    public enum Shape {
        Circle, Diamond, Square
    }

    final Shape shape;
    final float resolution;
    final float size;
    final float offsetX;
    final float offsetY;
    final float alpha;

    private PixelateLayer(Shape shape, float resolution, float size, float offsetX, float offsetY, float alpha) {
        this.shape = shape;
        this.resolution = resolution;
        this.size = size;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.alpha = alpha;
    }

    public static class Builder {
        private final Shape shape;
        private float resolution = 16;

        public Builder(Shape shape) {
            this.shape = shape;
        }

        /** Cell size in pixels; values below 1 count as 1. */
        public Builder setResolution(float resolution) {
            this.resolution = Math.max(1, resolution);
            return this;
        }

        public PixelateLayer build() {
            return new PixelateLayer(shape, resolution, resolution, 0, 0, 1f);
        }
    }
}

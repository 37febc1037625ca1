package quasanix.deviceinfo.views.tools.imagetoolkit.lowpoly;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Builds a low-poly rendering: points are taken where the Sobel edge strength is high (randomly sampled), plus some
 * random points and points along the border, then triangulated (Delaunay, JTS) and each triangle is filled flat
 * with the source colour under its centroid. Pure computation, safe to run on a worker thread.
 */
class LowpolyGenerator {
    /** Edge detection runs on a copy whose longer side is at most this many pixels. */
    private static final int WORK_SIZE = 512;
    /** Sobel magnitude (on 0-255 grey) above which a pixel counts as an edge. */
    private static final int EDGE_THRESHOLD = 60;

    /** Number of triangles of the last generate call. */
    int triangleCount;

    Bitmap generate(Bitmap source, int edgePoints, long seed) {
        int w = source.getWidth();
        int h = source.getHeight();
        float scale = Math.min(1f, WORK_SIZE / (float) Math.max(w, h));
        int sw = Math.max(3, Math.round(w * scale));
        int sh = Math.max(3, Math.round(h * scale));
        Bitmap small = Bitmap.createScaledBitmap(source, sw, sh, true);
        int[] px = new int[sw * sh];
        small.getPixels(px, 0, sw, 0, 0, sw, sh);
        int[] grey = new int[sw * sh];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            grey[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        }
        List<Integer> edges = new ArrayList<>();
        for (int y = 1; y < sh - 1; y++) {
            for (int x = 1; x < sw - 1; x++) {
                int i = y * sw + x;
                int gx = grey[i - sw + 1] + 2 * grey[i + 1] + grey[i + sw + 1]
                        - grey[i - sw - 1] - 2 * grey[i - 1] - grey[i + sw - 1];
                int gy = grey[i + sw - 1] + 2 * grey[i + sw] + grey[i + sw + 1]
                        - grey[i - sw - 1] - 2 * grey[i - sw] - grey[i - sw + 1];
                if (Math.sqrt(gx * gx + gy * gy) > EDGE_THRESHOLD) {
                    edges.add(i);
                }
            }
        }
        Random random = new Random(seed);
        List<Coordinate> sites = new ArrayList<>();
        // Random sample of the edge pixels (partial Fisher-Yates shuffle).
        int take = Math.min(edgePoints, edges.size());
        for (int k = 0; k < take; k++) {
            int j = k + random.nextInt(edges.size() - k);
            int i = edges.get(j);
            edges.set(j, edges.get(k));
            sites.add(new Coordinate((i % sw) / scale, (i / sw) / scale));
        }
        // Some points anywhere, so flat areas are split as well.
        for (int k = 0; k < edgePoints / 10 + 10; k++) {
            sites.add(new Coordinate(random.nextDouble() * (w - 1), random.nextDouble() * (h - 1)));
        }
        // The four corners and points along each side, so the triangles cover the whole picture.
        int steps = 10;
        for (int k = 0; k <= steps; k++) {
            double fx = (w - 1) * k / (double) steps;
            double fy = (h - 1) * k / (double) steps;
            sites.add(new Coordinate(fx, 0));
            sites.add(new Coordinate(fx, h - 1));
            sites.add(new Coordinate(0, fy));
            sites.add(new Coordinate(w - 1, fy));
        }
        DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
        builder.setSites(sites);
        Geometry triangles = builder.getTriangles(new GeometryFactory());

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(source.getPixel(w / 2, h / 2));
        Paint paint = new Paint();
        // No anti-aliasing: every pixel takes exactly one triangle's colour.
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        triangleCount = triangles.getNumGeometries();
        for (int t = 0; t < triangleCount; t++) {
            Coordinate[] c = triangles.getGeometryN(t).getCoordinates();
            double cx = (c[0].x + c[1].x + c[2].x) / 3;
            double cy = (c[0].y + c[1].y + c[2].y) / 3;
            int sx = (int) Math.min(Math.max(Math.round(cx), 0), w - 1);
            int sy = (int) Math.min(Math.max(Math.round(cy), 0), h - 1);
            paint.setColor(source.getPixel(sx, sy));
            path.reset();
            // Drawn to the far pixel edge so the right and bottom rows are covered too.
            path.moveTo(edge(c[0].x, w), edge(c[0].y, h));
            path.lineTo(edge(c[1].x, w), edge(c[1].y, h));
            path.lineTo(edge(c[2].x, w), edge(c[2].y, h));
            path.close();
            canvas.drawPath(path, paint);
        }
        return out;
    }

    private static float edge(double v, int size) {
        return v >= size - 1 ? size : (float) v;
    }
}

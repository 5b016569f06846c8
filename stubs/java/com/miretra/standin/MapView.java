/*
 * Stand-in for the Google Maps map view (Play services' map renderer, which cannot run here): a
 * blank area on which markers (a filled circle with its title) and route lines are drawn, fitted
 * to the area by their latitudes and longitudes. No tiles, no camera gestures.
 */
package com.miretra.standin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers and lines in lists and redraws after each change; onDraw fits every marker and
 * line point into the view inside a 40-pixel margin, with north at the top, and the getters return
 * copies of the lists.
 */
public class MapView extends View {

    /** A marker as shown: where, its title and its colour. */
    public static class Marker {
        public final double latitude;
        public final double longitude;
        public final String title;
        public final int color;

        Marker(double latitude, double longitude, String title, int color) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.title = title;
            this.color = color;
        }
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<List<double[]>> lines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xE4));
    }

    public void clear() {
        markers.clear();
        lines.clear();
        invalidate();
    }

    public void addMarker(double latitude, double longitude, String title, int color) {
        markers.add(new Marker(latitude, longitude, title, color));
        invalidate();
    }

    /** @param points each {latitude, longitude} */
    public void addLine(List<double[]> points) {
        lines.add(points);
        invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<List<double[]>> getLines() {
        return new ArrayList<>(lines);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        List<double[]> all = new ArrayList<>();
        for (Marker marker : markers) {
            all.add(new double[] { marker.latitude, marker.longitude });
        }
        for (List<double[]> line : lines) {
            all.addAll(line);
        }
        for (double[] point : all) {
            minLat = Math.min(minLat, point[0]);
            maxLat = Math.max(maxLat, point[0]);
            minLng = Math.min(minLng, point[1]);
            maxLng = Math.max(maxLng, point[1]);
        }
        float pad = 40f;
        float width = getWidth() - 2 * pad, height = getHeight() - 2 * pad;
        // Each axis is stretched to fill the view on its own, unlike a Google map's single scale
        // for both, so routes change shape with the view's proportions.
        double spanLat = Math.max(maxLat - minLat, 1e-6), spanLng = Math.max(maxLng - minLng, 1e-6);
        paint.setStrokeWidth(6f);
        paint.setColor(Color.rgb(0x33, 0x66, 0xCC));
        for (List<double[]> line : lines) {
            for (int i = 1; i < line.size(); i++) {
                canvas.drawLine(x(line.get(i - 1), minLng, spanLng, pad, width), y(line.get(i - 1), maxLat, spanLat, pad, height),
                        x(line.get(i), minLng, spanLng, pad, width), y(line.get(i), maxLat, spanLat, pad, height), paint);
            }
        }
        paint.setTextSize(28f);
        for (Marker marker : markers) {
            double[] point = { marker.latitude, marker.longitude };
            float x = x(point, minLng, spanLng, pad, width), y = y(point, maxLat, spanLat, pad, height);
            paint.setColor(marker.color);
            canvas.drawCircle(x, y, 14f, paint);
            paint.setColor(Color.BLACK);
            if (marker.title != null) {
                canvas.drawText(marker.title, x + 18f, y + 10f, paint);
            }
        }
    }

    private static float x(double[] point, double minLng, double spanLng, float pad, float width) {
        return pad + (float) ((point[1] - minLng) / spanLng * width);
    }

    private static float y(double[] point, double maxLat, double spanLat, float pad, float height) {
        return pad + (float) ((maxLat - point[0]) / spanLat * height);
    }
}

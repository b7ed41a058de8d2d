package com.BriteTor.Ta;

/**
 * One annotation stroke on the open page. Coordinates and width are in 1/10000 of the page's
 * width/height. Wire form (makeData; sent after a WORD length): Int type (1 = pen), Int colour
 * (ARGB), Int width, Int point count n, then n × (Int x, Int y), all little-endian.
 */
public class TFDraw {
    public final int color;
    public final int width;
    public final int[] points;

    public TFDraw(int color, int width, int[] points) {
        this.color = color;
        this.width = width;
        this.points = points;
    }

    public ByteBuffer makeData() {
        ByteBuffer b = new ByteBuffer(16 + points.length * 4);
        b.Write(1);
        b.Write(color);
        b.Write(width);
        b.Write(points.length / 2);
        for (int v : points) b.Write(v);
        return b;
    }

    /** Reads a WORD length and the stroke that follows it; null when the length is 0. */
    public static TFDraw read(TPacket p) throws Exception {
        if (p.readWORD() == 0) return null;
        p.readInt();
        int color = p.readInt();
        int width = p.readInt();
        int[] points = new int[p.readInt() * 2];
        for (int i = 0; i < points.length; i++) points[i] = p.readInt();
        return new TFDraw(color, width, points);
    }
}

/*
 * Holds a growable list of polygon vertices and answers area and point-in-polygon queries. add
 * keeps a copy of the first vertex in the slot after the last one, so area and contains2 can read
 * vertex i + 1 for every i below N without wrapping around.
 */
package misc;

import android.graphics.PointF;

public class Polygon {
    /**
     * N is the vertex count. add resizes before the array fills, so it always has room for N + 1
     * entries, and the extra slot holds the closing copy.
     */
    private int N = 0;
    private PointF[] vertices;

    public Polygon() {
        vertices = new PointF[4];
    }

    private void resize() {
        // Grows to 2N + 1 slots and copies indices 0 to N, the closing copy included; from 4
        // slots, N = 3 gives 7.
        PointF[] temp = new PointF[N * 2 + 1];
        for (int i = 0; i <= N; i++) {
            temp[i] = vertices[i];
        }
        vertices = temp;
    }

    public int size() {
        return N;
    }   // return number of vertices of the polygon

    public void add(PointF p) {
        if (N >= vertices.length - 1) resize();
        vertices[N++] = p;
        vertices[N] = vertices[0];
    }

    public double area() {
        double sum = 0.0;
        for (int i = 0; i < N; i++) {
            // Shoelace sum of consecutive cross products, so the sign depends on vertex order. The
            // square (0,0), (1,0), (1,1), (0,1) sums to 2, which gives area 1.
            sum = (vertices[i].x * vertices[i + 1].y)
                    + sum
                    - (vertices[i].y * vertices[i + 1].x);
        }
        return 0.5 * sum;
    }

    public boolean contains2(PointF p) {
        boolean flag = true;
        int i, j, count = 0;
        for (i = 0; i < N; ++i) {
            flag = true;
            j = i + 1;
            // Ray casting: count the edges that straddle p.y and cross to the right of p, and an
            // odd count means inside. The half-open y range stops a vertex on the ray from being
            // counted twice and excludes horizontal edges, so the division never sees zero.
            if (((vertices[i].y <= p.y && p.y < vertices[j].y)
                    || (vertices[j].y <= p.y && p.y < vertices[i].y))
                    && p.x < ((vertices[j].x - vertices[i].x)
                    * (p.y - vertices[i].y) / (vertices[j].y - vertices[i].y)
                    + vertices[i].x))
                count++;
        }
        if (count % 2 == 1)
            return flag;
        else
            return false;
    }

    @Override
    public String toString() {
        String s = "";
        if (N == 0)
            return "[ ]";
        s += "[ ";
        for (int i = 0; i <= N; i++) {
            s += vertices[i] + " ";
        }
        s += ("]");
        return s;
    }
}

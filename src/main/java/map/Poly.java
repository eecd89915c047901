/*
 * Holds an ordered list of PointF vertices and clips it in place to a RectF, swapping in a new
 * list after each rectangle side. clip runs four inline passes (right, left, bottom, top) for
 * either a closed polygon or an open line. clipPolyline chains clipPolylineToEdge over the top,
 * right, bottom and left sides, and each pass reads the list the previous one produced.
 * clipPolylineToEdge uses isInside, which picks the kept side from the direction of the edge
 * array, and computeIntersection for crossing points.
 */
package map;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class Poly {
	ArrayList<PointF> v = new ArrayList<PointF>();
	public void addVertex(PointF pt) { v.add(pt); }
	public void addVertex(float x, float y) { v.add(new PointF(x, y)); }
	public int size() { return v.size(); }
    public Poly() { }
    public Poly(int size) { v.ensureCapacity(size); }
    public PointF vertexAt(int i) { return v.get(i); }

    /**
     * Each pass keeps the points on the inner side of one rectangle side and inserts a crossing
     * point wherever an edge changes side. With isLine the walk covers only consecutive pairs
     * starting from vertex 0; otherwise it starts from the last vertex so the closing edge is
     * included. A pass that finds fewer than two vertices returns at once, which leaves the later
     * sides unclipped. Pieces of a line that leave and re-enter the rectangle end up in one vertex
     * list.
     */
    public void clip(boolean isLine, RectF r) {
        float xmin = r.left, ymin = r.top, xmax = r.right, ymax = r.bottom;
        // right edge (maxX)
        {
        	Poly res = new Poly();
        	int sidx = isLine? 1 : 0;
        	int n = size();
        	if (n < 2) return;
            PointF a, b = vertexAt(isLine? 0 : n-1);
            for (int i=sidx; i<n; ++i) {
            	a = b; b = vertexAt(i);
            	boolean aIns = a.x <= xmax, bIns = b.x <= xmax;
            	if (aIns && res.size() == 0) res.addVertex(a); // first inside vertex
            	// The divisor is never zero here: a and b lie on opposite sides of x = xmax, so
            	// a.x != b.x. Example: a=(0,0), b=(10,4), xmax=5 gives (5, 0 + 4*5/10) = (5,2).
            	if (aIns != bIns) res.addVertex(new PointF(xmax, a.y + (b.y - a.y) * (xmax - a.x) / (b.x - a.x))); // boundary
            	if (bIns) res.addVertex(b);
            }
        	v = res.v;
        }
        // left edge (minX)
        {
        	Poly res = new Poly();
        	int sidx = isLine? 1 : 0;
        	int n = size();
        	if (n < 2) return;
            PointF a, b = vertexAt(isLine? 0 : n-1);
            for (int i=sidx; i<n; ++i) {
            	a = b; b = vertexAt(i);
            	boolean aIns = a.x >= xmin, bIns = b.x >= xmin;
            	if (aIns && res.size() == 0) res.addVertex(a); // first inside vertex
            	if (aIns != bIns) res.addVertex(new PointF(xmin, a.y + (b.y - a.y) * (xmin - a.x) / (b.x - a.x))); // boundary
            	if (bIns) res.addVertex(b);
            }
        	v = res.v;
        }
        // bottom edge (maxY)
        {
        	Poly res = new Poly();
        	int sidx = isLine? 1 : 0;
        	int n = size();
        	if (n < 2) return;
            PointF a, b = vertexAt(isLine? 0 : n-1);
            for (int i=sidx; i<n; ++i) {
            	a = b; b = vertexAt(i);
            	boolean aIns = a.y <= ymax, bIns = b.y <= ymax;
            	if (aIns && res.size() == 0) res.addVertex(a); // first inside vertex
            	if (aIns != bIns) res.addVertex(new PointF(a.x + (b.x - a.x) * (ymax - a.y) / (b.y - a.y), ymax));
            	if (bIns) res.addVertex(b);
            }
        	v = res.v;
        }
        // top edge (minY)
        {
        	Poly res = new Poly();
        	int sidx = isLine? 1 : 0;
        	int n = size();
        	if (n < 2) return;
            PointF a, b = vertexAt(isLine? 0 : n-1);
            for (int i=sidx; i<n; ++i) {
            	a = b; b = vertexAt(i);
            	boolean aIns = a.y >= ymin, bIns = b.y >= ymin;
            	if (aIns && res.size() == 0) res.addVertex(a); // first inside vertex
            	if (aIns != bIns) res.addVertex(new PointF(a.x + (b.x - a.x) * (ymin - a.y) / (b.y - a.y), ymin));
            	if (bIns) res.addVertex(b);
            }
        	v = res.v;
        }
    }

    /**
     * Clips the vertices against one edge given as {x0, y0, x1, y1}, taking them pair by pair. A
     * segment's start point is added only while the result is still empty, so shared vertices are
     * not repeated. Returns null rather than an empty list when nothing survives, which also
     * happens with fewer than two vertices.
     */
    private ArrayList<PointF> clipPolylineToEdge(float[] edge) {
        ArrayList<PointF> res = new ArrayList<PointF>();
		int clippedPolylineEntries = 0;

        float x1,y1,x2,y2;
        float[] intersection;
        int size = v.size();

        for(int i =0; i < size-1 ; i ++){
            x1 = v.get(i).x;
            y1 = v.get(i).y;
            x2 = v.get(i+1).x;
            y2 = v.get(i+1).y;

			boolean isStartPointInside = isInside(x1, y1, edge);
            boolean isEndPointInside = isInside(x2, y2, edge);

            if(isStartPointInside) {
                if(clippedPolylineEntries == 0 ){
                    res.add(new PointF(x1, y1));
                    clippedPolylineEntries++;
                }

                if(isEndPointInside) {
                  res.add(new PointF(x2, y2));   //start to end
                    clippedPolylineEntries++;
                } else { // start-in end-out
                    intersection = computeIntersection(edge, x1,y1,x2,y2);
                    res.add(new PointF(intersection[0], intersection[1]));
                    clippedPolylineEntries++;
                }

            }  else if(isEndPointInside) {
                // start-out to end-in
                intersection = computeIntersection(edge, x1,y1,x2,y2);
                res.add(new PointF(intersection[0], intersection[1]));
                res.add(new PointF(x2, y2));
                clippedPolylineEntries+=2;
            }
        }
		if(clippedPolylineEntries == 0) {
            res = null;
        }
		

        return res;
    }

    /**
     * Solves the segment's line at the edge's y when the edge is horizontal, and at its x
     * otherwise. Example: edge y=0 and segment (0,-2) to (4,2) give x = (0+2)*(4/4)+0 = 2.
     */
    private static float[] computeIntersection (float[] edge, double x1, double y1, double x2, double y2){
        if(edge[1] == edge[3]){
            //horizontal edge
            return new float[]{(float) (((edge[1]-y1) * ((x2-x1)/(y2-y1)))+x1),edge[1]};
        } else {
            //vertical edge
            return  new float[]{edge[0], (float)(((edge[0]-x1) * ((y2-y1)/(x2-x1)))+y1)};
        }
    }

    // Return true if the point lies on the inner side of the clipping edge.
    private static boolean isInside (double x,double y,float[] edge){
        // The edge's direction picks the kept side. Increasing x keeps y >= edge y, decreasing x
        // keeps y <= edge y, increasing y keeps x <= edge x, decreasing y keeps x >= edge x, and a
        // zero-length edge throws. The edge order in clipPolyline depends on this.
        boolean res = false;
        if (edge[0] < edge[2]) // minY edge
           res = y >= edge[1];
        else if (edge[0] > edge[2]) // maxY edge
            res = y <= edge[1];
        else if (edge[1] < edge[3]) // maxX edge
          res  = x <= edge[0];
        else if(edge[1] > edge[3]) // minX edge
           res  = x >= edge[0];
        else throw new IllegalArgumentException();

        return res;
    }
    
    /**
     * A side that leaves nothing empties the polyline and stops the chain. A rectangle of zero
     * width or height yields a zero-length edge, so isInside can throw IllegalArgumentException.
     */
    void clipPolyline(RectF rc) {
    	// top edge (minY)
    	ArrayList<PointF> pts = clipPolylineToEdge(new float[]{rc.left, rc.top, rc.right, rc.top});
    	if (pts != null) {
    		v = pts;
    		// right edge (maxX)
    		pts = clipPolylineToEdge(new float[]{rc.right, rc.top, rc.right, rc.bottom });
    		if (pts != null) {
    			v = pts;
    			// bottom edge (maxY)
    			pts = clipPolylineToEdge(new float[]{rc.right, rc.bottom, rc.left, rc.bottom });
    			if (pts != null) {
    				v = pts;
    				// left edge (minX)
    				pts = clipPolylineToEdge(new float[]{rc.left, rc.bottom, rc.left, rc.top });
    				if (pts != null) {
    					v = pts;
    				} else v.clear();
    			} else v.clear();
    		} else v.clear();
    	} else v.clear();
    }
    
}

/*
 * Parses SVG sprite text, made of symbol elements that hold path elements, and renders one symbol
 * by id into an image view backed by a bitmap of a chosen size. open finds each symbol's id and
 * each path's d and fill attributes with regular expressions, and getdata splits every d value
 * into command letters with argument strings. The results go into two maps keyed by id that
 * getIcon later reads, so open must run first or getIcon returns a blank bitmap. getIcon scales
 * coordinates from a 1024-unit box, turns each path into an android Path through svgPaths (with
 * computeArc for arcs), and pairs each Path with a Paint. CanvasView then draws them once, when it
 * is built.
 */
package com.solveza.android.xframe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVGReader extends View {

    /**
     * Maps an id to its path elements in document order. Each path is a list of commands, and each
     * command is the letter alone or the letter followed by one raw argument string.
     */
    private HashMap<String, List<List<List<String>>>> svgDatas = new HashMap<>();
    /**
     * Maps an id to one fill string per path, in the same order as svgDatas, with "" where a path
     * has no fill. getIcon pairs the two lists by index.
     */
    private HashMap<String, List<String>> svgColors = new HashMap<>();

    public SVGReader(Context context) {
        super(context);
    }

    //打开文件
    public void open(String[] iconList) {
        // Uses the text held in XIcon, which is null until XIcon.set runs; open treats null as
        // empty text, so nothing is loaded.
        open(XIcon.get(), iconList);
    }

    //打开文件
    public void open(String svg, String[] iconList) {
        if (svg != null) {
            // Text containing "file:" is replaced by what XSystem.getFileString returns for it
            // before matching.
            if (svg.contains("file:")) {
                svg = XSystem.getFileString(svg);
            }
        } else {
            svg = "";
        }
        // The id group is either the requested ids joined as regex alternatives, used as written
        // without escaping, or any id at all. Without DOTALL, '.' does not cross line breaks, so a
        // symbol is found only if its text lies on one line and holds at least one path closed by
        // "></path>".
        String pattern = "<symbol id=\"(" + ((iconList != null && iconList.length > 0) ? XSystem.join(iconList, "|") : ".*?") + ")\".*?<path d=\"(.*?)\".*?></path>.*?symbol>";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(svg);
        while (m.find()) {
            String id = m.group(1);
            String str = m.group();
            // The whole matched symbol is scanned again so that every path inside it is read, not
            // only the first one.
            Pattern svgPattern = Pattern.compile("<path d=\"(.*?)\".*?</path>");
            Matcher svgMatcher = svgPattern.matcher(str);
            List<List<List<String>>> svgData = new ArrayList<>();
            List<String> svgColor = new ArrayList<>();
            while (svgMatcher.find()) {
                String color = svgMatcher.group();
                // The search runs only within one path's matched text, which starts at d=, so a
                // fill attribute is found only if it comes after d.
                Pattern p = Pattern.compile("fill=\"(.*?)\"");
                Matcher mc = p.matcher(color);
                // Paths without a fill attribute are drawn in getIcon's defColor.
                if (mc.find()) {
                    svgColor.add(mc.group(1));
                } else {
                    svgColor.add("");
                }
                svgData.add(getdata(svgMatcher.group(1)));
            }
            // put replaces any earlier data under the same id, whether it came from an earlier
            // match or an earlier open call; other ids loaded before are kept.
            svgDatas.put(id, svgData);
            svgColors.put(id, svgColor);
        }
    }

    //获取图标
    public CanvasView getIcon(int w, int h, String id) {
        return getIcon(w, h, id, "", "#000000");
    }

    //获取图标
    public CanvasView getIcon(int w, int h, String id, String color) {
        return getIcon(w, h, id, color, "#000000");
    }

    //获取图标
    public CanvasView getIcon(int w, int h, String id, String color, String defColor) {
        // With nothing loaded under id, a blank w x h bitmap is returned.
        if (svgDatas.get(id) == null) {
            return new CanvasView(this.getContext(), null, null, w, h);
        }
        // The scale makes the 1024-unit icon box fit the shorter side, so the shape stays in
        // proportion. For example, w = 48 and h = 64 give num = 0.046875, and 10 * num = 0.47 is
        // raised to the 1.0 minimum stroke width.
        float num = w < h ? w / 1024f : h / 1024f;
        float strokeWidth = 10f * num;
        if (strokeWidth < 1f) {
            strokeWidth = 1f;
        }
        List<List<List<String>>> svgData = svgDatas.get(id);
        List<Path> svgPaths = new ArrayList<>();
        List<String> svgColor = svgColors.get(id);
        List<Paint> svgPaints = new ArrayList<>();
        // One Path and one Paint are made per stored path, so svgPaints has the same length and
        // order as svgColor in the loop below.
        for (List<List<String>> svgD : svgData) {
            svgPaths.add(svgPaths(svgD, strokeWidth, num, color, defColor));
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(strokeWidth);
            svgPaints.add(paint);
        }
        int index;
        for (index = 0; index < svgColor.size(); index++) {
            // A non-empty color replaces every path's own fill, and defColor stands in for a
            // missing fill. Color.parseColor throws IllegalArgumentException on a string it cannot
            // read.
            svgPaints.get(index).setColor(Color.parseColor(!TextUtils.isEmpty(color) ? color : !TextUtils.isEmpty(svgColor.get(index)) ? svgColor.get(index) : defColor));
        }
        return new CanvasView(this.getContext(), svgPaths, svgPaints, w, h);
    }

    /**
     * Replays one path's commands into an android Path, scaling every coordinate by num. nx and ny
     * track the current point, cpx to cpy2 hold control points for the smooth curve forms, and x0
     * and y0 hold the start of the current subpath.
     */
    private Path svgPaths(List<List<String>> paths, float strokeWidth, float num, String color, String defColor) {
        Path path = new Path();
        float nx = 0.0F;
        float ny = 0.0F;
        float cpx = 0.0F;
        float cpy = 0.0F;
        float cpx2 = 0.0F;
        float cpy2 = 0.0F;
        float x0 = 0.0F;
        float y0 = 0.0F;
        // 1 after a cubic curve and 2 after a quadratic one, whose control point the smooth form
        // of the same kind reflects
        int lastCurve = 0;
        for (List<String> command : paths) {
            int i;
            String[] args = new String[0];
            if (command.size() > 1) {
                // Arguments are split on runs of spaces, so commas are not separators here, and
                // every token must parse as a float.
                args = command.get(1).trim().split(" +");
            }

            // The letter keeps the case it has in the path data: uppercase letters take absolute
            // coordinates and lowercase ones take offsets from the current point.
            switch (command.get(0)) {
                case "M":
                    i = 0;

                    // Arguments are read in pairs, so an odd count makes args[i + 1] throw
                    // ArrayIndexOutOfBoundsException.
                    while (i < args.length) {
                        nx = Float.parseFloat(args[i]) * num;
                        ny = Float.parseFloat(args[i + 1]) * num;
                        // The first pair starts a subpath, which x0 and y0 keep for a close. The
                        // pairs after it are implicit line-tos.
                        if (i == 0) {
                            path.moveTo(nx, ny);
                            x0 = nx;
                            y0 = ny;
                        } else {
                            path.lineTo(nx, ny);
                        }
                        i += 2;
                    }

                    lastCurve = 0;
                    break;
                case "m":
                    // Relative to the current point, which a close puts back at the subpath start.
                    for (i = 0; i < args.length; i += 2) {
                        nx += Float.parseFloat(args[i]) * num;
                        ny += Float.parseFloat(args[i + 1]) * num;
                        if (i == 0) {
                            path.moveTo(nx, ny);
                            x0 = nx;
                            y0 = ny;
                        } else {
                            path.lineTo(nx, ny);
                        }
                    }

                    lastCurve = 0;
                    break;
                case "L":
                    for (i = 0; i < args.length; i += 2) {
                        nx = Float.parseFloat(args[i]) * num;
                        ny = Float.parseFloat(args[i + 1]) * num;
                        path.lineTo(nx, ny);
                    }

                    lastCurve = 0;
                    break;
                case "l":
                    for (i = 0; i < args.length; i += 2) {
                        nx += Float.parseFloat(args[i]) * num;
                        ny += Float.parseFloat(args[i + 1]) * num;
                        path.lineTo(nx, ny);
                    }

                    lastCurve = 0;
                    break;
                case "H":
                    for (String arg : args) {
                        nx = Float.parseFloat(arg) * num;
                        path.lineTo(nx, ny);
                    }

                    lastCurve = 0;
                    break;
                case "h":
                    for (String arg : args) {
                        nx += Float.parseFloat(arg) * num;
                        path.lineTo(nx, ny);
                    }

                    lastCurve = 0;
                    break;
                case "V":
                    for (String arg : args) {
                        ny = Float.parseFloat(arg) * num;
                        path.lineTo(nx, ny);
                    }

                    lastCurve = 0;
                    break;
                case "v":
                    for (String arg : args) {
                        ny += Float.parseFloat(arg) * num;
                        path.lineTo(nx, ny);
                    }

                    lastCurve = 0;
                    break;
                case "C":
                    // Six values make one segment: two control points and then the end point. A
                    // longer run repeats the segment.
                    for (i = 0; i < args.length; i += 6) {
                        cpx = Float.parseFloat(args[i]) * num;
                        cpy = Float.parseFloat(args[i + 1]) * num;
                        cpx2 = Float.parseFloat(args[i + 2]) * num;
                        cpy2 = Float.parseFloat(args[i + 3]) * num;
                        nx = Float.parseFloat(args[i + 4]) * num;
                        ny = Float.parseFloat(args[i + 5]) * num;
                        path.cubicTo(cpx, cpy, cpx2, cpy2, nx, ny);
                    }

                    lastCurve = 1;
                    break;
                case "c":
                    for (i = 0; i < args.length; i += 6) {
                        // In the relative form, both control points are offsets from the start of
                        // the segment, which is why nx and ny are only moved after both controls
                        // have been read.
                        cpx = nx + Float.parseFloat(args[i]) * num;
                        cpy = ny + Float.parseFloat(args[i + 1]) * num;
                        cpx2 = nx + Float.parseFloat(args[i + 2]) * num;
                        cpy2 = ny + Float.parseFloat(args[i + 3]) * num;
                        nx += Float.parseFloat(args[i + 4]) * num;
                        ny += Float.parseFloat(args[i + 5]) * num;
                        path.cubicTo(cpx, cpy, cpx2, cpy2, nx, ny);
                    }

                    lastCurve = 1;
                    break;
                case "S":
                    i = 0;

                    while (i < args.length) {
                        float sx = Float.parseFloat(args[i]) * num;
                        float sy = Float.parseFloat(args[i + 1]) * num;
                        // After a command other than a cubic curve, the first control point is
                        // the current point itself.
                        if (i == 0 && lastCurve != 1) {
                            cpx2 = nx;
                        }
                        // The first control point reflects the previous second control point
                        // through the current point. For example, current point (10,10) and
                        // previous control (6,8) give (14,12).
                        cpx = nx * 2.0F - cpx2;
                        if (i == 0 && lastCurve != 1) {
                            cpy2 = ny;
                        }
                        cpy = ny * 2.0F - cpy2;
                        nx = Float.parseFloat(args[i + 2]) * num;
                        ny = Float.parseFloat(args[i + 3]) * num;
                        path.cubicTo(cpx, cpy, sx, sy, nx, ny);
                        i += 4;
                        // This segment's second control point is kept, so the next segment in the
                        // same run reflects it.
                        cpx2 = sx;
                        cpy2 = sy;
                    }

                    lastCurve = 1;
                    break;
                case "s":
                    i = 0;

                    while (i < args.length) {
                        float sx = nx + Float.parseFloat(args[i]) * num;
                        float sy = ny + Float.parseFloat(args[i + 1]) * num;
                        if (i == 0 && lastCurve != 1) {
                            cpx2 = nx;
                        }
                        cpx = nx * 2.0F - cpx2;
                        if (i == 0 && lastCurve != 1) {
                            cpy2 = ny;
                        }
                        cpy = ny * 2.0F - cpy2;
                        nx += Float.parseFloat(args[i + 2]) * num;
                        ny += Float.parseFloat(args[i + 3]) * num;
                        path.cubicTo(cpx, cpy, sx, sy, nx, ny);
                        i += 4;
                        cpx2 = sx;
                        cpy2 = sy;
                    }

                    lastCurve = 1;
                    break;
                case "Q":
                    // Four values make one segment: the control point and then the end point.
                    for (i = 0; i < args.length; i += 4) {
                        cpx = Float.parseFloat(args[i]) * num;
                        cpy = Float.parseFloat(args[i + 1]) * num;
                        nx = Float.parseFloat(args[i + 2]) * num;
                        ny = Float.parseFloat(args[i + 3]) * num;
                        path.quadTo(cpx, cpy, nx, ny);
                    }

                    lastCurve = 2;
                    break;
                case "q":
                    for (i = 0; i < args.length; i += 4) {
                        cpx = nx + Float.parseFloat(args[i]) * num;
                        cpy = ny + Float.parseFloat(args[i + 1]) * num;
                        nx += Float.parseFloat(args[i + 2]) * num;
                        ny += Float.parseFloat(args[i + 3]) * num;
                        path.quadTo(cpx, cpy, nx, ny);
                    }

                    lastCurve = 2;
                    break;
                case "T":
                    for (i = 0; i < args.length; i += 2) {
                        // The control point mirrors the previous quadratic control point through
                        // the current point, or is the current point after any other command.
                        if (i == 0 && lastCurve != 2) {
                            cpx = nx;
                            cpy = ny;
                        }
                        cpx = nx * 2.0F - cpx;
                        cpy = ny * 2.0F - cpy;
                        nx = Float.parseFloat(args[i]) * num;
                        ny = Float.parseFloat(args[i + 1]) * num;
                        path.quadTo(cpx, cpy, nx, ny);
                    }

                    lastCurve = 2;
                    break;
                case "t":
                    for (i = 0; i < args.length; i += 2) {
                        if (i == 0 && lastCurve != 2) {
                            cpx = nx;
                            cpy = ny;
                        }
                        cpx = nx * 2.0F - cpx;
                        cpy = ny * 2.0F - cpy;
                        nx += Float.parseFloat(args[i]) * num;
                        ny += Float.parseFloat(args[i + 1]) * num;
                        path.quadTo(cpx, cpy, nx, ny);
                    }

                    lastCurve = 2;
                    break;
                case "A":
                case "a":
                    // Seven values make one arc: the radii, the rotation, two flags and the end
                    // point. Any flag token other than "0" counts as true, and the rotation is in
                    // degrees and is not scaled.
                    for (i = 0; i < args.length; i += 7) {
                        double rx = Double.parseDouble(args[i]) * num;
                        double ry = Double.parseDouble(args[i + 1]) * num;
                        double xAxisRotation = Double.parseDouble(args[i + 2]);
                        boolean largeArc = !args[i + 3].equals("0");
                        boolean sweep = !args[i + 4].equals("0");
                        double endx = 0.0;
                        if (command.get(0).equals("a")) {
                            endx = nx;
                        }

                        endx += Double.parseDouble(args[i + 5]) * num;
                        double endy = 0.0;
                        if (command.get(0).equals("a")) {
                            endy = ny;
                        }

                        endy += Double.parseDouble(args[i + 6]) * num;
                        // The arc always runs from the current point. Only the end point differs
                        // between the absolute and relative forms.
                        HashMap<String, Float> map = computeArc(nx, ny, rx, ry, xAxisRotation, largeArc, sweep, endx, endy);
                        cpy = ny;
                        // Path.arcTo takes the bounding oval of the ellipse and the start and
                        // sweep angles in degrees, and it joins the current point to the arc's
                        // start with a line if they differ.
                        path.arcTo(new RectF(map.get("left"), map.get("top"), map.get("right"), map.get("bottom")), map.get("start"), map.get("extent"));
                        ny = (float) endy;
                        cpx = nx;
                        nx = (float) endx;
                    }

                    lastCurve = 0;
                    break;
                case "Z":
                case "z":
                    // Closing puts the current point back at the subpath start.
                    path.close();
                    nx = x0;
                    ny = y0;
                    break;
                default:
                    nx = 0.0F;
                    ny = 0.0F;
            }
        }

        return path;
    }

    /**
     * Turns an SVG arc, given by its end points, radii, rotation and flags, into the centred form
     * that Path.arcTo needs. The half distance between the end points is rotated into the
     * ellipse's own axes, the centre is solved there and rotated back, and the start and sweep
     * angles come from the vectors running from the centre to the two end points. svgPaths reads
     * only the keys left, top, right, bottom, start and extent from the result.
     */
    private HashMap<String, Float> computeArc(double startx, double starty, double rx, double ry, double xAxisRotation, boolean largeArcFlag, boolean sweepFlag, double endx, double endy) {
        double halfDx = (startx - endx) / 2.0D;
        double halfDy = (starty - endy) / 2.0D;
        double angle = Math.toRadians(xAxisRotation % 360.0D);
        double sinx = Math.sin(angle);
        double cosx = Math.cos(angle);
        double x1 = cosx * halfDx + sinx * halfDy;
        double y1 = cosx * halfDy + -sinx * halfDx;
        double radiusX = Math.abs(rx);
        double radiusY = Math.abs(ry);
        double radiusXSq = radiusX * radiusX;
        double radiusYSq = radiusY * radiusY;
        double x1Sq = x1 * x1;
        double y1Sq = y1 * y1;
        double lambda = x1Sq / radiusXSq + y1Sq / radiusYSq;
        // Radii too small to reach the end point are scaled up by sqrt(lambda) so the arc just
        // fits. For example, rx = ry = 1 with a half-distance of 2 gives lambda = 4, so both radii
        // become 2.
        if (lambda > 1.0D) {
            radiusX *= Math.sqrt(lambda);
            radiusY *= Math.sqrt(lambda);
            radiusXSq = radiusX * radiusX;
            radiusYSq = radiusY * radiusY;
        }

        // Rounding can push this slightly below zero when the radii were just scaled to fit, so it
        // is clamped to keep the square root real.
        double coef = (radiusXSq * radiusYSq - radiusXSq * y1Sq - radiusYSq * x1Sq) / (radiusXSq * y1Sq + radiusYSq * x1Sq);
        if (coef < 0.0D) {
            coef = 0.0D;
        }

        // Of the two ellipses that pass through both end points, the sign picks the centre whose
        // arc matches the pair of flags.
        coef = (largeArcFlag == sweepFlag ? -1.0D : 1.0D) * Math.sqrt(coef);
        double cx1 = radiusX * y1 / radiusY * coef;
        double cy1 = coef * -(radiusY * x1 / radiusX);
        double cx = (startx + endx) / 2.0D + (cosx * cx1 - sinx * cy1);
        double cy = (starty + endy) / 2.0D + (sinx * cx1 + cosx * cy1);
        double ux = (x1 - cx1) / radiusX;
        double uy = (y1 - cy1) / radiusY;
        double vx = (-x1 - cx1) / radiusX;
        double vy = (-y1 - cy1) / radiusY;
        double un = ux * ux + uy * uy;
        double startAngle = Math.toDegrees((uy < 0.0D ? -1.0D : 1.0D) * Math.acos(ux / Math.sqrt(un)));
        double sweepAngle = Math.toDegrees((ux * vy - uy * vx < 0.0D ? -1.0D : 1.0D) * Math.acos((ux * vx + uy * vy) / Math.sqrt(un * (vx * vx + vy * vy))));
        // The sweep's sign is made to follow sweepFlag. For example, a computed -90 degrees with
        // sweepFlag true becomes 270, and 90 degrees with sweepFlag false becomes -270.
        if (!sweepFlag && sweepAngle > 0.0D) {
            sweepAngle -= 360.0D;
        } else if (sweepFlag && sweepAngle < 0.0D) {
            sweepAngle += 360.0D;
        }

        // Both angles are kept strictly between -360 and 360.
        sweepAngle %= 360.0D;
        startAngle %= 360.0D;
        HashMap<String, Float> arc = new HashMap<>();
        arc.put("startX", (float) startx);
        arc.put("startY", (float) starty);
        arc.put("endX", (float) endx);
        arc.put("endY", (float) endy);
        arc.put("left", (float) (cx - radiusX));
        arc.put("top", (float) (cy - radiusY));
        arc.put("right", (float) (cx + radiusX));
        arc.put("bottom", (float) (cy + radiusY));
        arc.put("start", (float) startAngle);
        arc.put("extent", (float) sweepAngle);
        return arc;
    }

    /**
     * Truncates toward zero rather than rounding. For example, 3.14159 with place 2 gives 314.159,
     * cut to 314 and then 3.14, and -1.239 gives -1.23. Float precision limits how exact the
     * result is.
     */
    public double toFixed(float num, int place) {
        double i = Math.pow(10, place);
        return (int) (num * i) / i;
    }

    /**
     * Euclidean distance between the two points, for example 5 for (0,0) and (3,4).
     */
    public float toDistance(PointF p1, PointF p2) {
        float x = p1.x - p2.x;
        float y = p1.y - p2.y;
        return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    public PointF[] towPRGetCircleCenter(PointF p1, PointF p2, float r) {
        double x2;
        double y2;
        double slope = p2.x == p1.x ? 0.0D : (p2.y - p1.y) / (p2.x - p1.x);
        double x1;
        double y1;
        if (Math.abs(slope) < 0.1D) {
            x1 = (p1.x + p2.x) / 2.0F;
            x2 = (p1.x + p2.x) / 2.0F;
            y1 = p1.y + Math.sqrt(r * r - (p1.x - p2.x) * (p1.x - p2.x) / 4.0F);
            y2 = p2.y - Math.sqrt(r * r - (p1.x - p2.x) * (p1.x - p2.x) / 4.0F);
            if (x1 == x2) {
                y1 = p1.y;
                y2 = p1.y;
            }
        } else {
            // A centre lies on the perpendicular bisector of p1 and p2, which passes through their
            // midpoint (mx, my) with slope -1/slope.
            slope = -1.0D / slope;
            double mx = (p1.x + p2.x) / 2.0F;
            double my = (p1.y + p2.y) / 2.0F;
            // Points on the bisector at distance r from p1 satisfy (1 + s^2)(x - mx)^2 = r^2 -
            // d^2, where s is the bisector slope and d is half the p1 to p2 distance. Expanding
            // that gives A, B and C.
            double A = slope * slope + 1.0D;
            double B = -2.0D * mx - slope * slope * (p1.x + p2.x);
            double C = mx * mx + slope * slope * (p1.x + p2.x) * (p1.x + p2.x) / 4.0D - (r * r - ((mx - p1.x) * (mx - p1.x) + (my - p1.y) * (my - p1.y)));
            // D is negative when r is shorter than half the distance between the points, and then
            // Math.sqrt gives NaN for both centres.
            double D = B * B - 4.0D * A * C;
            x1 = (-1.0D * B + Math.sqrt(D)) / (2.0D * A);
            x2 = (-1.0D * B - Math.sqrt(D)) / (2.0D * A);
            y2 = slope * x2 - slope * mx + my;
            y1 = slope * x1 - slope * mx + my;
        }

        return new PointF[]{new PointF((float) x1, (float) y1), new PointF((float) x2, (float) y2)};
    }

    /**
     * Splits a d attribute into commands, each a list of its letter plus, if present, one string
     * of all the characters up to the next letter. For example, "M1 2L3 4" gives [M, "1 2"] and
     * [L, "3 4"].
     */
    private List<List<String>> getdata(String svgdata) {
        List<String> parts = new ArrayList<>();
        List<List<String>> commands = new ArrayList<>();
        List<String> command = new ArrayList<>();
        // A command is only emitted when the next letter arrives, so the appended "z" only ends
        // the last real command: it stays buffered and is never emitted. A space is put before
        // each minus sign so "10-5" splits as "10 -5", and "e -" is joined back so that exponents
        // such as 1e-5 stay whole.
        String svgstr = (svgdata + "z").replace("-", " -").replace("e -", "e-");
        char[] svgd = svgstr.toCharArray();
        String argument = "";
        for (char c : svgd) {
            String action = this.checkAction(c);
            // Characters before the first M or m are dropped, because checkAction reports both as
            // "M" and parts stays empty until then.
            if (action.equals("M") || parts.size() >= 1) {
                if (!action.equals("") && parts.size() > 0) {
                    // The empty sentinel flushes the argument characters gathered in the loop
                    // below. The first part is the letter, and every later non-empty character is
                    // joined into one argument string.
                    parts.add("");

                    for (String part : parts) {
                        if (!parts.get(0).equals(part) && !part.equals("")) {
                            argument = argument + part;
                        } else {
                            if (!argument.equals("")) {
                                command.add(argument);
                                argument = "";
                            }

                            if (!part.equals("")) {
                                command.add(part);
                            }
                        }
                    }

                    commands.add(command);
                    parts = new ArrayList<>();
                    command = new ArrayList<>();
                }

                parts.add(String.valueOf(c));
            }
        }

        return commands;
    }

    /**
     * Returns the uppercase form of any of the ten SVG path command letters, in either case, and
     * "" for every other character, including the 'e' in exponents.
     */
    private String checkAction(Character action) {
        HashMap<String, Boolean> as = new HashMap<>();
        as.put("M", true);
        as.put("L", true);
        as.put("H", true);
        as.put("V", true);
        as.put("C", true);
        as.put("S", true);
        as.put("Q", true);
        as.put("T", true);
        as.put("A", true);
        as.put("Z", true);
        String key = action.toString().toUpperCase();
        if (as.get(key) != null) {
            return key;
        }
        return "";
    }

    /**
     * Holds one sprite text for the whole process, read by open(String[]). It must be set before
     * that call loads anything.
     */
    public static class XIcon {
        private static String svg;

        public static String get() {
            return svg;
        }

        public static void set(String s) {
            svg = s;
        }
    }

    /**
     * Renders once, in the constructor, into a w x h ARGB_8888 bitmap and shows it as its image,
     * so later changes to the paths or paints have no effect. Bitmap.createBitmap throws
     * IllegalArgumentException when w or h is not positive.
     */
    @SuppressLint("ViewConstructor")
    public static class CanvasView extends AppCompatImageView {
        /**
         * Null when the view was built with the constructor that takes only a context.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        private List<Path> paths;
        private List<Paint> paints;
        private Bitmap bitmap;

        public CanvasView(Context context) {
            super(context);
        }

        public CanvasView(Context context, List<Path> paths, List<Paint> paints, int w, int h) {
            super(context);
            this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas mc = new Canvas(this.bitmap);
            // Null lists, as passed for an unknown id, leave the new bitmap blank. A path with no
            // Paint at the same index is skipped.
            if (paths != null && paints != null) {
                int index = 0;

                for (Path path : paths) {
                    if (index < paints.size()) {
                        mc.drawPath(path, paints.get(index));
                    }
                    ++index;
                }
            }
            this.setImageBitmap(this.bitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }
}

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
     * Icon id, then one entry per path, then one entry per command, each as [letter, argument
     * string].
     */
    private HashMap<String, List<List<List<String>>>> svgDatas = new HashMap<>();
    /**
     * Icon id, then one fill string per path, in the same order as svgDatas.
     */
    private HashMap<String, List<String>> svgColors = new HashMap<>();

    public SVGReader(Context context) {
        super(context);
    }

    //打开文件
    public void open(String[] iconList) {
        open(XIcon.get(), iconList);
    }

    //打开文件
    public void open(String svg, String[] iconList) {
        if (svg != null) {
            // A string containing "file:" is replaced by what XSystem.getFileString returns for
            // it. A null source becomes empty, so nothing matches and nothing is stored.
            if (svg.contains("file:")) {
                svg = XSystem.getFileString(svg);
            }
        } else {
            svg = "";
        }
        // Ids are joined into a regex alternation as given, so regex characters in an id keep
        // their regex meaning. A null or empty list matches every symbol. Without DOTALL, "."
        // stops at line breaks, so a symbol and its paths must sit on one line. A symbol with no
        // <path d=...></path> is not matched.
        String patten = "<symbol id=\"(" + ((iconList != null && iconList.length > 0) ? XSystem.join(iconList, "|") : ".*?") + ")\".*?<path d=\"(.*?)\".*?></path>.*?symbol>";
        Pattern r = Pattern.compile(patten);
        Matcher m = r.matcher(svg);
        while (m.find()) {
            String id = m.group(1);
            String str = m.group();
            Pattern svgPattern = Pattern.compile("<path d=\"(.*?)\".*?</path>");
            Matcher svgMatcher = svgPattern.matcher(str);
            List<List<List<String>>> svgData = new ArrayList<>();
            List<String> svgColor = new ArrayList<>();
            while (svgMatcher.find()) {
                String color = svgMatcher.group();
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
            // A repeated id overwrites the earlier entry, and entries from earlier calls are kept.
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
        // Coordinates are scaled as if the icon spans 1024 units, fitted to the smaller side. For
        // w=48, h=64 this gives num = 0.046875 and a stroke of 0.47, which is raised to the
        // 1-pixel floor.
        float num = w < h ? w / 1024f : h / 1024f;
        float strokeWidth = 10f * num;
        if (strokeWidth < 1f) {
            strokeWidth = 1f;
        }
        svgDatas.get(id).size();
        List<List<List<String>>> svgData = svgDatas.get(id);
        List<Path> svgPaths = new ArrayList<>();
        List<String> svgColor = svgColors.get(id);
        List<Paint> svgPains = new ArrayList<>();
        for (List<List<String>> svgD : svgData) {
            svgPaths.add(svgPaths(svgD, strokeWidth, num, color, defColor));
            Paint pain = new Paint();
            pain.setAntiAlias(true);
            pain.setStrokeWidth(strokeWidth);
            svgPains.add(pain);
        }
        int index;
        // Colors and paths are collected together per path match in open, so index i of both lists
        // belongs to the same path.
        for (index = 0; index < svgColor.size(); index++) {
            // A non-empty color replaces every path's own fill, and defColor stands in for a
            // missing fill. Color.parseColor throws IllegalArgumentException on a string it cannot
            // read.
            svgPains.get(index).setColor(Color.parseColor(!TextUtils.isEmpty(color) ? color : !TextUtils.isEmpty(svgColor.get(index)) ? svgColor.get(index) : defColor));
        }
        return new CanvasView(this.getContext(), svgPaths, svgPains, w, h);
    }

    /**
     * nx and ny track the current point in scaled pixels. Each case consumes its arguments in
     * fixed-size groups and updates that point.
     */
    private Path svgPaths(List<List<String>> paths, float strokeWidth, float num, String color, String defColor) {
        Path p = new Path();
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
        int bc = 0;
        for (List<String> pbs : paths) {
            int i;
            String[] pb = new String[0];
            if (pbs.size() > 1) {
                // Arguments are split on runs of spaces, so commas are not separators here, and
                // every token must parse as a float.
                pb = pbs.get(1).trim().split(" +");
            }

            float nx1;
            switch (pbs.get(0)) {
                case "M":
                    i = 0;

                    while (i < pb.length) {
                        nx1 = Float.parseFloat(pb[i]) * num;
                        ny = Float.parseFloat(pb[i + 1]) * num;
                        // The first pair starts a subpath, which x0 and y0 keep for a close. The
                        // pairs after it are implicit line-tos.
                        if (i == 0) {
                            p.moveTo(nx1, ny);
                            x0 = nx1;
                            y0 = ny;
                        } else {
                            p.lineTo(nx1, ny);
                        }
                        nx = nx1;
                        i += 2;
                    }

                    bc = 0;
                    break;
                case "m":
                    // Relative to the current point, which a close puts back at the subpath start.
                    for (i = 0; i < pb.length; i += 2) {
                        nx += Float.parseFloat(pb[i]) * num;
                        ny += Float.parseFloat(pb[i + 1]) * num;
                        if (i == 0) {
                            p.moveTo(nx, ny);
                            x0 = nx;
                            y0 = ny;
                        } else {
                            p.lineTo(nx, ny);
                        }
                    }

                    bc = 0;
                    break;
                case "L":
                    for (i = 0; i < pb.length; i += 2) {
                        nx = Float.parseFloat(pb[i]) * num;
                        ny = Float.parseFloat(pb[i + 1]) * num;
                        p.lineTo(nx, ny);
                    }

                    bc = 0;
                    break;
                case "l":
                    for (i = 0; i < pb.length; i += 2) {
                        nx += Float.parseFloat(pb[i]) * num;
                        ny += Float.parseFloat(pb[i + 1]) * num;
                        p.lineTo(nx, ny);
                    }

                    bc = 0;
                    break;
                case "H":
                    for (String pbi : pb) {
                        nx1 = Float.parseFloat(pbi) * num;
                        p.lineTo(nx1, ny);
                        nx = nx1;
                    }

                    bc = 0;
                    break;
                case "h":
                    for (String pbi : pb) {
                        nx += Float.parseFloat(pbi) * num;
                        p.lineTo(nx, ny);
                    }

                    bc = 0;
                    break;
                case "V":
                    for (String pbi : pb) {
                        nx1 = Float.parseFloat(pbi) * num;
                        p.lineTo(nx, nx1);
                        ny = nx1;
                    }

                    bc = 0;
                    break;
                case "v":
                    for (String pbi : pb) {
                        ny += Float.parseFloat(pbi) * num;
                        p.lineTo(nx, ny);
                    }

                    bc = 0;
                    break;
                case "C":
                    for (i = 0; i < pb.length; i += 6) {
                        cpx = Float.parseFloat(pb[i]) * num;
                        cpy = Float.parseFloat(pb[i + 1]) * num;
                        cpx2 = Float.parseFloat(pb[i + 2]) * num;
                        cpy2 = Float.parseFloat(pb[i + 3]) * num;
                        nx = Float.parseFloat(pb[i + 4]) * num;
                        ny = Float.parseFloat(pb[i + 5]) * num;
                        p.cubicTo(cpx, cpy, cpx2, cpy2, nx, ny);
                    }

                    bc = 1;
                    break;
                case "c":
                    for (i = 0; i < pb.length; i += 6) {
                        cpx = nx + Float.parseFloat(pb[i]) * num;
                        cpy = ny + Float.parseFloat(pb[i + 1]) * num;
                        cpx2 = nx + Float.parseFloat(pb[i + 2]) * num;
                        cpy2 = ny + Float.parseFloat(pb[i + 3]) * num;
                        nx += Float.parseFloat(pb[i + 4]) * num;
                        ny += Float.parseFloat(pb[i + 5]) * num;
                        p.cubicTo(cpx, cpy, cpx2, cpy2, nx, ny);
                    }

                    bc = 1;
                    break;
                case "S":
                    i = 0;

                    while (i < pb.length) {
                        float sx = Float.parseFloat(pb[i]) * num;
                        float sy = Float.parseFloat(pb[i + 1]) * num;
                        // After a command other than a cubic curve, the first control point is
                        // the current point itself.
                        if (i == 0 && bc != 1) {
                            cpx2 = nx;
                        }
                        // Smooth curve: the first control point mirrors the previous second
                        // control point through the current point. With the current point at
                        // (10,10) and the previous control at (6,8), the mirror is (14,12).
                        cpx = nx * 2.0F - cpx2;
                        if (i == 0 && bc != 1) {
                            cpy2 = ny;
                        }
                        cpy = ny * 2.0F - cpy2;
                        nx = Float.parseFloat(pb[i + 2]) * num;
                        ny = Float.parseFloat(pb[i + 3]) * num;
                        p.cubicTo(cpx, cpy, sx, sy, nx, ny);
                        i += 4;
                        cpx2 = sx;
                        cpy2 = sy;
                    }

                    bc = 1;
                    break;
                case "s":
                    i = 0;

                    while (i < pb.length) {
                        float sx = nx + Float.parseFloat(pb[i]) * num;
                        float sy = ny + Float.parseFloat(pb[i + 1]) * num;
                        if (i == 0 && bc != 1) {
                            cpx2 = nx;
                        }
                        cpx = nx * 2.0F - cpx2;
                        if (i == 0 && bc != 1) {
                            cpy2 = ny;
                        }
                        cpy = ny * 2.0F - cpy2;
                        nx += Float.parseFloat(pb[i + 2]) * num;
                        ny += Float.parseFloat(pb[i + 3]) * num;
                        p.cubicTo(cpx, cpy, sx, sy, nx, ny);
                        i += 4;
                        cpx2 = sx;
                        cpy2 = sy;
                    }

                    bc = 1;
                    break;
                case "Q":
                    for (i = 0; i < pb.length; i += 4) {
                        cpx = Float.parseFloat(pb[i]) * num;
                        cpy = Float.parseFloat(pb[i + 1]) * num;
                        nx = Float.parseFloat(pb[i + 2]) * num;
                        ny = Float.parseFloat(pb[i + 3]) * num;
                        p.quadTo(cpx, cpy, nx, ny);
                    }

                    bc = 2;
                    break;
                case "q":
                    for (i = 0; i < pb.length; i += 4) {
                        cpx = nx + Float.parseFloat(pb[i]) * num;
                        cpy = ny + Float.parseFloat(pb[i + 1]) * num;
                        nx += Float.parseFloat(pb[i + 2]) * num;
                        ny += Float.parseFloat(pb[i + 3]) * num;
                        p.quadTo(cpx, cpy, nx, ny);
                    }

                    bc = 2;
                    break;
                case "T":
                    for (i = 0; i < pb.length; i += 2) {
                        // The control point mirrors the previous quadratic control point through
                        // the current point, or is the current point after any other command.
                        if (i == 0 && bc != 2) {
                            cpx = nx;
                            cpy = ny;
                        }
                        cpx = nx * 2.0F - cpx;
                        cpy = ny * 2.0F - cpy;
                        nx = Float.parseFloat(pb[i]) * num;
                        ny = Float.parseFloat(pb[i + 1]) * num;
                        p.quadTo(cpx, cpy, nx, ny);
                    }

                    bc = 2;
                    break;
                case "t":
                    for (i = 0; i < pb.length; i += 2) {
                        if (i == 0 && bc != 2) {
                            cpx = nx;
                            cpy = ny;
                        }
                        cpx = nx * 2.0F - cpx;
                        cpy = ny * 2.0F - cpy;
                        nx += Float.parseFloat(pb[i]) * num;
                        ny += Float.parseFloat(pb[i + 1]) * num;
                        p.quadTo(cpx, cpy, nx, ny);
                    }

                    bc = 2;
                    break;
                case "A":
                case "a":
                    for (i = 0; i < pb.length; i += 7) {
                        double rx = Double.parseDouble(pb[i]) * num;
                        double ry = Double.parseDouble(pb[i + 1]) * num;
                        double xAxisRotation = Double.parseDouble(pb[i + 2]);
                        // Any flag text other than "0" counts as set.
                        boolean bb1 = !pb[i + 3].equals("0");
                        boolean bb2 = !pb[i + 4].equals("0");
                        double point1x = 0.0;
                        // Only the lowercase form adds the current point to the end point.
                        if (pbs.get(0).equals("a")) {
                            point1x = nx;
                        }

                        point1x += Double.parseDouble(pb[i + 5]) * num;
                        double point1y = 0.0;
                        if (pbs.get(0).equals("a")) {
                            point1y = ny;
                        }

                        point1y += Double.parseDouble(pb[i + 6]) * num;
                        // The arc is computed from the current point before nx and ny advance to
                        // the end point.
                        HashMap<String, Float> map = computeArc(nx, ny, rx, ry, xAxisRotation, bb1, bb2, point1x, point1y);
                        cpy = ny;
                        p.arcTo(new RectF(map.get("left"), map.get("top"), map.get("right"), map.get("bottom")), map.get("start"), map.get("extent"));
                        ny = (float) point1y;
                        cpx = nx;
                        nx = (float) point1x;
                    }

                    bc = 0;
                    break;
                case "Z":
                case "z":
                    // Closing puts the current point back at the subpath start.
                    p.close();
                    nx = x0;
                    ny = y0;
                    break;
                default:
                    nx = 0.0F;
                    ny = 0.0F;
            }
        }

        return p;
    }

    /**
     * Converts an SVG endpoint arc into the oval bounds and start and sweep angles, in degrees,
     * that Path.arcTo expects. The rotation is in degrees and is never scaled by num.
     */
    private HashMap<String, Float> computeArc(double startx, double starty, double rx, double ry, double xAxisRotation, boolean largeArcFlag, boolean sweepFlag, double point1x, double point1y) {
        double startx1 = (startx - point1x) / 2.0D;
        double starty1 = (starty - point1y) / 2.0D;
        double cosx = Math.toRadians(xAxisRotation % 360.0D);
        double sinx = Math.sin(cosx);
        cosx = Math.cos(cosx);
        double x1 = cosx * startx1 + sinx * starty1;
        double y1 = cosx * starty1 + -sinx * startx1;
        double rx2 = Math.abs(rx);
        double ry2 = Math.abs(ry);
        double rx3 = rx2 * rx2;
        double ry3 = ry2 * ry2;
        double x12 = x1 * x1;
        double y12 = y1 * y1;
        double r = x12 / rx3 + y12 / ry3;
        double cx;
        // Radii too small to reach the end point are scaled up by sqrt(r) so the arc just fits.
        // For example, rx = ry = 1 with a half-distance of 2 gives r = 4, so both radii become 2.
        if (r > 1.0D) {
            rx2 *= Math.sqrt(r);
            ry2 *= Math.sqrt(r);
            rx3 = rx2 * rx2;
            ry3 = ry2 * ry2;
        }

        r = rx3 * ry3 - rx3 * y12 - ry3 * x12;
        double cx1 = rx3 * y12 + ry3 * x12;
        cx = r / cx1;
        // Rounding can push this slightly below zero when the radii were just enlarged, so it is
        // clamped before the square root.
        if (cx < 0.0D) {
            cx = 0.0D;
        }

        // Equal flags pick the centre on the other side of the chord.
        cx = (largeArcFlag == sweepFlag ? -1.0D : 1.0D) * Math.sqrt(cx);
        cx1 = rx2 * y1 / ry2 * cx;
        double cy1 = cx * -(ry2 * x1 / rx2);
        cx = (startx + point1x) / 2.0D + (cosx * cx1 - sinx * cy1);
        double cy = (starty + point1y) / 2.0D + (sinx * cx1 + cosx * cy1);
        double ux = (x1 - cx1) / rx2;
        double uy = (y1 - cy1) / ry2;
        double vx = (-x1 - cx1) / rx2;
        double vy = (-y1 - cy1) / ry2;
        double un = ux * ux + uy * uy;
        double startAngle = Math.toDegrees((uy < 0.0D ? -1.0D : 1.0D) * Math.acos(ux / Math.sqrt(un)));
        double sweepAngle = Math.toDegrees((ux * vy - uy * vx < 0.0D ? -1.0D : 1.0D) * Math.acos((ux * vx + uy * vy) / Math.sqrt(un * (vx * vx + vy * vy))));
        // Forces the sign of the sweep to follow sweepFlag: negative when it is false, positive
        // when it is true.
        if (!sweepFlag && sweepAngle > 0.0D) {
            sweepAngle -= 360.0D;
        } else if (sweepFlag && sweepAngle < 0.0D) {
            sweepAngle += 360.0D;
        }

        sweepAngle %= 360.0D;
        startAngle %= 360.0D;
        HashMap<String, Float> arc = new HashMap<>();
        arc.put("startX", (float) startx);
        arc.put("startY", (float) starty);
        arc.put("endX", (float) point1x);
        arc.put("endY", (float) point1y);
        arc.put("left", (float) (cx - rx2));
        arc.put("top", (float) (cy - ry2));
        arc.put("right", (float) (cx + rx2));
        arc.put("bottom", (float) (cy + ry2));
        arc.put("start", (float) startAngle);
        arc.put("extent", (float) sweepAngle);
        return arc;
    }

    /**
     * Truncates toward zero instead of rounding: 3.14159 with place 2 gives 3.14, and -1.239 gives
     * -1.23. Products beyond the int range saturate at the int limits when cast.
     */
    public double toFixed(float num, int place) {
        double i = Math.pow(10, place);
        return (int) (num * i) / i;
    }

    /**
     * Straight-line distance, for example (0,0) to (3,4) gives 5.
     */
    public float toDistance(PointF p1, PointF p2) {
        float x = p1.x - p2.x;
        float y = p1.y - p2.y;
        return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    public PointF[] towPRGetCircleCenter(PointF p1, PointF p2, float r) {
        double x2;
        double y2;
        // Slope of p1 to p2. It is set to 0 when both points share an x, so that pair takes the
        // first branch.
        double x = p2.x == p1.x ? 0.0D : (p2.y - p1.y) / (p2.x - p1.x);
        double x12;
        double y1;
        if (Math.abs(x) < 0.1D) {
            x12 = (p1.x + p2.x) / 2.0F;
            x2 = (p1.x + p2.x) / 2.0F;
            y1 = (double) p1.y + Math.sqrt((double) (r * r - (p1.x - p2.x) * (p1.x - p2.x) / 4.0F));
            y2 = (double) p2.y - Math.sqrt((double) (r * r - (p1.x - p2.x) * (p1.x - p2.x) / 4.0F));
            if (x12 == x2) {
                if (x12 == x2) {
                    y1 = p1.y;
                    y2 = p1.y;
                } else if (Math.abs(y1 - p1.y) != Math.abs(y1 - p2.y) || Math.abs(y2 - p1.y) != Math.abs(y2 - p2.y)) {
                    y1 = (p1.y + p2.y) / 2.0F;
                    y2 = y1;
                }
            }
        } else {
            // Slope of the perpendicular bisector through the midpoint (mx, my).
            x = -1.0D / x;
            double mx = (p1.x + p2.x) / 2.0F;
            double my = (p1.y + p2.y) / 2.0F;
            double A = x * x + 1.0D;
            double B = -2.0D * mx - x * x * (p1.x + p2.x);
            double C = mx * mx + x * x * (p1.x + p2.x) * (p1.x + p2.x) / 4.0D - (r * r - ((mx - p1.x) * (mx - p1.x) + (my - p1.y) * (my - p1.y)));
            double D = B * B - 4.0D * A * C;
            x12 = (-1.0D * B + Math.sqrt(D)) / (2.0D * A);
            x2 = (-1.0D * B - Math.sqrt(D)) / (2.0D * A);
            y2 = x * x2 - x * mx + my;
            y1 = x * x12 - x * mx + my;
        }

        return new PointF[]{new PointF((float) x12, (float) y1), new PointF((float) x2, (float) y2)};
    }

    /**
     * Splits path data into [letter, arguments] pairs. The letter keeps its case, so relative
     * commands stay lowercase.
     */
    private List<List<String>> getdata(String svgdata) {
        List<String> scs = new ArrayList<>();
        List<List<String>> iss = new ArrayList<>();
        List<String> p = new ArrayList<>();
        // The appended "z" only flushes the final command, since a command is emitted when the
        // next letter arrives and the trailing "z" is never emitted itself. The minus replacement
        // splits glued numbers ("10-5" becomes "10 -5"), and "e -" is joined back so exponents
        // like "1e-3" stay whole.
        String svgstr = (svgdata + "z").replace("-", " -").replace("e -", "e-");
        char[] svgd = svgstr.toCharArray();
        String s = "";
        for (char sc : svgd) {
            Character sc1 = sc;
            String action = this.checkAction(sc1);
            // Characters before the first M or m are dropped.
            if (action.equals("M") || scs.size() >= 1) {
                if (!action.equals("") && scs.size() > 0) {
                    scs.add("");

                    for (String sca : scs) {
                        // The first element is the command letter, and all other characters are
                        // concatenated into one argument string.
                        if (!scs.get(0).equals(sca) && !sca.equals("")) {
                            s = s + sca;
                        } else {
                            if (!s.equals("")) {
                                p.add(s);
                                s = "";
                            }

                            if (!sca.equals("")) {
                                p.add(sca);
                            }
                        }
                    }

                    iss.add(p);
                    scs = new ArrayList<>();
                    p = new ArrayList<>();
                }

                scs.add(sc1.toString());
            }
        }

        return iss;
    }

    /**
     * Returns the uppercase letter for any SVG command character, in either case, or "" otherwise.
     * "e" is not in the set, so exponents stay inside numbers.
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
     * Process-wide SVG source used by open(String[]).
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

    @SuppressLint("ViewConstructor")
    public static class CanvasView extends AppCompatImageView {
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
            // The icon is rasterised once here into an ARGB_8888 bitmap. createBitmap throws if w
            // or h is not positive.
            this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas mc = new Canvas(this.bitmap);
            if (paths != null && paints != null) {
                int index = 0;

                for (Path path : paths) {
                    // A path without a matching paint is not drawn.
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

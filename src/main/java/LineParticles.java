/*
 * Draws falling streaks. reset scatters count points over a w × h area, each with one of two grey
 * shades. Each paint call moves every point by a fixed velocity, wraps it at the area edges and
 * draws a short slanted line from it.
 */
import javax.microedition.lcdui.Graphics;

public final class LineParticles
{
    private short[] points;
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;
    private byte lineDx = -5;
    private byte lineDy = 15;
    private byte velX;
    private byte velY;
    private int[] colors;

    public LineParticles()
    {
        velX = lineDx;
        velY = lineDy;
    }

    public final void reset(int x, int y, int w, int h, int count)
    {
        minX = 0;
        minY = 0;
        maxX = (short) w;
        maxY = (short) h;
        // Points are stored as x, y pairs, so point k uses entries 2k and 2k+1 and its colour is
        // colors[k].
        points = new short[count << 1];
        colors = new int[count];
        for (short i = 0; i < points.length - 1; i = (short) (i + 2))
        {
            // The remainder lies between −(w−1) and w−1, and abs folds it into 0..w−1; w or h of
            // zero throws ArithmeticException.
            points[i] = (short) Math.abs(Game.random.nextInt() % w);
            points[i + 1] = (short) Math.abs(Game.random.nextInt() % h);
            if (i % 2 == 0)
            {
                byte c;
                if ((c = (byte) Math.abs(Game.random.nextInt() % 2)) == 0)
                    colors[i / 2] = 10066329;
                else
                    colors[i / 2] = 13421772;
            }
        }
    }

    public final void paint(Graphics g)
    {
        g.setColor(10066329);
        for (short i = 0; points != null && i < points.length - 1; i = (short) (i + 2))
        {
            if (i % 2 == 0) g.setColor(colors[i / 2]);
            points[i] = (short) (points[i] + velX);
            points[i + 1] = (short) (points[i + 1] + velY);
            // Wrapping at the edges keeps the count steady: a point at y = h − 5 moving 15 down
            // passes maxY and restarts at 0.
            if (points[i] > maxX) points[i] = minX;
            if (points[i] < minX) points[i] = maxX;
            if (points[i + 1] > maxY) points[i + 1] = minY;
            if (points[i + 1] < minY) points[i + 1] = maxY;
            g.drawLine(points[i], points[i + 1], points[i] + lineDx, points[i + 1] + lineDy);
        }
    }
}

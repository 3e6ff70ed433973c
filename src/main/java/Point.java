/**
 * 
 * A class for storing state of a logical object, point, or location.
 * 
 *  
 */
public final class Point
{
	/**
	 * Global Point - Origin point.
	 */
	public static final Point ZERO = new Point();

	/**
	 * Global Point - Use as an absolute temp to help avoid allocation costs.
	 * Must not be considered persistent.
	 */
	public final static Point TEMP_A = new Point();

	/**
	 * Global Point - Use as a temp to help avoid allocation costs. Must not be
	 * considered persistent.
	 */
	public final static Point TEMP_B = new Point();

	/**
	 * The x position.
	 */
	public int posX;

	/**
	 * The y position.
	 */
	public int posY;

	/**
	 * Constructor.
	 */
	public Point()
	{
	}

	/**
	 * Constructor.
	 * 
	 * @param newX
	 *            The x position.
	 * @param newY
	 *            The y position.
	 */
	public Point(int newX, int newY)
	{
		this.posX = newX;
		this.posY = newY;
	}

	/**
	 * Sets the properties of the point.
	 * 
	 * @param newX
	 *            The new x position.
	 * @param newY
	 *            The new y position.
	 */
	public final void set(int newX, int newY)
	{
		this.posX = newX;
		this.posY = newY;
	}

	/**
	 * Copies the properties of the passed point to this one.
	 * 
	 * @param source
	 *            The source to copy.
	 */
	public final void copy(Point source)
	{
		this.posX = source.posX;
		this.posY = source.posY;
	}

	/**
	 * Determines if two rectangles overlap.
	 * 
	 * @param r1
	 *            Rectangle 1.
	 * @param r1Dim
	 *            Rectangle 1 dimensions.
	 * @param r2
	 *            Rectangle 2.
	 * @param r2Dim
	 *            Rectangle 2 dimensions.
	 * @return Whether the two rectangles overlap.
	 */
	public final static boolean overlaps(Point r1, Point r1Dim, Point r2, Point r2Dim)
	{
		if (r1.posX > (r2.posX + r2Dim.posX))
			return false;
		if (r2.posX > (r1.posX + r1Dim.posX))
			return false;
		if (r1.posY > (r2.posY + r2Dim.posY))
			return false;
		if (r2.posY > (r1.posY + r1Dim.posY))
			return false;
		return true;
	}

	/**
	 * Determines if two rectangles overlap, where the coordinates are centered.
	 * 
	 * @param r1
	 *            Rectangle 1.
	 * @param r1Dim
	 *            Rectangle 1 dimensions.
	 * @param r2
	 *            Rectangle 2.
	 * @param r2Dim
	 *            Rectangle 2 dimensions.
	 * @return Whether the two rectangles overlap.
	 */
	public final static boolean overlapsCentered(Point r1, Point r1Dim, Point r2, Point r2Dim)
	{
		int r1dw = r1Dim.posX / 2;
		int r1dh = r1Dim.posY / 2;
		int r2dw = r2Dim.posX / 2;
		int r2dh = r2Dim.posY / 2;
		if ((r1.posX - r1dw) > (r2.posX + r2dw))
			return false;
		if ((r2.posX - r2dw) > (r1.posX + r1dw))
			return false;
		if ((r1.posY - r1dh) > (r2.posY + r2dh))
			return false;
		if ((r2.posY - r2dh) > (r1.posY + r1dh))
			return false;
		return true;
	}

	/**
	 * Determines if the rectangle contains the given point.
	 * 
	 * @param checkTopLeft
	 *            The point to test.
	 * @param top
	 *            The top-left corner of the rectangle.
	 * @param dimensions
	 *            The dimensions of the rectangle.
	 * @return True if the rectangle's bounds contain the given point.
	 */
	public final static boolean containsPoint(Point checkTopLeft, Point top, Point dimensions)
	{
		// Is the x position left of the left side of the rectangle?
		if (checkTopLeft.posX < top.posX)
		{
			return false;
		}
		// Is the y position above the top of the rectangle?
		if (checkTopLeft.posY < top.posY)
		{
			return false;
		}
		// Is the y position lower than the bottom of the rectangle?
		// The bottom of the rectangle is: top + height.
		if (checkTopLeft.posY > top.posY + dimensions.posY)
		{
			return false;
		}
		// Is the x position right of the right side of the rectangle?
		// The right side of the rectangle is: left + width.
		if (checkTopLeft.posX > top.posX + dimensions.posX)
		{
			return false;
		}
		// The x,y position was not rejected by above checks - it's bounded by
		// the rectangle.
		return true;
	}
}

/**
 * Holds a byte payload with its length, flags and a bounds point.
 */
public class DataBlock
{
	public int			flags, payloadLength;
	public byte[]		payload;
	public Point		bounds;
}

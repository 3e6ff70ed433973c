/*
 * Keeps frames as Sprites: the array starts with fixedCount empty slots and added images go after
 * them, while frameSize holds the integer mean size of added frames, which drawText uses as glyph
 * advance. paintFrame maps indices through frameMap, if set, and skips empty slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSet
{
	public int[]		frameMap;
	public Sprite[]		frames;
	public Point		frameSize = new Point();
	public final int	fixedCount;
	
	public SpriteSet(int numFrames)
	{
		fixedCount = numFrames;
		frames = new Sprite[numFrames];
	}
	
	public SpriteSet(Image fullImage)
	{
		this(0);
		addImage(fullImage);
	}

	public SpriteSet(Image fullImage, int cols, int rows, int numerFixedFrames)
	{
		fixedCount = numerFixedFrames;
		frames = new Sprite[fixedCount];

		addSlices(fullImage, cols, rows);
	}
	
	public final void addSlices(Image fullImage, int cols, int rows)
	{
		int fW = fullImage.getWidth()/cols, fH = fullImage.getHeight()/rows;
		
		// A 1x1 grid keeps the image itself instead of copying it.
		if(cols * rows == 1)
		{
			addImage(fullImage);
			return;
		}

		for(int iy = 0; iy < rows; ++iy)
			for(int ix = 0; ix < cols; ++ix)
			{
				Image img = GameUtils.createFilledImage(fW, fH, 0x0);
				GameUtils.drawImage(img.getGraphics(), fullImage, -ix * fW, -iy * fH,
									Graphics.TOP | Graphics.LEFT, 0);
				addImage(img);
			}
	}
	
	public final int addImage(Image img)
	{
		// addFrame folds the sprite's size into the running mean.
		return addFrame(new Sprite(img));
	}
	
	public final int addFrame(Sprite s)
	{
		// frames.length - fixedCount counts frames already added: widths 16 then 8 give means 16,
		// then (16+8)/2 = 12.
		frameSize.posX = (frameSize.posX * (frames.length - fixedCount) + s.getWidth()) / (frames.length - fixedCount + 1);
		frameSize.posY = (frameSize.posY * (frames.length - fixedCount) + s.getHeight()) / (frames.length - fixedCount + 1);

		Sprite[] s2 = new Sprite[frames.length + 1];
		
		System.arraycopy(frames, 0, s2, 0, frames.length);
		frames = s2;
		frames[frames.length -1] = s;
		
		return frames.length -1;
	}
	
	public final void paintFrame(Graphics g, int x, int y, int frame, int anchor, int transform)
	{
		// Indices wrap modulo the map's length: with length 4, frame 6 uses frameMap[2].
		if(null != frameMap)
			frame = frameMap[frame % frameMap.length];
		
		if(null != frames[frame])
			GameUtils.drawSprite(g, frames[frame], x, y, anchor, transform);
	}
}

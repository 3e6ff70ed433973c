import javax.microedition.lcdui.Graphics;

/**
 * 
 * Provides common behavior for Game logic.
 * 
 *
 */

public class Actor implements Layer
{
	/**
	 * The scene position of the actor in fixed point notation.
	 */
	public final Point worldPos;

	/**
	 * The screen position of the actor when rendered.
	 */
	public final Point screenPos;

	/**
	 * The scene velocity of the actor in fixed point notation.
	 */
	public final Point velocity;

	/**
	 * The remaining count; the actor is deactivated once it reaches zero.
	 */
	public int remaining;

	/**
	 * The visual size of the element (pixels).
	 */
	public final Point size;

	/**
	 * The transform passed when painting the current frame.
	 */
	public int flip;

	/**
	 * The index of the current frame.
	 */
	public int frameIndex;
	
	/**
	 * A time offset into the current frame.
	 */
	public int frameTimer;
	
	/**
	 * The number of milliseconds the frame can remain displayed to reach the 
	 * next frame.
	 */
	public int frameDuration;

	/**
	 * The actors sprite animation, if any.
	 */
	public SpriteSet spr;

	/**
	 * An integer flag identifying the nature of the actor.
	 */
	public int state;

	/**
	 * True if the actor needs to polled and rendered.
	 */
	public boolean active;

	/**
	 * Indicates which group the actor belongs to.
	 */
	public int group;

	/**
	 * The link that places the actor in the first actor collection.
	 */
	public final ListNode link1;

	/**
	 * The link that places the actor in the second actor collection.
	 */
	public final ListNode link2;

	/**
	 * The link that places the actor in the third actor collection.
	 */
	public final ListNode link3;

	/**
	 * Constructor.
	 * 
	 * Creates all the storage space used for the actor's most common actions.
	 */
	public Actor()
	{
		worldPos = new Point();
		screenPos = new Point();
		velocity = new Point();
		size = new Point();
		group = -1;

		// The ListNode's for the collection membership.
		link1 = new ListNode(this);
		link2 = new ListNode(this);
		link3 = new ListNode(this);
	}

	/**
	 * Creates and readies the Actor for use in the scene.
	 * 
	 * @param spr
	 *            The sprite set for the actor.
	 * @param animFrameDuration
	 *            The time each animation frame is shown, in milliseconds.
	 * @return Whether the animation was loaded properly.
	 */
	public final boolean begin(SpriteSet spr, int animFrameDuration)
	{
		// Load the animation information.
		this.spr = spr;
		if (null != spr)
		{
			// Reset the actor's size, motion and animation state.
			this.size.copy(spr.frameSize);
			this.velocity.set(0, 0);
			this.active = true;
			this.frameIndex = 0;
			this.frameDuration = animFrameDuration;
			this.frameTimer = animFrameDuration;
			this.remaining = 1;
			this.flip = 0;
			return true;
		}
		return false;
	}

	/**
	 * Frame-time processing for a scene entity: moves it and advances its
	 * animation.
	 * 
	 * @param iterationTime
	 *            The time, in milliseconds, since the previous iteration.
	 */
	public void advance(int iterationTime)
	{
		// Update the scene position.
		worldPos.posX += (velocity.posX * iterationTime) / 1000;
		worldPos.posY += (velocity.posY * iterationTime) / 1000;

		// Update the visual position.
		screenPos.posX = GameUtils.fixedToInt(worldPos.posX);
		screenPos.posY = GameUtils.fixedToInt(worldPos.posY);

		// Update the visual animation.
		if (frameDuration > 0)
		{
			frameTimer -= iterationTime;
			if (frameTimer < 0)
			{
				frameIndex++;
				int len = spr.frameMap == null ? spr.frames.length : spr.frameMap.length;
				if (frameIndex >= len)
				{
					// Reset the animation.
					frameIndex = 0;
				}
				frameTimer = frameDuration;
			}
		}
	}

	/**
	 * Moves the actor to the specified (non-fixed) position.
	 * 
	 * @param newX
	 *            The x coordinate.
	 * @param newY
	 *            The y cooridnate.
	 */
	public final void setPosition(int newX, int newY)
	{
		this.worldPos.posX = GameUtils.intToFixed(newX);
		this.worldPos.posY = GameUtils.intToFixed(newY);
		this.screenPos.posX = newX;
		this.screenPos.posY = newY;
	}

	/**
	 * Draws the actor relative to the given view.
	 * 
	 * @param g
	 *            The Graphics object to paint on.
	 * @param s
	 *            The viewport to draw to.
	 * @return Always true.
	 */
	public boolean paint(Graphics g, LayerGroup s)
	{
		// Paint the frame.
		spr.paintFrame(g, this.screenPos.posX - s.position.posX, this.screenPos.posY - s.position.posY, this.frameIndex, 3, this.flip);
		return true;
	}

	/**
	 * Returns whether the element is solid.
	 * 
	 * @return True.
	 */
	public static boolean isSolid()
	{
		return true;
	}

	/**
	 * Returns whether the element is "Hidden".
	 * 
	 * @return False - the element is visible.
	 */
	public static boolean isHidden()
	{
		return false;
	}

	/**
	 * A virtual provided so sub-classes can override rather than define new
	 * collision handling methods, etc.
	 */
	public boolean collidesWith(LayerGroup s)
	{
		// Collide if the actor is active and overlaps the given area.
		if (active)
		{
			return Point.overlaps(screenPos, size, s.position, s.size);
		}
		return false;
	}

	/**
	 * Determines if the actor is in the specified actor group.
	 * 
	 * @param a
	 *            The actor to compare groups with.
	 * @return The result of the comparison.
	 */
	public final int compareGroup(Actor a)
	{
		if ((null == a) || ((-1 != this.group) && (this.group != a.group)))
		{
			// The actors are not in the same state group.
			return 1;
		}
		return 0;
	}

	/**
	 * Counts the actor down and deactivates it once nothing remains.
	 * 
	 * @param elapsedTime
	 *            The amount to subtract.
	 */
	public final void countDown(int elapsedTime)
	{
		remaining -= elapsedTime;

		if (remaining <= 0)
		{
			// Hide and exclude the layer from further processing.
			active = false;
		}
	}

	/***************************************************************************
	 * Performs cleanup for garbage collection.
	 **************************************************************************/
	public final void reset()
	{
		// Clear the memory associated with the actor.
		spr = null;
		state = 0;
	}

	/**
	 * Does nothing.
	 */
	public final void clear()
	{
	}
}

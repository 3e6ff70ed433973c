import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledLayer implements Layer
{
	public final DoublyLinkedList listeners;

	// Layer tiles
	public final int[][] tileIndices; // one colour per cell
	public final Image[][] tiles; // one image per cell

	{
		// These nodes are built but not linked into any list.
		new ListNode(this);
		new ListNode(this);
	}

	// Some information
	public final int[] columnX, rowY;
	public final Point gridSize; // number of cells in each direction
	public final Point cellSize; // size of each cell (=tile) in pixels
	public final Point scratch = new Point(); // reused drawing position
	public final Point origin; // offset/origin in reference to which drawing
								// starts
	public final int flags;
	public final LayerGroup state = new LayerGroup(); // reused state handed to the listeners

	// Flags
	private static final int	FLAG_OSCILLATE_HORIZONTALLY	= 1;
	private static final int	FLAG_OSCILLATE_VERTICALLY	= (1 << 1);
	private static final int	FLAG_AUTO_ANIMATION			= (1 << 2);
	private static final int	FLAG_BUFFERED				= (1 << 3);
	private static final int	FLAG_SHARED_TILE			= (1 << 4);
	private static final int	FLAG_ABSOLUTE_COORDINATES	= (1 << 6);
	private static final int	FLAG_FILL_IN_PLACE			= (1 << 7);
	private static final int	FLAG_GARBAGE_COLLECT		= (1 << 8);

	// Builds the grid of tiles by repeating the given colour pattern
	public TiledLayer (Point size, Point rows, Point columns, int[][] tiles, int flag)
	{
		listeners = new DoublyLinkedList();

		// Obtain the size of the cell
		int cellX = size.posX / rows.posX;
		int cellY = size.posY / rows.posY;
		cellSize = new Point();
		cellSize.set(cellX, cellY);

		flags = flag;

		if ((flags & FLAG_OSCILLATE_HORIZONTALLY) == FLAG_OSCILLATE_HORIZONTALLY)
		{
			// One extra column keeps the strip covered while a column wraps; rows is changed in
			// place and becomes gridSize, so the caller's Point is altered.
			rows.posX++;
		}
		if ((flags & FLAG_OSCILLATE_VERTICALLY) == FLAG_OSCILLATE_VERTICALLY)
		{
			rows.posY++;
		}

		// Fill the grid by repeating the pattern in both directions
		tileIndices = new int[rows.posX][rows.posY];

		for (int i = 0; i < tileIndices.length; i++)
		{
			for (int j = 0; j < tileIndices[i].length; j++)
			{
				// Rows of the pattern wrap with i modulo its length and each pattern row wraps on
				// its own length, so a 2x3 pattern over a 5x4 grid gives cell (4,3) the value
				// tiles[0][0].
				tileIndices[i][j] = tiles[i % tiles.length][j % tiles[i % tiles.length].length];
			}
		}

		gridSize = rows;

		this.tiles = new Image[gridSize.posX][gridSize.posY];

		// Initialise indices
		columnX = new int[gridSize.posX + 1];
		rowY = new int[gridSize.posY + 1];

		// The origin Point is kept, not copied, so later changes to it by the caller shift the
		// relative drawing offsets.
		this.origin = columns;
		for (int i = 0; i < columnX.length; i++)
		{
			columnX[i] = origin.posX + cellX * i;
		}
		for (int j = 0; j < rowY.length; j++)
		{
			rowY[j] = origin.posY + cellY * j;
		}

		// Shared tile - only one image is created and used by every cell
		if ((flags & FLAG_SHARED_TILE) == FLAG_SHARED_TILE)
		{
			for (int i = 0; i < this.gridSize.posX; i++)
			{
				for (int j = 0; j < this.gridSize.posY; j++)
				{
					if (i == 0 && j == 0)
					{
						// Tile at column 1, row 1 holds the shared image
						this.tiles[i][j] = GameUtils.createFilledImage(cellX, cellY, tileIndices[i][j]);
					}
					else
					{
						// Every cell holds the same Image, so a fill-in-place repaint or a
						// listener drawing on any cell changes them all.
						this.tiles[i][j] = this.tiles[0][0];
					}
				}
			}
		}
		else
		{
			// Default create tiles from patterns
			for (int i = 0; i < this.gridSize.posX; i++)
			{
				for (int j = 0; j < this.gridSize.posY; j++)
				{
					this.tiles[i][j] = GameUtils.createFilledImage(cellX, cellY, tileIndices[i][j]);
				}
			}
		}
		if ((this.flags & FLAG_GARBAGE_COLLECT) == FLAG_GARBAGE_COLLECT)
		{
			// Runs only after all images exist, so the collection can reclaim the temporaries made
			// while filling.
			GameUtils.collectGarbage();
		}
	}

	// Prepares the tile set and update the view
	public final void update()
	{
		// Updates
		for (int i = 0; i < gridSize.posX; i++)
		{
			updateRow(i);
		}

		// In buffered mode listeners are dropped after one pass, so each later update paints with
		// no listener until new ones are added.
		if ((flags & FLAG_BUFFERED) == FLAG_BUFFERED)
		{
			listeners.clear();
			if ((flags & FLAG_GARBAGE_COLLECT) == FLAG_GARBAGE_COLLECT)
				GameUtils.collectGarbage();
		}
	}

	/**
	 * Refreshes the tiles at the given column index and lets every listener
	 * paint onto them.
	 */
	private final boolean updateRow(int rowIndex)
	{
		// Relative drawing
		boolean result = false;

		scratch.posX = columnX[rowIndex];

		if ((flags & FLAG_ABSOLUTE_COORDINATES) != FLAG_ABSOLUTE_COORDINATES)
			scratch.posX -= origin.posX;

		for (int h = 0; h < gridSize.posY; h++)
		{
			if (tiles[rowIndex][h] != null)
			{
				// Present animation?
				if ((flags & FLAG_AUTO_ANIMATION) == FLAG_AUTO_ANIMATION)
				{
					int tileIndex = tileIndices[rowIndex][h];
					if ((flags & FLAG_FILL_IN_PLACE) == FLAG_FILL_IN_PLACE)
					{
						// Only colours with alpha bits repaint the existing image
						if ((tileIndex & ~0xffffff) != 0)
						{
							Graphics tileBrush = tiles[rowIndex][h].getGraphics();
							tileBrush.setColor(tileIndex);
							tileBrush.fillRect(0, 0, tiles[rowIndex][h].getWidth(),
									tiles[rowIndex][h].getHeight());
						}
					}
					else
					{
						//Nullify the tile
						tiles[rowIndex][h] = null;
						if ((flags & FLAG_GARBAGE_COLLECT) == FLAG_GARBAGE_COLLECT)
							GameUtils.collectGarbage();

						//Regenerate the tile
						tiles[rowIndex][h] = GameUtils.createFilledImage(cellSize.posX,
								cellSize.posY, tileIndex);
					}
				}

				// Determine the drawing coordinate
				scratch.posY = rowY[h];

				// Undo the drawing offset
				if ((flags & FLAG_ABSOLUTE_COORDINATES) != FLAG_ABSOLUTE_COORDINATES)
					scratch.posY -= origin.posY;

				ListNode n1 = listeners.head;
				while (null != n1)
				{
					// State is refilled for each listener because any listener may change the
					// shared object.
					state.position.copy(scratch);
					state.size.copy(cellSize);
					state.preciseOffset.set(GameUtils.intToFixed(scratch.posX),
							  		GameUtils.intToFixed(scratch.posY));
					// Checked again in case an earlier step left the cell without an image.
					if (tiles[rowIndex][h] != null) {
						result |= ((Layer) (n1.value)).paint(tiles[rowIndex][h].getGraphics(), state);
					}
					n1 = n1.next;
				}
			}
		}

		return result;
	}

	/**
	 * Refreshes the tiles at the given row index and lets every listener
	 * paint onto them.
	 */
	public final boolean updateColumn(int rowIndex)
	{
		// Relative drawing

		boolean result = false;

		// The index selects rowY and the second array dimension, so it is a row; it must be below
		// gridSize.posY.
		scratch.posY = rowY[rowIndex];

		if ((flags & FLAG_ABSOLUTE_COORDINATES) != FLAG_ABSOLUTE_COORDINATES)
			scratch.posY -= origin.posY;

		for (int i = 0; i < gridSize.posX; i++)
		{
			if (tiles[i][rowIndex] != null)
			{
				// Present animation?
				if ((flags & FLAG_AUTO_ANIMATION) == FLAG_AUTO_ANIMATION)
				{
					int tileIndex = tileIndices[i][rowIndex];
					if ((flags & FLAG_FILL_IN_PLACE) == FLAG_FILL_IN_PLACE)
					{
						// Only colours with alpha bits repaint the existing image
						if ((tileIndex & ~0xffffff) != 0)
						{
							Graphics tileBrush = tiles[i][rowIndex].getGraphics();
							tileBrush.setColor(tileIndex);
							tileBrush.fillRect(0, 0, tiles[i][rowIndex].getWidth(),
									tiles[i][rowIndex].getHeight());
						}
					}
					else
					{
						// Nullify the tile
						tiles[i][rowIndex] = null;
						if ((flags & FLAG_GARBAGE_COLLECT) == FLAG_GARBAGE_COLLECT)
							GameUtils.collectGarbage();
						//Regenerate the tile
						tiles[i][rowIndex] = GameUtils.createFilledImage(cellSize.posX,
								cellSize.posY, tileIndex);
					}
				}

				// Determine the drawing coordinate
				scratch.posX = columnX[i];

				// Undo the drawing offset
				if ((flags & FLAG_ABSOLUTE_COORDINATES) != FLAG_ABSOLUTE_COORDINATES)
					scratch.posX -= origin.posX;

				ListNode n2 = listeners.head;
				while (null != n2)
				{
					state.position.copy(scratch);
					state.size.copy(cellSize);
					state.preciseOffset.set(GameUtils.intToFixed(scratch.posX),
							  		GameUtils.intToFixed(scratch.posY));
					if (tiles[i][rowIndex] != null) {
						result |= ((Layer) (n2.value)).paint(tiles[i][rowIndex]
								.getGraphics(), state);
					}
					n2 = n2.next;
				}
			}
		}
		return result;
	}

	
	/**
	 * Wraps columns and rows that left the viewport around to its other side
	 * (where enabled), then draws every tile relative to the viewport.
	 */
	public final boolean paint(Graphics g, LayerGroup state)
	{
		if ((flags & FLAG_OSCILLATE_HORIZONTALLY) == FLAG_OSCILLATE_HORIZONTALLY)
		{
			for (int i = 0; i < gridSize.posX; i++)
			{
				// A column wholly left of the viewport jumps right by the width of the whole grid,
				// e.g. 5 columns of 60 pixels move it by 300, so cells recycle endlessly.
				if (columnX[i] + cellSize.posX < state.position.posX)
				{
					columnX[i] += cellSize.posX * gridSize.posX;
					// Adjust pattern order
					if ((flags & FLAG_BUFFERED) != FLAG_BUFFERED)
					{
						updateRow(i);
					}
				}
				else if (columnX[i] > state.getRight())
				{
					columnX[i] -= cellSize.posX * gridSize.posX;
					// Adjust pattern order
					if ((flags & FLAG_BUFFERED) != FLAG_BUFFERED)
					{
						updateRow(i);
					}
				}
			}
		}
		if ((flags & FLAG_OSCILLATE_VERTICALLY) == FLAG_OSCILLATE_VERTICALLY)
		{
			for (int j = 0; j < gridSize.posY; j++)
			{
				if (rowY[j] + cellSize.posY < state.position.posY)
				{
					rowY[j] += cellSize.posY * gridSize.posY;
					// Adjust pattern order
					if ((flags & FLAG_BUFFERED) != FLAG_BUFFERED)
					{
						updateColumn(j);
					}
				}
				else if (rowY[j] > state.getBottom())
				{
					rowY[j] -= cellSize.posY * gridSize.posY;
					// Adjust pattern order
					if ((flags & FLAG_BUFFERED) != FLAG_BUFFERED)
					{
						updateColumn(j);
					}
				}
			}
		}
	
		boolean result = false;

			// Positions are viewport-relative; cells outside the viewport are still submitted for
			// drawing.
			for (int i = 0; i < gridSize.posX; i++)
			{
				scratch.posX = columnX[i];

				for (int j = 0; j < gridSize.posY; j++)
				{
					scratch.posY = rowY[j];

					if (tiles[i][j]  != null) 
					{
						GameUtils.drawImage(g, tiles[i][j], 
								scratch.posX - state.position.posX,
								scratch.posY - state.position.posY,
	                            Graphics.TOP | Graphics.LEFT, 
	                            0);
						
						// True if any cell was drawn, false when clear has emptied every cell.
						result = true;
					}
				}
			}

		return result;
	}


	// A layer is naturally clearable
	public final void clear()
	{
		// Only images are dropped; the colour indices stay, so later animation can still read them
		// but no cell is repainted because empty cells are skipped.
		for (int i = 0; i < this.gridSize.posX; i++)
		{
			for (int j = 0; j < this.gridSize.posY; j++)
			{
				 this.tiles[i][j] = null;
			}
		}
		if ((this.flags & FLAG_GARBAGE_COLLECT) == FLAG_GARBAGE_COLLECT)
			GameUtils.collectGarbage();
	}
}

/**
 * Tile map layer of a scene.
 */
public final class Updatable extends DataBlock
{
  public Point  xRange;         // tile size
  public Point  origin;
  public int    layerCount;     // tile entries per cell

  public final int tileAt( final Point pos_ )
  {
    // Only layers with flag 0x100 can collide; all others report 0 everywhere.
    if( ( flags & 0x100 ) != 0x100 )
      return 0;

    int tilePtr;                // returned pointer
    // Integer division truncates toward zero, which gives tile 0 for a position 1 to 15 px left of
    // a 16 px origin; such a position is moved down to tile -1.
    int tileX = ( pos_.posX - origin.posX ) / xRange.posX;
    int tileY = ( pos_.posY - origin.posY ) / xRange.posY;
    if( tileX * xRange.posX > pos_.posX - origin.posX )
      tileX--;
    if( tileY * xRange.posY > pos_.posY - origin.posY )
      tileY--;

    // handle x-wrapping
    if( ( flags & 0x10 ) != 0x10 )
      {
      if( tileX < 0 || tileX >= bounds.posX )
        return 0;
      }

    // used if layer should be repeated endlessly
    else
      {
      while( tileX < 0 )
        tileX += bounds.posX;

      while( tileX >= bounds.posX )
        tileX -= bounds.posX;
      }

    // Flag 0x20 wraps rows in the same way.
    if( ( flags & 0x20 ) != 0x20 )
      {
      if( tileY < 0 || tileY >= bounds.posY )
        return 0;
      }

    // used if layer should be repeated endlessly
    else
      {
      while( tileY < 0 )
        tileY += bounds.posY;

      while( tileY >= bounds.posY )
        tileY -= bounds.posY;
      }

    // Values are read unsigned from the cell's first entry, with the same layerCount stride as
    // drawTiles(). Bits 0x81 together give 3, 0x80 alone gives 2, and anything else gives 0.
    if( ( tilePtr = ( payload[( tileX + ( tileY * bounds.posX ) ) * layerCount] & 0xFF ) ) > 0 )
      {
      if( ( tilePtr & 0x81 ) == 0x81 )
        return 3;

      if( ( tilePtr & 0x80 ) == 0x80 )
        return 2;
      }

    return 0;
  }

  //--------------------------------------------------------------------------
  public final void drawTiles( final LayerGroup scene_ )
  {
    int               minRow;
    int               maxRow;
    int               minCol;
    int               maxCol;

    // determine here which row to render
    if( 0x80 == ( 0x80 & flags ) )
      {
      minCol = 0;
      maxCol = bounds.posX;
      // One extra tile is added on each side. With view y 40, height 100 and tile height 16, rows
      // span 1 to 9.
      minRow = ( scene_.position.posY - origin.posY ) / xRange.posY - 1;
      maxRow = ( scene_.position.posY - origin.posY + scene_.size.posY ) / xRange.posY + 1;
      }

    else
      {
      minCol = ( scene_.position.posX - origin.posX ) / xRange.posX - 1;
      maxCol = ( scene_.position.posX - origin.posX + scene_.size.posX ) / xRange.posX + 1;
      minRow = 0;
      maxRow = bounds.posY;
      }

    //  shrink boundaries again
    //  handle x-wrapping
    if( ( flags & 0x10 ) != 0x10 )
      {
      if( minCol < 0 )
        minCol = 0;
      if( maxCol >= bounds.posX )
        maxCol = bounds.posX;
      }

    if( ( flags & 0x20 ) != 0x20 )
      {
      if( minRow < 0 )
        minRow = 0;
      if( maxRow >= bounds.posY )
        maxRow = bounds.posY;
      }

    // walk through all tiles of the selected row
    int col;
    int xWrap;
    int row;
    int yWrap;
    int i;
    byte p;
    for( col = minCol; col < maxCol; col++ )
      {
      xWrap = col;
      if( ( flags & 0x10 ) == 0x10 )
        {
        while( xWrap < 0 )
          xWrap += bounds.posX;

        while( xWrap >= bounds.posX )
          xWrap -= bounds.posX;
        }

      for( row = minRow; row < maxRow; row++ )
        {
        yWrap = row;
        if( ( flags & 0x20 ) == 0x20 )
          {
          while( yWrap < 0 )
            yWrap += bounds.posY;

          while( yWrap >= bounds.posY )
            yWrap -= bounds.posY;
          }

        for( i = 0; i < layerCount; i++ )
          if( ( p = payload[( xWrap + ( yWrap * bounds.posX ) ) * layerCount + i] ) > 0 )
            {
            // update position factor to tile-dimension
            Point.ZERO.set( ( ( col * xRange.posX ) + ( xRange.posX / 2 ) + origin.posX ), ( ( row * xRange.posY ) + ( xRange.posY / 2 ) + origin.posY ) );

            // flip the sign of the tile entry
            if( Game.isEditMode( ) )
              payload[( xWrap + ( yWrap * bounds.posX ) ) * layerCount + i] = (byte)-p;
            }
      }
    }
  }
  }

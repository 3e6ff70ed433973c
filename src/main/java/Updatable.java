/**
 * Tile map layer of a scene.
 */
public final class Updatable extends DataBlock
{
  public Point  xRange;         // tile size
  public Point  origin;

  public final int tileAt( final Point pos_ )
  {
    // Only layers with flag 0x100 can collide; all others report 0 everywhere.
    if( ( flags & 0x100 ) != 0x100 )
      return 0;

    int tilePtr;                // returned pointer
    // Integer division truncates toward zero. A position 1 to 15 px left of a 16 px origin still
    // maps to tile 0.
    int tileX = ( pos_.x - origin.x ) / xRange.x;
    int tileY = ( pos_.y - origin.y ) / xRange.y;

    // handle x-wrapping
    if( ( flags & 0x10 ) != 0x10 )
      {
      if( tileX < 0 || tileX >= bounds.x )
        return 0;
      }

    // used if layer should be repeated endlessly
    else
      {
      while( tileX < 0 )
        tileX += bounds.x;

      while( tileX >= bounds.x )
        tileX -= bounds.x;
      }

    // Flag 0x20 wraps rows in the same way.
    if( ( flags & 0x20 ) != 0x20 )
      {
      if( tileY < 0 || tileY >= bounds.y )
        return 0;
      }

    // used if layer should be repeated endlessly
    else
      {
      while( tileY < 0 )
        tileY += bounds.y;

      while( tileY >= bounds.y )
        tileY -= bounds.y;
      }

    // Values are read unsigned. Bits 0x81 together give 3, 0x80 alone gives 2, and anything else
    // gives 0.
    if( ( tilePtr = ( payload[tileX + ( tileY * bounds.x )] & 0xFF ) ) > 0 )
      {
      if( ( tilePtr & 0x81 ) == 0x81 )
        return 3;

      if( ( tilePtr & 0x80 ) == 0x80 )
        return 2;
      }

    return 0;
  }

  //--------------------------------------------------------------------------
  public final void drawTiles( final Scene2 scene_ )
  {
    int               minRow;
    int               maxRow;
    int               minCol;
    int               maxCol;

    // determine here which row to render
    if( 0x80 == ( 0x80 & flags ) )
      {
      minCol = 0;
      maxCol = bounds.x;
      // One extra tile is added on each side. With view y 40, height 100 and tile height 16, rows
      // span 1 to 9.
      minRow = ( scene_.position.y - origin.y ) / xRange.y - 1;
      maxRow = ( scene_.position.y - origin.y + scene_.size.y ) / xRange.y + 1;
      }

    else
      {
      minCol = ( scene_.position.x - origin.x ) / xRange.x - 1;
      maxCol = ( scene_.position.x - origin.x + scene_.size.x ) / xRange.x + 1;
      minRow = 0;
      maxRow = bounds.y;
      }

    //  shrink boundaries again
    //  handle x-wrapping
    if( ( flags & 0x10 ) != 0x10 )
      {
      if( minCol < 0 )
        minCol = 0;
      if( maxCol >= bounds.x )
        maxCol = bounds.x;
      }

    if( ( flags & 0x20 ) != 0x20 )
      {
      if( minRow < 0 )
        minRow = 0;
      if( maxRow >= bounds.y )
        maxRow = bounds.y;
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
          xWrap += bounds.x;

        while( xWrap >= bounds.x )
          xWrap -= bounds.x;
        }

      for( row = minRow; row < maxRow; row++ )
        {
        yWrap = row;
        if( ( flags & 0x20 ) == 0x20 )
          {
          while( yWrap < 0 )
            yWrap += bounds.y;

          while( yWrap >= bounds.y )
            yWrap -= bounds.y;
          }

        for( i = 0; i < layerCount; i++ )
          if( ( p = payload[( xWrap + ( yWrap * bounds.x ) ) * layerCount + i] ) > 0 )
            {
            // update position factor to tile-dimension
            Point.ZERO.set( ( ( col * xRange.x ) + ( xRange.x / 2 ) + origin.x ), ( ( row * xRange.y ) + ( xRange.y / 2 ) + origin.y ) );

            // flip the sign of the tile entry
            if( Game.isEditMode( ) )
              payload[( xWrap + ( yWrap * bounds.x ) ) * layerCount + i] = (byte)-p;
            }
      }
    }
  }
  }

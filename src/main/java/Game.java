import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class Game extends Canvas implements Runnable
{
  //--------------------------------------------------------------------------
  // general fields
  public static         final Random          random           = new Random( );
  public static         int                   logicFps         = 10;
  public static         int                   renderFps        = 100;
  public static         int                   cursorX;                         // x parameter passed to drawText() by drawCursor()
  public static         int                   currentLevel;
  public static         int                   frameCounter     = 0;
  public static         boolean               softKeyMode;
  public static volatile boolean              resumed          = true;
  public static final   DoublyLinkedList      layers           = new DoublyLinkedList( );
  public static final   LayerGroup            mainScene        = new LayerGroup( );
  public static         int                   heldKeys;                        // bitmask of currently held game actions
  public static         int                   pressedKeys;                     // bitmask of game actions pressed during the current frame
  public static         boolean               keyEventSeen;                    // set during keyPressed() - cleared at end of game loop
  public static         boolean               anyKeyPressed;                   // set during keyPressed() - cleared at end of game loop
  public static final   Point                 screenBounds     = new Point( );
  public static         int                   layoutWidth;                     // width used for dynamic object layouts (dialogs, ...)
  public static         int                   layoutHeight;                    // height used for dynamic object layouts (dialogs, ...)
  public static         int                   screenWidth;                     // current screen width  - updated during sizeChanged()
  public static         int                   screenHeight;                    // current screen height - updated during sizeChanged()
  private static        volatile boolean      exitRequested;

  // Object-pooling
  public static final   Hashtable             objectRegistry   = new Hashtable( );
  public static         Class                 objectClass;
  public static         MIDlet                midlet;
  public static         Game                  instance;
  public static         Thread                gameThread;
  public static         Actor                 collisionSolver;                 // tested against the objects of group 1 during updateCollisions()

  // Game-states
  public static         short                 stateFlags;                      // update flags - evaluated during run()
  public static         short                 keyStateFlags;                   // render flags - evaluated during renderAll() and run()
  public static         int                   layerFlags;                      // background color for fillRect

  // Camera fields
  public static         SpriteSet             background;                      // optional background image
  public static final   Point                 viewPort         = new Point( ); // position of the background image
  public static final   Point                 camera           = new Point( ); // camera position (fixed point)

  // Map/tile fields
  public static         int                   levelOffset;                     // frame passed when drawing the background
  public static         int                   tileImageIndex;
  public static         char[][]              tileGrid;                        // rows rendered by drawMap()
  public static         int                   tileIndex;                       // current index selected in the tileGrid

  // Object-pooling fields
  public static         Image                 backBuffer;
  public static final   DoublyLinkedList      objectPool       = new DoublyLinkedList( ); // holds all poolable objects to reduce memory usage - use pollObject() to reserve one of them
  public static final   DoublyLinkedList      activeList       = new DoublyLinkedList( ); // all currently active elements
  public static final   DoublyLinkedList      pendingList      = new DoublyLinkedList( ); // objects waiting until they touch the main scene
  public static final   DoublyLinkedList[]    groupLists       = new DoublyLinkedList[3];

  static
    {
    for( int i = 0; i < 3; i++ )
      groupLists[i] = new DoublyLinkedList( );
    }

  //--------------------------------------------------------------------------
  /**
   * Initialize all necessary elements for gameLogic, painting and sound-routines.
   *
   * @param midlet_    Application-instance
   * @param game_      Game-instance
   * @param objClass_  Poolable-class
   * @param maxObjs_   Number of pooled objects
   */
  public static final void start( final MIDlet midlet_, final Game game_, final Class objClass_, final int maxObjs_ ) throws Exception
  {
    int           i;
    Actor         obj;

    midlet      = midlet_;
    objectClass = objClass_;
    instance    = game_;
    // The thread is created here but started only at the end of start(), once all shared state is
    // set.
    gameThread  = new Thread( game_ );

    // initialize layout metrics for dynamic objects (dialogs, ...)
    screenWidth    = game_.getWidth( );
    screenHeight   = game_.getHeight( );
    screenBounds.posX = screenWidth;
    screenBounds.posY = screenHeight;
    layoutWidth    = screenWidth;
    layoutHeight   = screenHeight;

    // fill the object pool
    for( i = 0; i < maxObjs_; i++ )
      {
      obj = (Actor)objClass_.newInstance( );
      objectPool.addLast( obj.link1 );
      }

    // Position 1 puts the main scene at the head of the layer list. It is therefore painted and
    // stepped first.
    addLayer( mainScene, 1 );
    // The thread starts only after the pool and layer list are filled, because run() reads both.
    gameThread.start( );
    }

  //--------------------------------------------------------------------------
  /**
   * Initializes an LCDUI-canvas and start a timed painter.
   */
  public Game( final boolean buffer_ )
  {
    instance = this;
    setFullScreenMode( true );

    try
      {
      // The constructor blocks for one second before the canvas size is read for the back buffer.
      Thread.sleep( 1000 );
      }

    catch( Exception exc )
      { }

    // A back buffer is made whenever the platform does not double buffer, or when the caller asks
    // for one. Its size is the canvas size at this point.
    if( !isDoubleBuffered( ) || buffer_ == true )
      backBuffer = Image.createImage( getWidth( ), getHeight( ) );
    }

  //--------------------------------------------------------------------------
  /**
   * Actual paint method used during repaint events into the backbuffer.
   */
  public final synchronized void paint( final Graphics g )
  {
    // With a back buffer, paint only copies the image that renderFrame() already drew. Rendering
    // happens on the game thread, not in the paint callback.
    if( backBuffer != null )
      {
      g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
      return;
      }

    // Without a back buffer, the whole frame is rendered directly inside the paint callback.
    renderAll( g );
  }

  //--------------------------------------------------------------------------
  /**
   * Renders all parts selected by keyStateFlags.
   *
   * @param g
   */
  public final void renderAll( final Graphics g )
  {
    // clear background
    if( 1 == ( keyStateFlags & 1 ) )
      {
      GameUtils.setOrigin( 0, 0, false );
      GameUtils.setClipRect( g, 0, 0, getWidth( ), getHeight( ) );
      GameUtils.fillRect2( g, 0, 0, getWidth( ), getHeight( ), layerFlags );
      }

    // render declared layer
    if( 8 == ( keyStateFlags & 8 ) )
      drawLayer( g, 8 );

    // paint all scenes
    if( 4 == ( keyStateFlags & 4 ) )
      drawObjects( g );

    // render the background image
    if( 128 == ( keyStateFlags & 128 ) && background != null )
      {
      GameUtils.setOrigin( 0, 0, false );
      GameUtils.drawSpriteSet( g, background, viewPort.posX, viewPort.posY, levelOffset, 0 );
      }

    // render declared layer
    if( 16 == ( keyStateFlags & 16 ) )
      drawLayer( g, 16 );

    // render tile-map
    if( 64 == ( keyStateFlags & 64 ) )
      drawMap( g );

    // render current cursor
    if( 32 == ( keyStateFlags & 32 ) )
      drawCursor( g );

    // paint all control stuff
    if( 512 == ( keyStateFlags & 512 ) )
      drawHud( g );
    }

  /*
   * Steer the scroll of the tile map.
   */
  public void scrollCamera( final int frameDelta_ )
  {
    // mapY is the screen y just past the last map row. Row height is frame height * 3 / 2, so 16
    // px frames with 10 rows and camera y 0 give 0 + 10 * 48 / 2 = 240.
    final int mapY = GameUtils.fixedToInt( camera.posY ) + tileGrid.length * ( GameUtils.spriteSets[currentLevel].frameSize.posY * 3 ) / 2;
    // Bit 64 is 1 << DOWN and bit 2 is 1 << UP, built by keyPressed() from the game action codes.
    if( 64 == ( heldKeys & 64 ) )
      {
      // Scrolling down stops once the map's lower edge is within one row height of the screen
      // bottom.
      if( mapY < screenHeight - GameUtils.spriteSets[currentLevel].frameSize.posY * 3 / 2 )
        return;
      // Speed scales with the frame delta, so scrolling covers about the same distance per second
      // at any frame rate.
      camera.posY -= ( frameDelta_ * 5 );
      }

    else if( 2 == ( heldKeys & 2 ) )
      {
      // Scrolling up stops once camera y reaches one frame height, which is the top limit.
      if( GameUtils.spriteSets[currentLevel].frameSize.posY > GameUtils.fixedToInt( camera.posY ) )
        camera.posY += ( frameDelta_ * 5 );
      }
    }

  /*
   * Render current tile-map related to a particular scroll-position.
   */
  public void drawMap( final Graphics g )
    {
    // disable origin handling for that one
    GameUtils.setOrigin( 0, 0, true );

    int row;
    // Same row height as scrollCamera() uses. Both must agree or the scroll limits won't match the
    // drawn rows.
    int rowHeight = GameUtils.spriteSets[currentLevel].frameSize.posY * 3 / 2;
    int rowYOffset = GameUtils.fixedToInt( camera.posY );
    final int mapX = GameUtils.fixedToInt( camera.posX );

    // remember current clip
    final int[] clipRect = GameUtils.getClip( g );

    // is our map bigger than the available screen (clip map vertically)?
    final int mapY = GameUtils.fixedToInt( camera.posY ) + tileGrid.length * ( GameUtils.spriteSets[currentLevel].frameSize.posY * 3 ) / 2;
    // Only a map taller than the screen reserves the top row for the up arrow. It then clips rows
    // to the area below it.
    if( tileGrid.length * ( GameUtils.spriteSets[currentLevel].frameSize.posY * 3 ) / 2 > screenHeight )
      {
      // we need a clipping-area
      rowYOffset += rowHeight;

      // mark the upper end by an arrow
      if( GameUtils.spriteSets[currentLevel].frameSize.posY > GameUtils.fixedToInt( camera.posY ) )
        GameUtils.drawText( g, "u".toCharArray( ), 0, ( screenWidth >> 1 ), 0, 17 );

      // and reset to available screen
      GameUtils.setClipRect( g, 0, rowHeight, screenWidth, screenHeight - rowHeight );
      }

    // Point.ZERO and Point.TEMP_A are shared scratch points, overwritten here as the visible band.
    // The band runs from one row above the screen down to its bottom (TEMP_A is its size).
    Point.ZERO.posX = 0;
    Point.ZERO.posY = -rowHeight;
    Point.TEMP_A.posX = screenWidth;
    Point.TEMP_A.posY = screenHeight + rowHeight;

    // walk through all rows
    for( row = 0; row < tileGrid.length; row++ )
      {
      Point.TEMP_B.posX = ( screenWidth >> 1 );
      Point.TEMP_B.posY = rowYOffset;
      // A row is drawn only when its centre point falls inside the band, so partly visible rows at
      // either edge are still drawn.
      if( Point.containsPoint( Point.TEMP_B, Point.ZERO, Point.TEMP_A ) )
        GameUtils.drawText( g, tileGrid[row], 0, mapX, rowYOffset, tileImageIndex );

      // check if we are fairly beyond the screen already -> stop further rendering attempts
      rowYOffset += rowHeight;
      // The loop ends at the first row whose centre passes the bottom of the band, the screen's
      // bottom, so a row that only partly fits there is still drawn.
      if( rowYOffset > screenHeight )
        break;
      }

    // reset the old clip
    GameUtils.setClipRect( g, clipRect[0], clipRect[1], clipRect[2], clipRect[3] );

    // mark the lower end by an arrow
    if( mapY > screenHeight && mapY >= screenHeight - GameUtils.spriteSets[currentLevel].frameSize.posY * 3 / 2 )
      GameUtils.drawText( g, "d".toCharArray( ), 0, ( screenWidth >> 1 ), screenHeight, 32 | 1 );
    }

  /**
   * Render cursor symbol to indicate what turns out to be the selected tile.
   */
  public void drawCursor( final Graphics g )
    {
    // tileIndex must stay within tileGrid; moveCursor() keeps it there by wrapping.
    GameUtils.drawText( g, tileGrid[tileIndex], cursorX, GameUtils.fixedToInt( camera.posX ), GameUtils.fixedToInt( camera.posY ), tileImageIndex );
    }

  /**
   * Paints all scenes.
   */
  public void drawObjects( final Graphics g )
  {
    for( ListNode node = layers.head; null != node; node = node.next )
      ( (LayerGroup)node.value ).paint( g );
  }

  //--------------------------------------------------------------------------
  /**
   * Draws the layer selected by id_.
   */
  public abstract void drawLayer( final Graphics g, final int id_ );

  //--------------------------------------------------------------------------
  /**
   * Draws the control elements.
   */
  public abstract void drawHud( final Graphics g );

  //--------------------------------------------------------------------------
  /**
   * Run the game-loop.
   */
  public void run( )
  {
    int           dt;
    long          t;
    long          t0;

    try
      {
      // The thread waits 100 ms before the first frame.
      Thread.sleep( 100 );
      }

    catch( InterruptedException exc )
      { }

    // setup timings
    final int updateDelay = 1000 / logicFps;
    // With the defaults, updateDelay = 1000 / 10 = 100 ms and renderDelay = 1000 / 100 = 10 ms.
    // Either fps value being 0 throws here.
    final int renderDelay = 1000 / renderFps;
    dt = updateDelay;
    t0 = System.currentTimeMillis( );

    // enter gameloop
    for( ; false == exitRequested; )
      {
      // The counter wraps to 1 instead of overflowing to a negative value, so it stays positive.
      if( frameCounter == Integer.MAX_VALUE )
        frameCounter = 1;
      else
        frameCounter++;

      // check if user is planning to scroll the level at the moment
      if( ( keyStateFlags & 64 ) == 64 )
        scrollCamera( dt );

      // update scenes and objects
      if( ( stateFlags & 4 ) == 4 )
        {
        // While resumed is true the scenes are not stepped; the thread only yields.
        if( resumed )         // avoid any updates when game was paused
          Thread.yield( );
        else
          updateObjects( dt );
        }

      // render the frame
      renderFrame( dt );
      // Flag 2 ends the loop once isFinished() returns false. Garbage is still collected on that
      // last pass.
      if( ( stateFlags & 2 ) == 2 )
        {
        if( !isFinished( ) )
          exitRequested = true; // we're done
        GameUtils.collectGarbage( );
        }

      // game specific logic
      if( ( stateFlags & 512 ) == 512 )
        updateLogic( dt );

      // update cursor
      if( ( stateFlags & 32 ) == 32 )
        moveCursor( dt );

      // need to get sure all keys are cleared within a frame
      pressedKeys           = 0;
      anyKeyPressed         = false;
      keyEventSeen          = false;                        // reset the current key pressed

      // flip/flush screen updates
      repaint( );
      // serviceRepaints() blocks until paint() has copied the back buffer. This keeps the next
      // frame from drawing into it too early.
      serviceRepaints( );

      // wait for the next update
      do
        {
        t   = System.currentTimeMillis( );                  // get current timer value
        dt  = (int)( t - t0 );                              // measure time needed to update/render one frame

        // limit the frame delta
        if( dt > updateDelay )
          dt = updateDelay;

        Thread.yield( );
        }
      while( dt < renderDelay );
      // t0 advances to the time measured at the end of the wait, so each dt covers exactly one
      // frame.
      t0 = t;
      }
    }

  /**
   * Game specific update, called once per frame.
   */
  public abstract void updateLogic( final int frameDelta_ );

  /**
   * Steps all scenes and resolves collisions.
   */
  public void updateObjects( final int frameDelta_ )
    {
    // update all objects within active scenes
    for( ListNode node = layers.head; null != node; node = node.next )
      ( (LayerGroup)node.value ).step( frameDelta_ );

    // check for all possible collisions and update collision-stats
    updateCollisions( frameDelta_ );
    }

  /**
   * Collision handling between object groups, tile maps and the main scene.
   */
  private static void updateCollisions( final int dt_ )
    {
    ListNode                  a;
    ListNode                  nextA;
    ListNode                  b;
    ListNode                  nextB;
    Actor                 objA;
    int                   adjusted;

    // group 1 against the collision solver
    for( a = groupLists[1].head; null != a; a = nextA )
      {
      // The next node is saved before resolving. countDown() may move or remove the current
      // object's nodes, which would break a.next.
      nextA = a.next;
      // Only the first group 1 object that overlaps the solver is handled in a frame.
      if( resolveCollision( collisionSolver, (Actor)a.value ) )
        break;
      }

    // group 0 against group 2
    for( a = groupLists[0].head; null != a; a = nextA )
      {
      nextA = a.next;
      objA  = (Actor)a.value;
      for( b = groupLists[2].head; null != b; b = nextB )
        {
        nextB = b.next;
        // Each group 0 object resolves against at most one group 2 object per frame, the first it
        // overlaps.
        if( resolveCollision( objA, (Actor)b.value ) )
          break;
        }
      }

    //--------------------------------------------------------------------------
    // group 0 against the tile maps of the main scene
    for( ListNode map = mainScene.updatables.head; null != map; map = map.next )
      {
      for( a = groupLists[0].head; null != a; a = nextA )
        {
        nextA     = a.next;
        objA      = (Actor)a.value;
        // Only tiles that tileAt() reports as non-zero count. compareGroup(null) gives the amount
        // passed to countDown(); zero or less means no effect.
        if( 0 != ( (Updatable)map.value ).tileAt( objA.screenPos ) && ( adjusted = objA.compareGroup( null ) ) > 0 )
          objA.countDown( adjusted );
        }
      }

    //--------------------------------------------------------------------------
    // check active objects if they collide still with our scenes
    for( b = activeList.head; null != b; b = nextB )
      {
      // For active objects, the next node is read after the value but before any removal. Removing
      // b from activeList below would otherwise lose the walk.
      objA  = (Actor)b.value;
      nextB = b.next;
      if( objA.collidesWith( mainScene ) )
        objA.advance( dt_ );
      else
        {
        // the current object vanished - cross it out and remove from current scenes
        mainScene.layers.remove( objA.link2 );
        activeList.remove( b );
        // When Actor.isHidden() holds, the vanished node is parked in pendingList to wait for
        // re-entry. Otherwise, pool-class objects go back to the pool.
        if( Actor.isHidden( ) )
          pendingList.addFirst( b );
        else if( objectClass.isInstance( objA ) )
          removeObject( objA );
        }
      }

    //--------------------------------------------------------------------------
    // check nodes waiting to be inserted - as soon as they collide with their scene
    for( b = pendingList.head; null != b; b = nextB )
      {
      objA  = (Actor)b.value;
      nextB = b.next;
      if( objA.collidesWith( mainScene ) )
        {
        pendingList.remove( b );

        // A pending object that touches the main scene is activated only when Actor.isSolid()
        // holds; otherwise it goes back to the pool.
        if( Actor.isSolid( ) )
          {
          // State 2 objects are appended to the active list, so they update after those added at
          // the head.
          if( objA.state == 2 )
            activeList.addLast( b );
          else
            activeList.addFirst( b );

          // State 1 objects go to the end of the layer list and paint on top. All others paint
          // beneath.
          if( objA.state == 1 )
            mainScene.layers.addLast( objA.link2 );
          else
            mainScene.layers.addFirst( objA.link2 );

          // start the object in its next state immediately
          objA.advance( dt_ );
          }

        else
          removeObject( objA );
        }
      }
    }

  public static boolean resolveCollision( final Actor a, final Actor b )
    {
    int                   x;

    // check if both objects overlap
    if( Point.overlapsCentered( a.screenPos, a.size, b.screenPos, b.size ) )
      {
      x = a.compareGroup( b );
      if( x > 0 )
        a.countDown( x );

      x = b.compareGroup( a );
      if( x > 0 )
        b.countDown( x );

      return true;
      }

    return false;
    }

  //--------------------------------------------------------------------------
  /**
   * Update current selection in the tile-list (for level picking or editing).
   */
  public void moveCursor( final int dt )
    {
    // check if a key is currently steering the cursor
    if( 2 == ( pressedKeys & 2 ) )
      {
      // The cursor wraps at both ends. With 5 entries, UP from 0 gives 4 and DOWN from 4 gives 0.
      // An empty tileGrid leaves tileIndex at -1 after UP.
      if( --tileIndex < 0 )
        tileIndex = tileGrid.length - 1;
      }

    else if( 64 == ( pressedKeys & 64 ) )
      {
      if( ++tileIndex >= tileGrid.length )
        tileIndex = 0;
      }
    }

  //--------------------------------------------------------------------------
  /**
   * Called when key is pressed.
   *
   * @param keyCode
   */
  public void keyPressed( final int keyCode )
  {
    anyKeyPressed = true;
    try
      {
      // A game action n sets bit 1 << n in both masks. heldKeys persists until release, while
      // pressedKeys is cleared each frame.
      final int gameAction = getGameAction( keyCode );
      if( 0 != gameAction )
        {
        heldKeys = heldKeys |  ( 1 << gameAction );
        pressedKeys = pressedKeys | ( 1 << gameAction );
        super.keyPressed( keyCode );
        // In soft-key mode, FIRE counts as a key event only while the cursor flag 32 is set in
        // stateFlags.
        if( !softKeyMode || ( stateFlags & 32 ) == 32 )
          {
          if( FIRE == gameAction )
            keyEventSeen = true;
          }
        return;
        }
      }

    catch( Exception exc )
      { }

    // Keys with no game action, or whose lookup threw, always count as a key event.
    keyEventSeen = true;
    super.keyPressed( keyCode );
  }

  //--------------------------------------------------------------------------
  /**
   * Called when key is released.
   *
   * @param keyCode
   */
  public void keyReleased( final int keyCode )
  {
    try
      {
      final int gameAction = getGameAction( keyCode );
      // Only the held bit is cleared. A press and release within one frame still shows in
      // pressedKeys.
      if( 0 != gameAction )
        heldKeys = heldKeys & ~( 1 << gameAction );
      }

    catch( Exception exc )
      { }

    super.keyReleased( keyCode );
  }

  //--------------------------------------------------------------------------
  /**
   * @param key_
   * @return <code>true</code> when the given key was pressed during the current frame.
   */
  public static boolean isKeyPressed( final int key_ )
  {
    // Valid only for the current frame, because run() clears pressedKeys after each update.
    if( 1 << key_ == ( pressedKeys & ( 1 << key_ ) ) )
      return true;
    return false;
  }

  //--------------------------------------------------------------------------
  /**
   * @param key_
   * @return <code>true</code> when the given key is currently held/pressed.
   */
  public static boolean isKeyHeld( final int key_ )
  {
    if( 1 << key_ == ( heldKeys & ( 1 << key_ ) ) )
      return true;
    return false;
  }

  /**
   * @return always <code>false</code>.
   */
  public static boolean isEditMode( )
    {
    return false;
    }

  //--------------------------------------------------------------------------
  public void showNotify( )
  {
    // showNotify sets resumed to false, which lets run() step the scenes again.
    pauseGame( );
  }

  //--------------------------------------------------------------------------
  public void hideNotify( )
  {
    // hideNotify sets resumed to true, which stops scene updates and stops sounds.
    resumeGame( );
  }

  //--------------------------------------------------------------------------
  public void resumeGame( )
  {
    resumed = true;
    GameUtils.stopSounds( );
  }

  //--------------------------------------------------------------------------
  public void pauseGame( )
  {
    resumed = false;
  }

  //--------------------------------------------------------------------------
  public void resetGame( )
  {
    // Without a started game thread there are no live objects to release, so only garbage
    // collection runs.
    if( null != gameThread )
      {
      // release all live objects
      purgeList( activeList );
      // Pool-class objects return to the pool before the pool is reset. The lists are then cleared
      // of anything else left in them.
      purgeList( pendingList );

      // reset all pooled objects
      for( ListNode a = objectPool.head; null != a; a = a.next )
        ( (Actor)a.value ).reset( );

      // clear the object lists
      activeList.clear( );
      pendingList.clear( );

      // reset all scenes
      for( ListNode a = layers.head; null != a; a = a.next )
        ( (LayerGroup)a.value ).reset( true );

      // rebuild the layer list
      layers.clear( );
      // After clearing, only the main scene remains, at the head as in start().
      addLayer( mainScene, 1 );

      // clear registry
      objectRegistry.clear( );
      }

    GameUtils.collectGarbage( );
  }

  //--------------------------------------------------------------------------
  /**
   * Inserts the given layer into the current layout.
   *
   * @param layer_
   * @param pos_
   */
  public static void addLayer( final LayerGroup layer_, final int pos_ )
  {
    // Every added layer is sized to the current layout metrics. Layers added earlier keep their
    // old size.
    layer_.size.posX = layoutWidth;
    layer_.size.posY = layoutHeight;

    if( pos_ == 1 )
      layers.addFirst( layer_.selfNode );
    else
      layers.addLast( layer_.selfNode );
  }

  //--------------------------------------------------------------------------
  /**
   * Selects the next game-state to be processed.
   *
   * @param newState_  Next state
   * @param keyFlags_  New key state flags
   */
  public static final void setState( final short newState_, final short keyFlags_ )
  {
    // check if the exit flag is set
    if( ( newState_ & 256 ) == 256 )
      {
      // The exit flag calls onExit() and quits before the new flags are stored.
      instance.onExit( );
      final MIDlet app = midlet;
      GameDisplay.quitApp( 4 );
      }

    // change the current state - will take immediate effect
    stateFlags     = newState_;
    keyStateFlags  = keyFlags_;

    // check if we have to clear our object-repository
    switch( newState_ )
      {
      // Only the exact values 2 and 4 trigger a reset or pause. Combined flag values fall to
      // default.
      case 2:
        instance.resetGame( );
        break;

      case 4:
        instance.pauseGame( );
        break;

      default:
        break;
      }

    GameUtils.collectGarbage( );
  }

  //--------------------------------------------------------------------------
  /**
   * Reserves one object from our object-pool and returns the element to its caller.
   *
   * @return an object that is safe to be injected into the current playscene
   */
  public static final Actor pollObject( )
  {
    Actor           obj = null;

    try
      {
      // The newest-returned objects are reused last, because polling takes the tail while returns
      // go to the head. An empty pool yields null, so callers must check.
      if( !objectPool.isEmpty( ) )
        {
        obj = (Actor)objectPool.tail.value;
        objectPool.remove( obj.link1 );
        }
      }

    catch( Exception exc )
      { }

    return obj;
  }

  public static final void removeObject( final Actor obj_ )
  {
    // The object is reset and taken out of its group before it rejoins the pool, so a pooled
    // object is never scanned for collisions.
    obj_.reset( );
    setObjectGroup( obj_, -1 );
    objectPool.addFirst( obj_.link1 );
  }

  public static final void setObjectGroup( final Actor obj_, final int group_ )
    {
    // Group -1 means no group. Valid groups are 0 to 2, the size of groupLists.
    if( obj_.group != -1 )
      groupLists[obj_.group].remove( obj_.link3 );
    obj_.group = group_;
    if( group_ != -1 )
      groupLists[obj_.group].addFirst( obj_.link3 );
    }

  //--------------------------------------------------------------------------
  public void sizeChanged( final int width_, final int height_ )
  {
    // replace old backbuffer in case of the displayed size has changed
    if( backBuffer != null && ( width_ != backBuffer.getWidth( ) || height_ != backBuffer.getHeight( ) ) )
      backBuffer = Image.createImage( getWidth( ), getHeight( ) );

    // make the game be adapted to the new size
    if( screenWidth > 0 && screenHeight > 0 )
      {
      // viewPort is scaled to the new size. Width 200 to 400 moves x from 50 to 100. The old size
      // must be read before it is overwritten below.
      viewPort.posX = viewPort.posX * width_ / screenWidth;
      viewPort.posY = viewPort.posY * height_ / screenHeight;
      }

    // reset new screen metrics
    screenWidth         = width_;
    screenHeight        = height_;
    screenBounds.posX      = width_;
    screenBounds.posY      = height_;

    // update layout metrics for dynamic objects (selectionlists, ...)
    layoutWidth         = width_;
    layoutHeight        = height_;
    }

  public static final void purgeList( final DoublyLinkedList list_ )
    {
    for( ListNode a = list_.head, nextA; null != a; a = nextA )
      {
      nextA = a.next;
      // Only pool-class entries are moved. The list node itself is put into the pool, so list and
      // pool share node objects.
      if( objectClass.isInstance( a.value ) )
        {
        setObjectGroup( ( (Actor)a.value ), -1 );
        list_.remove( a );
        objectPool.addFirst( a );
        }
      }
    }

  //--------------------------------------------------------------------------
  /**
   * Called before the application quits.
   */
  public abstract void onExit( );

  public abstract boolean isFinished( );

  /**
   * Renders into the back buffer and plays pending sounds.
   */
  public void renderFrame( final int frameDelta_ )
    {
    // paint the whole stuff into the double-buffer
    if( backBuffer != null )
      renderAll( backBuffer.getGraphics( ) );

    // start all pending sounds
    GameUtils.playPendingSound( false );
    }
  }

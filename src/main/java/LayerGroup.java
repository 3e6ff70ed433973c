/*
 * Groups layers and updatables under one shared position, size and velocity. step integrates
 * velocity into a fixed-point offset, derives the integer position, then calls drawTiles on each
 * updatable with this group; paint, when visible, hands this group as state to each layer. reset
 * zeroes position and offsets, unpauses and shows the group, and with cascade also clears every
 * layer and empties both lists.
 */
import javax.microedition.lcdui.Graphics;

public final class LayerGroup
{
    public final ListNode selfNode =  new ListNode(this);
    
    // Positional attributes
    public final Point position = new Point(), size = new Point(), previousPosition = new Point(), preciseOffset = new Point();
    
    // Physics attributes
    public final Point velocity = new Point();
    
    public boolean paused, visible;
    
    public final DoublyLinkedList layers, updatables;
    
    public LayerGroup()
    {		
		layers = new DoublyLinkedList();
		updatables = new DoublyLinkedList();
		visible = true; //default state
    }
    
    public final void reset(boolean cascade)
    {
		position.set(0, 0);
		preciseOffset.posX = 0;
		preciseOffset.posY = 0;
		previousPosition.set(0, 0);
		paused = false;
		visible = true;
		if (cascade) {
			ListNode n1 = layers.head;
			// Each layer is cleared before the lists drop their nodes.
			while (null != n1)
			{
				((Layer)(n1.value)).clear();
				n1 = n1.next;
			}
			
			layers.clear();
			updatables.clear();
		}
		
	    return;
    }
    
    // Advances the fixed-point position by the velocity over the elapsed milliseconds
    public final void step(int msElapsed)
    {
    	// previousPosition takes the fixed-point offset, not the integer position, and is updated
    	// even while paused.
    	previousPosition.copy(preciseOffset);
    	
    	
    	if (!paused)
    	{
	    	// Movement with preciseOffset
	        preciseOffset.posX += velocity.posX * msElapsed/1000;
	        // Multiplying before dividing keeps precision: velocity 500 over 16 ms adds 8 to the
	        // offset.
	        preciseOffset.posY += velocity.posY*msElapsed/1000;
	        position.posX = GameUtils.fixedToInt(preciseOffset.posX);
	        position.posY = GameUtils.fixedToInt(preciseOffset.posY);

	        ListNode n1 = updatables.head;
	        while (null != n1)
	        {
	        	((Updatable)(n1.value)).drawTiles(this); //Callback
	        	n1 = n1.next;
	        }
	    }
    }
        
    public final int getRight()
    {
    	return position.posX + size.posX;
    }
    
    public final int getBottom()
    {
    	return position.posY + size.posY;
    }
    
    public final void paint(Graphics g)
    {
    	if (visible) {
	    	ListNode n1 = layers.head;
	    	while (null != n1)
	    	{
	    		((Layer)(n1.value)).paint(g, this);
	    		n1 = n1.next;	
	    	}
		}
    }
}

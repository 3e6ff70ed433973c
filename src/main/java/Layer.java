/*
 * Drawable layer contract: paint draws with a group's state; clear empties it.
 */
import javax.microedition.lcdui.Graphics;

public interface Layer
{
    public boolean paint(Graphics g, LayerGroup state);

    public void clear();
}

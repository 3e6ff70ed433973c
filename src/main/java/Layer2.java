import javax.microedition.lcdui.Graphics;

public interface Layer2
{
    /**
     * Returns whether anything was drawn.
     */
    public boolean paint(Graphics g, Scene2 state);

    /**
     * Releases what the layer holds.
     */
    public void clear();
}

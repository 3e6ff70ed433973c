/*
 * Static helpers for the game: loading resources from length-prefixed chunk containers, drawing
 * sprites, images and bitmap-font text, record-store persistence, audio switching, 7-bit
 * fixed-point maths, text wrapping and score-server calls. Every drawing call adds the shared
 * shiftX/shiftY offset that setOrigin sets, so callers set the origin before drawing. Resources
 * pass through openResource, readChunks and readFully, and parseSpriteSet turns chunk bytes into a
 * SpriteSet. drawText looks up its glyph frames through spriteSets. Records hold one value each,
 * and loadRecords rewrites the store from the caller's arrays whenever reading fails; logError and
 * readLastError keep one message this way.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
	/**
	 * Filled lazily by openResource and used to resolve resource paths.
	 */
	private static Class		resourceClass = null;
	
	/**
	 * Offset added to every drawing coordinate; setOrigin writes it, optionally on top of
	 * originX/originY.
	 */
	public static int			shiftX = 0, shiftY = 0,				// shift
								originX = 0, originY = 0;			// origin
	/**
	 * drawText looks fonts up here by index, so setSpriteSets must run before any text is drawn.
	 */
	public static SpriteSet[]	spriteSets;
	/**
	 * Filled by loadStrings; getString indexes it directly with no bounds check.
	 */
	public static String[]		strings;

// garbage collector ----------------------------------------------------------------------------------------------------------------

	public static void collectGarbage()
	{
		System.gc();
		// Yields so other threads, including any collector work, get a turn before the caller
		// retries an allocation.
		Thread.yield();
	}
	
// resources ------------------------------------------------------------------------------------------------------------------------
	
	public static void setSpriteSets(SpriteSet[] sets) { spriteSets = sets; }
	
	public static void loadStrings(String resourceName, int index) throws Exception { strings = loadStringTable(resourceName, index); }
	
	public static final Image loadImage(String path) throws Exception
	{
        try
        {
			return Image.createImage(path);
		}
		catch(Exception e)
		{
			// A failed create, such as running out of memory, gets one retry after a collection; a
			// second failure propagates to the caller.
			collectGarbage();
			return Image.createImage(path);
		}
	}

	public static final Image createFilledImage(int w, int h, int fillColour)
	{
		Image result;
		Graphics brush;
		
		try
		{
			// getGraphics() gives a new Graphics on each call, so the colour and the fill go through
			// one. Image.createImage(w, h) starts white, so the fill is what gives the requested
			// colour.
			(brush = (result = Image.createImage(w, h)).getGraphics()).setColor(fillColour);
			brush.fillRect(0, 0, result.getWidth(), result.getHeight());
		}
		catch(Exception e)
		{
			collectGarbage();
			(brush = (result = Image.createImage(w, h)).getGraphics()).setColor(fillColour);
			brush.fillRect(0, 0, result.getWidth(), result.getHeight());
		}

		return result;
	}

// drawing --------------------------------------------------------------------------------------------------------------------------
	
	public static final void drawSprite(Graphics g, Sprite s, int dstX, int dstY, int anchor, int transform)
	{
		// map the game's transform codes to Sprite transforms
		if(transform > 0)
		{
			// A Sprite keeps its transform between paints, so it is set on every call. Codes 1 to
			// 7 map to the seven non-identity transforms, and any other positive code, such as 8,
			// falls back to none.
			s.setTransform(
				  transform == 2? Sprite.TRANS_MIRROR_ROT180:
						transform == 1? Sprite.TRANS_MIRROR:
							transform == 4? Sprite.TRANS_ROT90:
								transform == 3? Sprite.TRANS_ROT180:
									transform == 6? Sprite.TRANS_MIRROR_ROT270:
										transform == 5? Sprite.TRANS_MIRROR_ROT90:
											transform == 7? Sprite.TRANS_ROT270:
											
													Sprite.TRANS_NONE);
		}
		else
			s.setTransform(Sprite.TRANS_NONE);
		
		// adjust for alignment
		if(Graphics.RIGHT == (anchor & Graphics.RIGHT))
			dstX -= s.getWidth();
		else
			if(Graphics.HCENTER == (anchor & Graphics.HCENTER))
				dstX -= s.getWidth()/2;
		
		// Sprite has no anchor, so the position is moved by hand, with BOTTOM winning over VCENTER
		// as RIGHT does over HCENTER. For example, a 20-high sprite with VCENTER at dstY 50 is
		// placed at 40.
		if(Graphics.BOTTOM == (anchor & Graphics.BOTTOM))
			dstY -= s.getHeight();
		else
			if(Graphics.VCENTER == (anchor & Graphics.VCENTER))
				dstY -= s.getHeight()/2;
		
		// The shift is added only after anchoring, so the anchor maths stays in the caller's
		// coordinates.
		s.setPosition(shiftX + dstX, shiftY + dstY);
		s.paint(g);
	}
	
	public static final void drawSpriteSet(Graphics g, SpriteSet ss, int x, int y, int anchor, int transform)
	{
		// Frame 0 is painted, and paintFrame passes on to drawSprite, which applies shiftX/shiftY
		// as well.
		ss.paintFrame(g, shiftX + x, shiftY + y, 0, anchor, transform);
	}
	
	public static final void drawImage(Graphics g, Image i, int x, int y, int anchor, int transform)
	{
		if(transform > 0)
		{
			// drawRegion is used only when a transform is needed; MIDP applies the anchor to the
			// transformed region.
			g.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(),

						transform == 2? Sprite.TRANS_MIRROR_ROT180:
							transform == 1? Sprite.TRANS_MIRROR:
								transform == 4? Sprite.TRANS_ROT90:
									transform == 3? Sprite.TRANS_ROT180:
										transform == 6? Sprite.TRANS_MIRROR_ROT270:
											transform == 5? Sprite.TRANS_MIRROR_ROT90:
												transform == 7? Sprite.TRANS_ROT270:
				
														Sprite.TRANS_NONE,

						shiftX + x, shiftY + y,

						anchor);
		}
		else
			g.drawImage(i, shiftX + x, shiftY + y, anchor);
	}

	
	private static void setColor2(Graphics g, int colour)
	{
		// set true colour
		g.setColor(colour);
	}
	
	public static final void fillRect2(Graphics g, int x, int y, int w, int h, int colour)
	{
		setColor2(g, colour);
		// Only the position is shifted; width and height are used as given.
		g.fillRect(shiftX + x, shiftY + y, w, h);
	}

	/**
	 * With additional set, the shift is x,y relative to originX/originY: origin (10,20) and x,y
	 * (5,5) give shift (15,25). Otherwise x,y replace the shift.
	 */
	public static final void setOrigin(int x, int y, boolean additional)
	{
		if(additional)
        {
			shiftX = x + originX;
			shiftY = y + originY;
        }
		else
        {
			shiftX = x;
			shiftY = y;
        }
	}
	
	public static final void drawText(Graphics g, char[] text, int fontIndex, int x, int y, int anchor)
	{
		// A null text draws nothing.
		if(null == text) return;
		
		SpriteSet ss = spriteSets[fontIndex];
		// Every glyph advances by fW, the set's mean frame width, so the layout is monospaced.
		// Only one vertical anchor survives, checked as VCENTER, then BOTTOM, defaulting to TOP.
		int fW = ss.frameSize.posX, lS = text.length, align = Graphics.VCENTER == (anchor & Graphics.VCENTER)? Graphics.VCENTER:
								Graphics.BOTTOM == (anchor & Graphics.BOTTOM)? Graphics.BOTTOM:
										Graphics.TOP;

		// Horizontal anchoring uses the width of the whole run: 5 characters with fW 8 and HCENTER
		// start 20 pixels left of x.
		if(Graphics.HCENTER == (anchor & Graphics.HCENTER))
			x -= (lS * fW)/2;
		else
			if(Graphics.RIGHT == (anchor & Graphics.RIGHT))
				x -= lS * fW;
		
		char ch;
		
		for(int i = 0; i < lS; ++i)
		{
			ch = text[i];
			
			terminate :
			{
				int idx;
				
				// Upper-case letters map to frames 0-25 and digits to 26-35. The switch below
				// places punctuation at 36-45 and lower-case 'e', 'u' and 'd' at 46-48.
				if(ch >= 'A' && ch <= 'Z')
					idx = ch - 'A';
				else if(ch >= '0' && ch <= '9')
					idx = ch - '0' + 26;
				else if(ch == ' ')
				{
					// A space advances a full cell without painting.
					x += fW;
					break terminate;
				}
				else
					switch(ch)
					{
						case 'd':
							idx = 48;
							break;
						case 'e':
							idx = 46;
							break;
						case 's':
							// 's' advances half a cell and paints nothing, giving a narrow space.
							x += fW/2;
							break terminate;
						case 'u':
							idx = 47;
							break;
						case '!':
							idx = 40;
							break;
						case '?':
							idx = 41;
							break;
						case '=':
							idx = 43;
							break;
						case '+':
							idx = 42;
							break;

						case '*':
							idx = 44;
							break;
						case '%':
							idx = 45;
							break;
						
						case ',':
							idx = 36;
							break;
						case '.':
							idx = 37;
							break;
						
						case '-':
							idx = 38;
							break;
						case '\'':
							idx = 39;
							break;
						
						default:
							// An unknown character gets index 256 and is painted only if the font
							// has more than 256 frames; either way the cursor still advances.
							idx = 256;
					}

				// The anchor is forced to LEFT because x was already adjusted. paintFrame reaches
				// drawSprite, which adds the shift, so x here stays unshifted.
				if(idx < ss.frames.length)
					ss.paintFrame(g, x, y, idx, Graphics.LEFT | align, 0);

				x += fW;
			}
		}
	}

	
// records --------------------------------------------------------------------------------------------------------------------------

	public static void saveRecords(String recordName, String[] stringValues, int[] intValues)
	{
		try
		{
			// The old store is dropped first so the new records are numbered from 1 and
			// loadRecords can read entry i as record i+1. A missing store is ignored.
			RecordStore.deleteRecordStore(recordName);
		}
		catch (Exception e) {}

		RecordStore rs = null;
		
		try
    	{
			rs = RecordStore.openRecordStore(recordName, true);
			// When both arrays are given, the string count decides the number of records, and each
			// record holds the string followed by the int.
			int l = 0;
			if(intValues != null) l = intValues.length;
			if(stringValues != null) l = stringValues.length;
			
			for(int i = 0; i < l; ++i)
    		{
    			ByteArrayOutputStream b = new ByteArrayOutputStream();
    			DataOutputStream d = new DataOutputStream(b);
    			if(stringValues != null) d.writeUTF(stringValues[i]);
    			if(intValues != null) d.writeInt(intValues[i]);
    			byte[] data = b.toByteArray();
    			d.close();
    			b.close();
    			rs.addRecord(data, 0, data.length);
    		}
    	}
		catch (Exception e) {}
        
        // Write errors are swallowed, leaving whatever records were added before the failure, and
        // the store is still closed.
        if(rs != null)
			try{ rs.closeRecordStore(); } catch (Exception e) {}
	}
	
	public static void loadRecords(String recordName, String[] stringValues, int[] intValues)
	{
		RecordStore rs = null;
		
		try
    	{
            // Opened without create, so a missing store throws and goes to the catch below.
            rs = RecordStore.openRecordStore(recordName, false);
            int l = 0;
            if(intValues != null) l = intValues.length;
            if(stringValues != null) l = stringValues.length;
			for(int i = 0; i < l; ++i)
    		{
				// Record ids start at 1.
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i+1)));
            	if(stringValues != null) stringValues[i] = d.readUTF();
            	if(intValues != null) intValues[i] = d.readInt();
            	d.close();
    		}
			
			if(rs != null)
				try{ rs.closeRecordStore(); } catch (Exception e) {}
    	}
		catch (Exception e) 
		{
			if(rs != null)
				try{ rs.closeRecordStore(); } catch (Exception e1) {}
			
			// Any read failure, such as a missing store or too few records, rewrites the store
			// from the arrays as they now stand. The caller's defaults, plus any entries already
			// read, then become the saved values.
			saveRecords(recordName, stringValues, intValues);
		}
	}

// audio ----------------------------------------------------------------------------------------------------------------------------
	
	public static Player[]	players;
	/**
	 * playPendingSound promotes nextPlayer to currentPlayer.
	 */
	public static Player 	nextPlayer, currentPlayer;
	/**
	 * When true, playPendingSound replaces a still-playing currentPlayer if nextPlayer differs
	 * from it.
	 */
	public static boolean 	soundChanged;
	/**
	 * 0 mutes; otherwise the player level is 50 times this value, so 2 reaches 100.
	 */
	public static int		volume = 1;

	public static void stopSounds()
	{
		// Each stop is wrapped in its own try, so one failure does not end the loop.
		if(players == null) return;
		
		for(int i = 0; i <= players.length; ++i)
			try
			{
				if(null != players[i])
					players[i].stop();
			}
			catch (Exception e) {}
	}
	
	public static void playPendingSound(boolean unloadFirst)
	{
		if(nextPlayer != null)
		{
			// Switches when nothing is current, the current player is not started, or a different
			// sound is flagged as changed; otherwise the queued sound waits.
			if(currentPlayer == null || (currentPlayer != null && currentPlayer.getState() != Player.STARTED)
					|| (soundChanged && currentPlayer != nextPlayer))
			{
				try
				{
					if(currentPlayer != null)
					{
						currentPlayer.stop();
						
						if(unloadFirst)
						{
							currentPlayer.deallocate();

							// If deallocate did not leave the player REALIZED, this returns
							// without clearing nextPlayer, so the switch is retried on a later
							// call.
							if(Player.REALIZED != currentPlayer.getState()) return;
						}
					}
					
					currentPlayer = nextPlayer;
					
					// If getControl returns null, the resulting exception is swallowed and the new
					// player is left unstarted.
					VolumeControl vc = (VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl");
					vc.setLevel(50*volume);
					vc.setMute(0 == volume);
					
					currentPlayer.start();
				}
				catch (Exception e) {}
				
				// Cleared even after an exception, so a failed sound is dropped rather than
				// retried.
				nextPlayer = null;
				soundChanged = false;
			}
		}
	}
	
	private static byte[][] readChunks(DataInputStream ds, int index) throws Exception
	{
		// Layout: three fixed marker bytes, a count byte, a zero byte, then count chunks, each
		// prefixed by an int length. A wrong marker or a non-zero fifth byte gives null.
		if(83 != ds.readByte() ||
				70 != ds.readByte() || 18 != ds.readByte())
			return null;
		
		int l = ds.readByte();
		
		if(0 != ds.readByte()) return null;
		
		// Index 0 means read every chunk; any other index returns a one-element array holding just
		// that chunk, so chunk 0 comes only as the first of all.
		byte[][] chunks = 0 == index? new byte[l][] : new byte[1][];
		int ii = 0;
		int i = 0;
		
		do
		{
			int chunkLength = ds.readInt();
			
			// For example, index 2 skips chunks 0 and 1, reads chunk 2, then stops without reading
			// later bytes.
			if(i == index || 0 == index)
				chunks[ii++] = readFully(ds, chunkLength);
			else
				ds.skipBytes(chunkLength);
			
			if(i == index && 0 != index) break;
		}
		while(++i < l);

		return chunks;
	}
	
	public static byte[] readResourceBytes(String resourceName, int index) throws Exception
	{
		DataInputStream ds = new DataInputStream(openResource(resourceName));
		// Index 0 reads every chunk and keeps the first; a positive index reads just that chunk. A
		// bad header gives null.
		byte[] result = readFirstChunk(ds, index);
		ds.close();
		return result;
	}
	
	private static byte[] readFirstChunk(DataInputStream ds, int index) throws Exception
	{
		byte[][] chunks = readChunks(ds, index);

		if(chunks != null)
			return chunks[0];
		
		return null;
	}
	
	private static byte[][] readChunksFromResource(String resourceName, int index) throws Exception
	{
		DataInputStream ds = new DataInputStream(openResource(resourceName));
		byte[][] result = readChunks(ds, index);
		ds.close();
		return result;
	}
	
	private static byte[] readFully(DataInputStream ds, int l) throws Exception
	{
		// Keeps reading until l bytes arrive or the stream ends, since one read may return fewer
		// bytes.
		byte[] buf = new byte[l];
		int o = 0, c = 0;
        
		do
		{
        	c = ds.read(buf, o, l);
        	o += c;
        	l -= c;
		}
		while(c != -1 && l > 0);
		
		ds.read(buf, 0, l);
		return buf;
	}
	
	public static String getString(int index)
	{
		return strings[index];
	}

	private static String[] loadStringTable(String resourceName, int index) throws Exception
	{
		// The outer chunk at index is itself a container whose chunks are the strings. new String
		// decodes them with the platform default encoding.
		byte[][] chunks = readChunksFromResource(resourceName, 0);
		ByteArrayInputStream b = new ByteArrayInputStream(chunks[index]);
		DataInputStream d = new DataInputStream(b);
		chunks = readChunks(d, 0);
		String[] result = new String[chunks.length];

		for(int i = 0, l = chunks.length; i < l; ++i)
			result[i] = new String(chunks[i]);
		
		return result;
	}
	
	public static Image loadResourceImage(String resource, int index) throws Exception
	{
		byte[] img = readResourceBytes(resource, index);
		return Image.createImage(img, 0, img.length);
	}
	
	public static SpriteSet parseSpriteSet(byte[] src, int maxFrames) throws Exception
	{
		ByteArrayInputStream b = new ByteArrayInputStream(src);
		DataInputStream d = new DataInputStream(b);
		SpriteSet ss = new SpriteSet(maxFrames);

		// Uses the same marker and zero-byte checks as readChunks; the count byte and the int
		// after the zero byte are read and ignored.
		if(83 == d.readByte() &&
				70 == d.readByte() && 18 == d.readByte())
		{
			d.readByte();

			if(0 == d.readByte())
			{
				d.readInt();
				// Flag 1 means a sheet chunk follows; the values read as fW and fH are passed to
				// addSlices as its column and row counts.
				int fW = d.readInt(), fH = d.readInt(), flag = d.readByte();
				int l = d.readInt();
				// This block is merged into every frame image by buildPng.
				byte[] pngHeader = readFully(d, l);
                
                if(1 == flag)
                {
                    l = d.readInt();
                    ss.addSlices(buildPng(pngHeader, readFully(d, l)), fW, fH);
                }

				try
				{
					// Each further length-prefixed chunk becomes one frame until the stream ends,
					// so EOFException is the normal exit.
					while(true)
					{
						l = d.readInt();
                        ss.addImage(buildPng(pngHeader, readFully(d, l)));
					}
				} catch(EOFException eof) {}

				d.close();
			}
			else
				ss = null;
		}
		else
			ss = null;
		
		return ss;
	}
	
    private static Image buildPng(byte[] imgd, byte[] headerB) throws Exception
    {
        // build PNG
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Eight fixed bytes come first, then the first 25 bytes of the second argument, all of the
        // first argument, then the rest of the second. parseSpriteSet passes the shared block
        // first and the frame chunk second.
        b.write(new byte[]{(byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0xD, (byte)0xA, (byte)0x1A, (byte)0xA});
        b.write(headerB, 0, 25);
        b.write(imgd);
        b.write(headerB, 25, headerB.length -25);
        b.close();
        imgd = b.toByteArray();
        return Image.createImage(imgd, 0, imgd.length);
    }
	
// fixed-point ----------------------------------------------------------------------------------------------------------------------
	
	public static final int fixedToInt(int x) { return x >> 7; }
	
	/**
	 * Values carry 7 fraction bits, so 1.0 is 128. fixedToInt shifts back arithmetically, so -64
	 * (minus a half) gives -1.
	 */
	public static final int intToFixed(int x) { return x << 7; }
	
	/**
	 * Shifting before dividing keeps the fraction bits: 128 over 256 gives (128<<7)/256 = 64, one
	 * half.
	 */
	private static int fixedDivide(int x, int y) { return (x << 7)/y; }
	
	/**
	 * The long product avoids overflow before the shift: 3.0*2.0 is 384*256 = 98304, shifted to
	 * 768, which is 6.0.
	 */
	public static final int fixedMultiply(int x, int y) { return (int)(((long)x * y) >> 7); }
	
	/**
	 * Static fields initialise in order, so FIXED_TWO and FIXED_ONE exist before the halvings use
	 * them; the five values are 256, 128, 64, 32 and 16.
	 */
	public static final int FIXED_TWO = intToFixed(2);
	public static final int FIXED_ONE = intToFixed(1);
	public static final int FIXED_HALF = fixedDivide(FIXED_ONE, FIXED_TWO);
	public static final int FIXED_QUARTER = fixedDivide(FIXED_HALF, FIXED_TWO);
	public static final int FIXED_EIGHTH = fixedDivide(FIXED_QUARTER, FIXED_TWO);

// text manipulation ----------------------------------------------------------------------------------------------------------------
	
	public static char[][] wrapText(String text, boolean paragraphs, int lineChars)
	{
		String ts;
		Vector lines = new Vector();
		
		if(paragraphs)
		{
			// Starting at -1 makes the first line begin at 0. Each newline closes one line, and a
			// trailing newline adds an empty last line; "AB\nCD" gives "AB" and "CD".
			int bParagraph = -1;
			int eParagraph;
			int l = text.length();
			
			if((eParagraph = text.indexOf('\n')) < 0)
				eParagraph = l;
			
			// The loop ends once bParagraph reaches the length, because the next search then
			// yields the length too.
			while(bParagraph != eParagraph)
			{
				lines.addElement(text.substring(bParagraph + 1, eParagraph));
				bParagraph = eParagraph;
	
				if((eParagraph = text.indexOf('\n', bParagraph + 1)) < 0)
					eParagraph = l;
			}
		}
		else
			lines.addElement(text);

		// A lineChars of zero or less skips wrapping.
		if(lineChars > 0)
		{
			Vector v = lines;
			lines = new Vector();
			
			for(int ii = 0; ii < v.size(); ++ii)
			{
				if((ts = (String)v.elementAt(ii)).length() > lineChars)
				{
					int bI = Math.min(lineChars, ts.length());
									  
					// The first break prefers the last space at or before lineChars, then the last
					// 's' (which drawText draws as a half space), then just after the last '.',
					// then a hard cut at lineChars.
					if((bI = ts.lastIndexOf(' ', bI)) == -1)
						bI = ts.lastIndexOf('s',
											Math.min(lineChars, ts.length()));

					if(bI == -1)
						if((bI = ts.lastIndexOf('.',
												 Math.min(lineChars, ts.length()))) >= 0 && bI < Math.min(lineChars, ts.length()))
							++bI;

					if(bI < 0) bI = Math.min(lineChars, ts.length());
					
					while(true)
					{
						lines.addElement(ts.substring(0, bI));

						if(bI == ts.length()) break;
						
						// A space or 's' at the break is consumed; any other character starts the
						// next piece.
						if(' ' == ts.charAt(bI) || 's' == ts.charAt(bI))
							ts = ts.substring(bI + 1, ts.length());
						else
							ts = ts.substring(bI, ts.length());
						
						// Later pieces look only for a space, else cut hard. With 8 as the limit,
						// "HELLO WORLD" gives "HELLO" and "WORLD".
						if(ts.length() > lineChars)
						{
							bI = Math.min(lineChars, ts.length());

							if((bI = ts.lastIndexOf(' ', bI)) < 0)
								bI = Math.min(lineChars, ts.length());
						}
						else
						{
							lines.addElement(ts);
							break;
						}
					}
				}
				else
					lines.addElement(ts);
			}
		}

		char[][] result = new char[lines.size()][];
		
		for(int i = 0; i < result.length; ++i)
			result[i] = ((String)lines.elementAt(i)).toCharArray();
		
		return result;
	}

// utilities ------------------------------------------------------------------------------------------------------------------------
	
	public static boolean drawProgressBar(Graphics g, int progress, int start, int hold, int end, int x, int y, int barW, int barH, int colour)
	{
		if(progress <= start)
		{
			// Before start, the bar shrinks from barW to 0: barW 100, start 50 and progress 10
			// give 100*40/50 = 80. start must be non-zero.
			fillRect2(g, x, y, barW * (start - progress) / start, barH, colour);
			return true;
		}
		else
			if(progress >= start + hold)
			{
				// After the hold, the bar grows over end steps: start 50, hold 20, end 30 and
				// progress 85 give 100*15/30 = 50.
				fillRect2(g, x, y, barW * (progress - (start + hold)) / end, barH, colour);
				return true;
			}

		// During the hold nothing is drawn and the result is false.
		return false;
	}
	
	private static InputStream openResource(String path)
	{
		// An instance is made only to obtain the class object; a missing path makes
		// getResourceAsStream return null.
		if(null == resourceClass) resourceClass = new GameUtils().getClass();
		return resourceClass.getResourceAsStream(path); 
	}
	
	public static int randomRange(int min, int max, Random r)
	{
		// The result lies from min to max-1, so min 3 and max 7 give 3 to 6; max must exceed min.
		return (Math.abs(r.nextInt()) % (max - min)) + min;
	}
	
	public static int[] getClip(Graphics g)
	{
		// The order is x, y, width, height, ready to hand back to setClip later.
		return new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
	}
	
	public static void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(shiftX + x, shiftY + y, w, h);
		g.clipRect(shiftX + x, shiftY + y, w, h);
	}
	
	public static String readLastError()
	{
		String[] msg = new String[1];
		// A missing store leaves msg[0] null, and that null is returned.
		loadRecords("SF_ERR", msg, null);
		return msg[0];
	}
	
	public static void logError(Exception e, String extraInfo, int code)
	{
		StringBuffer sb = new StringBuffer();
		
		// Each part ends with "]\n": code 5 with extra "X" gives "[ERR #5]\nX]\n".
		sb.append("[ERR #");
		sb.append(code);
		sb.append("]\n");
		if(null != extraInfo)
		{
			sb.append(extraInfo);
			sb.append("]\n");
		}
		if(null != e)
		{
			sb.append(e);
			sb.append("]\n");
		}

		String[] msg = new String[1];
		msg[0] = sb.toString();
		// saveRecords drops the old store first, so only the latest error is kept.
		saveRecords("SF_ERR", msg, null);
		
		collectGarbage();
	}

	public static String submitScore(int channel, int refId, String name, int score, String pass, String dump)
	{
		ScoreClient sc = new ScoreClient();

		// The channel id is fixed at 10; the channel argument goes to setGameId instead.
		ScoreClient.setChannelId(10);
		ScoreClient.setPassword("YOUR_PASSWORD");
		
		ScoreClient.setGameId(channel);
		ScoreClient.setDump(dump);
		
		if(refId > 0) ScoreClient.setSubGameId(refId);

		ScoreClient.submitScore(name, score, pass);

		// The client starts after the static setup above, then is polled with zero-length sleeps
		// until finished, with no time limit.
		sc.start();
		
		do
		{
			try
			{
				Thread.sleep(0);
			} catch(InterruptedException e) {}
		}
		while(!sc.finished);

		// A positive status is logged and gives null, -1 gives back the submitted name, and any
		// other status gives the server message upper-cased.
		if(ScoreClient.status > 0)
		{
			logError(null, "RumbleX error", ScoreClient.status);
			
			return null;
		}
		else
			if(ScoreClient.status == -1) return name;
			else return ScoreClient.message.toUpperCase();
	}

	public static boolean fetchScores(int channel, int refId, String[] namesOut, int[] scoresOut, int startIdx, int endIdx, long timeOutMs)
	{
		ScoreClient sc = new ScoreClient();

		ScoreClient.setChannelId(10);
		ScoreClient.setPassword("YOUR_PASSWORD");
		
		ScoreClient.setGameId(channel);
		if(refId > 0) ScoreClient.setSubGameId(refId);

		ScoreClient.setViewCount(0);
		ScoreClient.fetchScores(0);

		sc.start();

		long startMs = System.currentTimeMillis();

		// Unlike submitScore, this wait is capped by timeOutMs.
		do
		{
			try
			{
				Thread.sleep(0);
			} catch(InterruptedException e) {}
		}
		while(!sc.finished && System.currentTimeMillis() - startMs < timeOutMs);
        
        if(!sc.finished)
        {
			logError(null, "RumbleX timeout", 0);
            
            return false;
        }
        else
        {
            // Status 201 and any other non-zero status are logged and give false.
            if(ScoreClient.status == 201)
            {
                logError(null, "No scores found", 0);
                
                return false;
            }
            else
                if(ScoreClient.status == 0)
                    for(int i = startIdx, ii = 0; i < endIdx && ii < 10; ++i, ++ii)
        			{
        				try
        				{
            				// At most 10 entries are copied, into slots startIdx to endIdx-1. A
            				// score that fails to parse ends the copy early but still counts as
            				// success, leaving later slots unchanged.
            				scoresOut[i] = Integer.parseInt(ScoreClient.getConfigEntry(ii));
        				}
        				catch(RuntimeException e)
        				{
                            return true;
        				}
        				
        				namesOut[i] = ScoreClient.getConfigAltEntry(ii).toUpperCase();
        			}
                else
                {
                    logError(null, "RumbleX error", ScoreClient.status);
                    
                    return false;
                }
        }

		return true;
	}
}

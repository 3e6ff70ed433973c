import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the only argument (src/main/resources):
 *
 *     java src/main/resources/MakeResources.java src/main/resources
 *
 * Every picture is a blank placeholder, a rectangle of one flat colour. Resources that hold more
 * than one part use the container that GameUtils.readChunks reads (signature 83 70 18, a chunk
 * count, a zero byte, then each chunk as an int length and its bytes); a sprite set is such a
 * header followed by an int, the frame width and height, a flag byte, an empty shared PNG part and
 * one PNG without its signature for each frame, as GameUtils.parseSpriteSet reads it.
 */
public class MakeResources
{
	/** The strings of each language, 26 each, in the order of Languages.LANGUAGES. */
	static final String[][] STRINGS = {
		{
			"PLAY", "HELP", "OPTIONS", "SCORES", "ABOUT", "EXIT",
			"CONTINUE", "",
			"FULL ART\nREDUCED ART",
			"LOCAL SCORES", "ONLINE SCORES", "BACK",
			"PLEASE WAIT",
			"PAIRS OF PIECES FALL INTO THE BOARD.\nLEFT AND RIGHT MOVE THEM, FIRE TURNS THEM, DOWN DROPS THEM FASTER.\nTHREE OR MORE OF A KIND IN A ROW OR A COLUMN MERGE INTO ONE OF THE NEXT KIND.\nTHE TOP KIND FILLS THE LEVEL COUNTER.",
			"", "",
			"SCORE", "GAME OVER",
			"THE FULL ART COULD NOT BE LOADED. THE REDUCED ART IS USED.",
			"NEW HIGH SCORE!", "NAME",
			"PRESS FIRE",
			"",
			"PLIKPLA\nA FALLING-PIECE MATCHING GAME\nVERSION 1.0",
			"LOADING...",
			"THE BEST PLAYERS ONLINE"
		},
		{
			"SPELEN", "HULP", "OPTIES", "SCORES", "OVER", "STOPPEN",
			"VERDER", "",
			"VOLLEDIGE BEELDEN\nBEPERKTE BEELDEN",
			"LOKALE SCORES", "ONLINE SCORES", "TERUG",
			"EVEN GEDULD",
			"PAREN STUKKEN VALLEN IN HET BORD.\nLINKS EN RECHTS VERSCHUIVEN ZE, VUUR DRAAIT ZE, OMLAAG LAAT ZE SNELLER VALLEN.\nDRIE OF MEER GELIJKE OP EEN RIJ OF IN EEN KOLOM WORDEN EEN STUK VAN DE VOLGENDE SOORT.\nDE HOOGSTE SOORT VULT DE NIVEAUTELLER.",
			"", "",
			"SCORE", "SPEL VOORBIJ",
			"DE VOLLEDIGE BEELDEN KONDEN NIET WORDEN GELADEN. DE BEPERKTE BEELDEN WORDEN GEBRUIKT.",
			"NIEUWE TOPSCORE!", "NAAM",
			"DRUK OP VUUR",
			"",
			"PLIKPLA\nEEN SPEL MET VALLENDE STUKKEN\nVERSIE 1.0",
			"LADEN...",
			"DE BESTE SPELERS ONLINE"
		}
	};

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args[0]);

		// font: 49 glyphs (A-Z, 0-9, signs, end mark, arrows)
		write(dir, "p", container(spriteSet(8, 8, 49, 0x202020)));

		byte[][] languages = new byte[STRINGS.length][];
		for (int l = 0; l < STRINGS.length; l++)
		{
			byte[][] table = new byte[STRINGS[l].length][];
			for (int i = 0; i < table.length; i++) table[i] = STRINGS[l][i].getBytes("US-ASCII");
			languages[l] = container(table);
		}
		write(dir, "a", container(languages));

		write(dir, "lg.png", png(128, 64, 0x3366cc));
		write(dir, "devlogo.png", png(128, 64, 0xcc6633));
		write(dir, "z", container(png(176, 64, 0x2244aa)));
		write(dir, "b", art(16, 176, 64));
		write(dir, "bs", art(10, 96, 40));
	}

	/**
	 * The board art; cell is the piece size. The reduced set ("/bs") has the same layout.
	 */
	static byte[] art(int cell, int titleW, int titleH) throws IOException
	{
		int centre = cell * 3, edge = cell;
		return container(
			png(centre, centre, 0x88aacc),						// 0 board centre picture
			spriteSet(edge, cell * 3, 2, 0x555544),			// 1 border edge
			spriteSet(20, 20, 2, 0xddaa22),						// 2 level counter
			png(centre, centre, 0x99bbaa),						// 3 board centre picture
			spriteSet(edge, edge, 2, 0x444433),				// 4 border corner
			png(titleW, titleH, 0x2244aa),						// 5 title picture
			png(centre, centre, 0xaa99cc),						// 6 board centre picture
			png(16, 8, 0xffffff),								// 7 menu cursor
			spriteSet(cell, cell, 16, 0xcc3333),				// 8 pieces
			spriteSet(cell, cell, 3, 0xffee66),				// 9 flight
			spriteSet(cell / 2, cell / 2, 3, 0x77aa99),		// 10 scatter
			png(cell, cell, 0x33aa33),							// 11 score icon
			png(cell, cell, 0xaa3333),							// 12 level icon
			png(centre, centre, 0xccbb88),						// 13 board centre picture
			png(16, 16, 0x8899aa),								// 14 logo tile
			spriteSet(cell / 2, cell / 2, 3, 0x6688aa),		// 15 scatter
			spriteSet(cell / 2, cell / 2, 3, 0x558899),		// 16 scatter
			spriteSet(cell / 2, cell / 2, 3, 0x99aa77));		// 17 scatter
	}

	/**
	 * A sprite set of count frames, each one flat colour; the frames differ only in their colour,
	 * which runs round the hues from that of the given one.
	 */
	static byte[] spriteSet(int w, int h, int count, int rgb) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 83, 70, 18, 1, 0 });
		out.writeInt(0);
		out.writeInt(w);
		out.writeInt(h);
		out.writeByte(0);
		out.writeInt(0);			// no shared PNG part
		float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, null);
		for (int i = 0; i < count; i++)
		{
			int colour = count == 1 ? rgb : Color.HSBtoRGB(hsb[0] + (float) i / count, hsb[1], hsb[2]);
			byte[] frame = png(w, h, colour);
			out.writeInt(frame.length - 8);
			out.write(frame, 8, frame.length - 8);
		}
		out.close();
		return bytes.toByteArray();
	}

	static byte[] png(int w, int h, int rgb) throws IOException
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		Arrays.fill(row, rgb);
		for (int y = 0; y < h; y++) image.setRGB(0, y, w, 1, row, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] container(byte[]... chunks) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 83, 70, 18, (byte) chunks.length, 0 });
		for (byte[] chunk : chunks)
		{
			out.writeInt(chunk.length);
			out.write(chunk);
		}
		out.close();
		return bytes.toByteArray();
	}

	static void write(File dir, String name, byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
		{
			out.write(data);
		}
	}
}

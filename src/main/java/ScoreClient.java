import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Submits player scores to a remote score server and retrieves high score
 * lists. Requests are sent as HTTP POST requests on a separate thread, so the
 * game keeps running while the connection is open.
 * 
 * Before a request is prepared, the channel ID, the game ID and the channel
 * password must be set; the game data dump and the sub game ID are optional.
 * 
 * After a request has completed, the status code returned by the server is
 * stored in the status field and the rest of the response in the message field.
 */
public final class ScoreClient implements Runnable {

	/***************************************************************************
	 * The "success" state, after which successive operations can proceed.
	 **************************************************************************/
	public final static int SC_STATE_SUCCESS = 0;

	/***************************************************************************
	 * The state when no game ID is specified.
	 **************************************************************************/
	public final static int SC_STATE_NOGAMEID = 1;

	/***************************************************************************
	 * The state when no request, or an incomplete request was made.
	 **************************************************************************/
	public final static int SC_STATE_NOREQ = 2;
	/***************************************************************************
	 * The state when no channel ID is specified.
	 **************************************************************************/
	public final static int SC_STATE_NOCHANNELID = 3;
	/***************************************************************************
	 * The state when no channel password is specified.
	 **************************************************************************/
	public final static int SC_STATE_NOCHANNELCODE = 4;

	/***************************************************************************
	 * Holds the player ID of the last submission, or the message part of the
	 * server response.
	 **************************************************************************/
	public static String message = "";

	/***************************************************************************
	 * Denotes the state of the current thread execution.
	 **************************************************************************/
	public static int status;

	/***************************************************************************
	 * A flag indicating whether the current thread has been completed.
	 **************************************************************************/
	public boolean finished;

	/***************************************************************************
	 * The variable that stores the game id. This value must be assigned before
	 * any HTTP requests are made to the server.
	 **************************************************************************/
	private static int gameId = -99;

	/***************************************************************************
	 * The variable that stores the sub game id. Negative values leave it out
	 * of the request.
	 **************************************************************************/
	private static int subGameId = -99;

	/***************************************************************************
	 * The variable that stores the channel id. This value must be assigned
	 * before any HTTP requests are made to the server.
	 **************************************************************************/
	private static int channelId = -99;

	/***************************************************************************
	 * Stores the view length.
	 **************************************************************************/
	private static int viewCount = 0;

	/***************************************************************************
	 * The variable that stores the channel password. This value must be
	 * assigned before any HTTP requests are made to the server.
	 **************************************************************************/
	private static String password = "";

	/***************************************************************************
	 * Stores the game data dump.
	 **************************************************************************/
	private static String dump = "";

	/***************************************************************************
	 * Stores the version of the Score Client connector, sent with every
	 * request.
	 **************************************************************************/
	private static String version = "11";

	/***************************************************************************
	 * Stores the base URL to direct the request to.
	 **************************************************************************/
	private static String baseUrl = "http://www.scoreserver.example/";

	/***************************************************************************
	 * The variable that stores server response.
	 **************************************************************************/
	private static String response;

	/***************************************************************************
	 * The thread that runs the client.
	 **************************************************************************/
	private static Thread worker;

	/***************************************************************************
	 * Stores the server url.
	 **************************************************************************/
	private static String requestUrl;

	/***************************************************************************
	 * Stores the entire server POST request.
	 **************************************************************************/
	public static String requestBody;

	/***************************************************************************
	 * Represents the running state of the thread.
	 **************************************************************************/
	private static boolean running;

	/***************************************************************************
	 * Constructor.
	 **************************************************************************/
	public ScoreClient() {
		worker = null;
	}

	/***************************************************************************
	 * Sets the game ID.
	 * 
	 * @param id
	 *            The game ID.
	 **************************************************************************/
	public static void setGameId(int id) {
		gameId = id;
	}

	/***************************************************************************
	 * Sets the sub game ID.
	 * 
	 * @param id
	 *            The sub game ID.
	 **************************************************************************/
	public static void setSubGameId(int id) {
		subGameId = id;
	}

	/***************************************************************************
	 * Sets the channel ID.
	 * 
	 * @param id
	 *            The channel ID.
	 **************************************************************************/
	public static void setChannelId(int id) {
		channelId = id;
	}

	/***************************************************************************
	 * Sets the channel password.
	 * 
	 * @param p
	 *            The password.
	 **************************************************************************/
	public static void setPassword(String p) {
		password = p;
	}

	/***************************************************************************
	 * Sets the game data dump.
	 * 
	 * @param d
	 *            The dump string containing the game data.
	 **************************************************************************/
	public static void setDump(String d) {
		dump = d;
	}

	/***************************************************************************
	 * Sets the view count.
	 * 
	 * @param v
	 *            A view count.
	 **************************************************************************/
	public static void setViewCount(int v) {
		viewCount = v;
	}

	/***************************************************************************
	 * Starts the thread.
	 **************************************************************************/
	public final void start() {
		finished = false;
		worker = null;
		startThread();
	}

	/***************************************************************************
	 * Creates the new thread to isolate and run the server connection tasks.
	 **************************************************************************/
	private void startThread() {
		if (worker == null) {
			worker = new Thread(this);
			running = true;
			worker.start();
		}
	}

	/***************************************************************************
	 * Prepares the request for a score submission; {@link #start() start}
	 * sends it.
	 * 
	 * @param pid
	 *            The user-identification string from the player.
	 * @param score
	 *            The score the player wishes to submit.
	 * @param hash
	 *            A security hash used by the server.
	 **************************************************************************/
	public static void submitScore(String pid, int score, String hash) {
		if (channelId == -99) {
			status = SC_STATE_NOCHANNELID;
			return;
		}
		if ("".equals(password)) {
			status = SC_STATE_NOCHANNELCODE;
			return;
		}
		if (gameId == -99) {
			status = SC_STATE_NOGAMEID;
			return;
		}
		status = SC_STATE_SUCCESS;

		// Build Query String (appended to the POST).
		String conn = "gid=" + gameId;
		conn += "&cid=" + channelId;
		conn += "&cpw=" + urlEncode(password);
		if (subGameId >= 0)
			conn += "&sgd=" + subGameId;
		message = pid;
		conn += "&pid=" + urlEncode(pid);
		conn += "&score=" + Integer.toString(score);
		conn += "&scp=" + urlEncode(hash);
		conn += "&rxv=" + urlEncode(version);
		conn += "&dump=" + urlEncode(dump);

		// Setup the outgoing POST request.
		requestUrl = baseUrl + "rxscadd.php";
		requestBody = conn;
	}

	/***************************************************************************
	 * Sends the prepared request and reads the server's response.
	 **************************************************************************/
	public final void run() {
		HttpConnection c = null;
		DataInputStream is = null;
		DataOutputStream dos = null;
		StringBuffer b = new StringBuffer();
		response = "";
		int data;

		// Main loop.
		Thread thisThread = Thread.currentThread();
		while ((worker == thisThread) && running) {
			try {
				byte[] buf = requestBody.getBytes();

				c = (HttpConnection) Connector.open(requestUrl);
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				dos = c.openDataOutputStream();
				dos.write(buf);
				dos.close();

				is = new DataInputStream(c.openInputStream());

				while ((data = is.read()) != -1) {
					b.append((char) data);
				}

				response = b.toString();

				// Read back the response from the server.
				try {
					if (response.length() == 0) {
						status = SC_STATE_NOREQ;
					} else {
						status = Integer.parseInt(response.substring(0, 3));
						message = response.substring(4, response.length());
					}
				} catch (Exception e) {
					// If a numerical value could not be parsed.
					status = -1;
				}

			}

			// Case: Any other exception.
			catch (Exception e) {
				status = SC_STATE_NOREQ;
				running = false;
			}
			finally {
				// Disconnect.
				try {
					if (c != null) {
						c.close();
					}
					c = null;
				} catch (IOException ioe) {
				}
				try {
					if (is != null) {
						is.close();
					}
					is = null;
				} catch (IOException ioe) {
				}
				try {
					if (dos != null) {
						dos.close();
					}
					dos = null;
				} catch (IOException ioe) {
				}
				// Reset connection state.
				running = false;
				finished = true;
			}
		}
	}

	/***************************************************************************
	 * Prepares to fetch a list of scores (the leaderboard).
	 * 
	 * @param v
	 *            The index of the first result.
	 **************************************************************************/
	public static void fetchScores(int v) {
		if (channelId == -99) {
			status = SC_STATE_NOCHANNELID;
			return;
		}
		if ("".equals(password)) {
			status = SC_STATE_NOCHANNELCODE;
			return;
		}
		if (gameId == -99) {
			status = SC_STATE_NOGAMEID;
			return;
		}
		status = SC_STATE_SUCCESS;

		// Build Query String (appended to the POST).
		String conn = "gid=" + gameId;
		conn += "&cid=" + channelId;
		conn += "&cpw=" + urlEncode(password);
		if (subGameId >= 0)
			conn += "&sgd=" + subGameId;
		conn += "&vw=" + viewCount;
		message = "";
		conn += "&start=" + Integer.toString(v);
		conn += "&rxv=" + urlEncode(version);

		// Setup the outgoing POST request.
		requestUrl = baseUrl + "rxscretrieve.php";
		requestBody = conn;
	}

	/***************************************************************************
	 * Encodes a value for an application/x-www-form-urlencoded body.
	 **************************************************************************/
	private static String urlEncode(String s) {
		s = String.valueOf(s);
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '*') {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%');
				sb.append(hex.charAt(c >> 4));
				sb.append(hex.charAt(c & 0x0F));
			}
		}
		return sb.toString();
	}

	/***************************************************************************
	 * Reads back the returned entry from the server connection.
	 * 
	 * @param index
	 *            The index of the ';'-separated entry pair to read.
	 * @return The first field of the entry pair.
	 **************************************************************************/
	public static String getConfigEntry(int index) {
		// Locate the index of the intended entry.
		int found = 0;
		int from = 0;
		int to;

		while (found < index) {
			// Skip over the starting ';'.
			to = message.indexOf(';', from + 1);
			// Skip over the ending ';' (this is the next entry start).
			from = message.indexOf(';', to + 1);
			found++;
		}

		to = message.indexOf(';', from + 1);

		if (found == 0) {
			return message.substring(from, to);
		} else {
			// Skip over the entry start ';'.
			return message.substring(from + 1, to);
		}
	}

	/***************************************************************************
	 * Returns alternate entries from the server.
	 * 
	 * @param index
	 *            The index of the ';'-separated entry pair to read.
	 * @return The second field of the entry pair.
	 **************************************************************************/
	public static String getConfigAltEntry(int index) {
		// Locate the index of the intended entry.
		int found = 0;
		int from = 0;
		int to;

		while (found < index) {
			// Skip over the starting ';'.
			to = message.indexOf(';', from + 1);
			// Skip over the ending ';' (this is the next entry start).
			from = message.indexOf(';', to + 1);
			found++;
		}

		// Separator between the first and the second field.
		from = message.indexOf(';', from + 1);
		to = message.indexOf(';', from + 1);

		// The second field lies between these two separators.
		return message.substring(from + 1, to);
	}
}

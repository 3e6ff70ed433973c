/**
 * Contains the names of the supported languages.
 */
public final class Languages {
	
	public static final String[] LANGUAGES = { "ENGLISH", "NEDERLANDS" };
}

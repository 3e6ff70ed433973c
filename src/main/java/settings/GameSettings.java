package settings;

/**
 * The game's settings object, held by GameDisplay.gameSettings; nothing reads or writes it yet.
 */
public class GameSettings
{
}

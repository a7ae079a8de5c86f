/**
 * The shared game state under the name GameScreen2, LoaderThread and SaveManager use
 */
class GameState extends GameData
{
}

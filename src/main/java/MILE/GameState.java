/*
 * Holds one level's state in static fields and runs it in three steps. load reads the level's 256
 * tile numbers into map, draws each tile into a 256 x 256 map sprite, puts the hero there and
 * starts sound 0. render runs each frame: it moves the hero from the combined key slots, queues
 * sound 2 and a shake on slot 23, draws the map and hero, and ends the scene on tile number 3 or
 * slot 26. unload stops sound 0 and releases the three images, so it belongs after load.
 */
package MILE;

final class GameState {

    SoundPlayer sounds[] = new SoundPlayer[3];

    static int level;
    static byte map[] = new byte[256];
    static Sprite tiles, mapSprite, hero;
    static int heroX, heroY;
    static int heroFrame, heroFlags;

    // Builds the level's 256 x 256 map from its 16 x 16 tile numbers, then puts the hero on tile (1,1)
    final void load(GameView view) {
        view.loadData(GameView.levelFiles[level], map);
        tiles = view.loadImage(tiles, GameView.mapFiles[level % 2]);
        mapSprite = view.createSprite(mapSprite, 256, 256);
        // Each tile number picks a 16-pixel-wide column of the tile sheet; i & 15 gives the map
        // column and i >> 4 the row, so i = 17 is drawn at (16, 16).
        for (int i = 0; i < 256; i++)
            view.blitTile(tiles, mapSprite, map[i] << 4, 0, 16, 16, (i & 15) << 4, i >> 4 << 4, 0);
        view.setBounds(0, 0, 256, 256);
        view.centerCamera();
        hero = view.loadImage(hero, "/hero");
        heroX = 24;
        heroY = 24;
        view.updateCamera(heroX, heroY, 1);
        view.loadSounds();
        view.queueSound(0, 0);
    }

    static final void render(GameView view) {
        int dx = GameView.curKeys[22] - GameView.curKeys[21];
        int dy = GameView.curKeys[20] - GameView.curKeys[19];
        if (dx != 0)
            heroFlags = dx < 0 ? 1 : 0;
        if (dx != 0 || dy != 0) {
            // The clamp to 8..248 keeps the 16 x 16 hero, drawn from heroX - 8, inside the map:
            // 246 + 4 = 250 becomes 248.
            heroX = Math.min(Math.max(heroX + dx * 4, 8), 248);
            heroY = Math.min(Math.max(heroY + dy * 4, 8), 248);
            // Flipping between 0 and 1 picks which 16-pixel frame of the hero sheet is drawn,
            // through heroFrame << 4.
            heroFrame ^= 1;
        }
        if (GameView.pressedEdges[23] != 0) {
            view.queueSound(2, 0);
            view.shakeTime = 8;
        }
        view.updateCamera(heroX, heroY, 0);
        view.drawSprite(mapSprite, 0, 0, 256, 256, 0, 0, 0);
        view.drawSprite(hero, heroX - 8, heroY - 8, 16, 16, heroFrame << 4, 0, heroFlags);
        // heroY >> 4 << 4 is the tile row times 16, so (40, 24) reads index 16 + 2 = 18.
        if (map[(heroY >> 4 << 4) + (heroX >> 4)] == 3) {
            // The level number wraps back to 0 after the last entry of levelFiles.
            level = (level + 1) % GameView.levelFiles.length;
            GameView.sceneDone = 1;
        }
        if (GameView.pressedEdges[26] != 0) {
            GameView.quitGame = 1;
            GameView.sceneDone = 1;
        }
    }

    static final void unload(GameView view) {
        view.stopSound(0);
        tiles = view.releaseImage(tiles);
        mapSprite = view.releaseImage(mapSprite);
        hero = view.releaseImage(hero);
    }
}

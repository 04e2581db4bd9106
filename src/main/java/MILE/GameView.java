/*
 * Runs a full-screen game's main loop on its own thread. It repeatedly loads a scene through
 * GameState, then samples keys, paints and updates sound at a fixed frame rate until sceneDone is
 * set, unloads, and exits the app once quitGame is nonzero. All drawing helpers write through the
 * static graphics field; paint points it at the offscreen backBuffer while GameState.render draws,
 * then at the screen to copy the buffer out. Key events are latched into keyStates and sampled
 * once per frame into current, previous and newly-pressed arrays, while camera helpers turn world
 * coordinates into screen positions.
 */
package MILE;

import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameView extends FullCn implements Runnable {

    /**
     * Set by startThread and cleared by stopThread; the loop in run does not read it.
     */
    private volatile Thread thread = null;
    GameState assets;
    /**
     * Nonzero ends the outer loop in run, after the current scene finishes.
     */
    static int quitGame;
    /**
     * Nonzero ends the current scene; run then unloads it and, unless quitGame is set, loads the
     * next one.
     */
    static int sceneDone;
    /**
     * Target frame rate; run derives the frame interval as 1000 / fps milliseconds.
     */
    static int fps;
    int frameCount;
    /**
     * State of the linear congruential generator in nextRandom, shared by every caller.
     */
    static int seed;
    static String mapFiles[], levelFiles[];
    /**
     * Target of all draw helpers: the back buffer while GameState.render runs, the screen Graphics
     * afterwards.
     */
    static Graphics graphics;

    static int screenWidth, screenHeight;
    static int originX, originY;
    /**
     * World limits the camera is clamped to in updateCamera, set through setBounds.
     */
    static int boundRight, boundLeft;
    static int viewWidth;
    static int boundBottom, boundTop;
    static int viewHeight;
    /**
     * World position of the view's top-left corner; drawSprite subtracts it to get screen
     * coordinates.
     */
    static int cameraX, cameraY;
    /**
     * Frames of camera shake left; updateCamera jitters the camera and counts this down once per
     * call.
     */
    int shakeTime = 0;
    /**
     * Running estimate of loaded image memory at 2 bytes per pixel.
     */
    int imageBytes = 0;
    static Sprite backBuffer;

    /**
     * Index of the sound slot to start next frame, or -1 when none is queued.
     */
    int pendingSound;
    int soundBusy;
    int soundTimer;
    int soundEnabled;

    /**
     * Each of the four key arrays has 29 slots: 0 to 17 follow single keys, and 19 to 28 plus 18
     * are combinations filled in by updateKeyEdges.
     */
    static int keyStates[];
    static int prevKeys[];
    static int curKeys[];
    static int pressedEdges[];

    static {
        new GameView();
        quitGame = 0;
        sceneDone = 0;
        fps = 12;
        seed = 564356;
        mapFiles = new String[] {
            "/D/f1", "/D/f2"
        };
        screenWidth = 128;
        screenHeight = 128;
        originX = 0;
        originY = 0;
        boundRight = 0;
        boundLeft = 0;
        viewWidth = 128;
        boundBottom = 0;
        boundTop = 0;
        viewHeight = 128;
        cameraX = 0;
        cameraY = 0;
        levelFiles = new String[] {
            "/L/1", "/L/2", "/L/3", "/L/4", "/L/5", "/L/6", "/L/7"
        };
        keyStates = new int[29];
        prevKeys = new int[29];
        curKeys = new int[29];
        pressedEdges = new int[29];
    }

    public GameView() {

        byte frameTable[][] = {
            {
                0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
                2
            }, {
                3, 4, 5, 5, 5, 5, 5, 5, 6, 7, 
                8
            }
        };

        pendingSound = -1;
        soundBusy = 0;
        soundTimer = 0;
        soundEnabled = 1;

        assets = new GameState();
    }

    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final void stopThread() {
        thread = null;
    }

    public final void yieldThread() {
        Thread.yield();
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    static final void logMemory(int tag) {
        System.gc();
        long free = Runtime.getRuntime().freeMemory();
        System.out.println((new StringBuffer()).append("*** Mem Left [").append(tag).append("]: ").append(free).toString());
    }

    public final void run() {

        boolean bFirst = true;
        long lastFrameTime = 0;

		// Created once, at screen size, before any scene, and reused by every scene afterwards.
		backBuffer = createSprite(backBuffer, screenWidth, screenHeight);

        while (quitGame == 0) {

            System.out.println((new StringBuffer()).append("SCREENRESX: ").append(screenWidth).append(" SCREENRESY: ").append(screenHeight).toString());

            assets.load(this);
            for (sceneDone = 0; sceneDone == 0;) {

                long now = System.currentTimeMillis();

				// While the canvas is hidden no frame runs, so input, sound and frameCount all
				// pause.
				if (isShown()) {
					long deltatime = now - lastFrameTime;

                    // With fps 12 the interval is 1000 / 12 = 83 by integer division, so a frame
                    // runs only once at least 84 ms have passed.
                    if (deltatime > 1000 / fps) {
                        // Keys are sampled once per frame, so a pressedEdges entry stays set for
                        // exactly one frame.
                        updateKeyEdges();

						lastFrameTime = now;

						repaint();

						// serviceRepaints blocks until paint has returned, so the frame is fully
						// drawn before the sound update and frame count.
						serviceRepaints();
						Thread.yield();

                        updateSound();

                        ++frameCount;

                        bFirst = true;
                    }
					else if (bFirst == true) {
						bFirst = false;
					}

				}

			}

			// Unloading happens before the outer loop checks quitGame, so each scene is released
			// before the next load or exit.
			GameState.unload(this);
		}

        MILEENTRY.exitApp();
    }

    protected final void paint(Graphics g2) {

        // Order matters: GameState.render must draw into the back buffer, and only after that is
        // graphics switched to the screen for the copy.
        graphics = backBuffer.image.getGraphics();

		GameState.render(this);

        graphics = g2;

		drawImageAt(backBuffer, 0, 0);

	}

    // --- Small helpers ---

    // Linear congruential generator
    static final int nextRandom() {

        // int overflow wraps the product modulo 2^32, which the generator relies on.
        seed = seed * 0x41c64e6d + 12345;

        // seed can be negative, so the result ranges from -32767 to 32767; for example
        // nextRandom() % 3 - 2 in updateCamera gives -4 to 0.
        return seed / 65536 % 32768;
    }

    /**
     * Integer.MIN_VALUE has no positive int counterpart and stays negative.
     */
    final int abs(int value) {
        if (value < 0)
            value = -value;
        return value;
    }

    final void centerCamera() {
        viewWidth = screenWidth;
        viewHeight = screenHeight;

		// Because the view was just set to the screen size, both origins come out as 0.
		originX = screenWidth - viewWidth >> 1;
        originY = screenHeight - viewHeight >> 1;
	}

    final void setBounds(int left, int top, int right, int bottom) {
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
    }

    // mode 1 snaps, mode 2 steps, otherwise eases halfway to the target
    final void updateCamera(int targetX, int targetY, int mode) {

        // dx is the camera position that centres the target; with targetX 200 and viewWidth 128 it
        // is 136.
        int dx = targetX - (viewWidth >> 1);
        if (mode == 1)
            cameraX = dx;
        else
            if (mode == 2) {
                // Mode 2 moves 16 pixels only when more than 8 off, so it can overshoot: a gap of
                // 10 becomes 6 past the target.
                if (abs(dx - cameraX) > 8)
                    if (dx > cameraX)
                        cameraX += 16;
                    else
                        cameraX -= 16;
            } else
                cameraX = cameraX + dx >> 1;
        if (shakeTime > 0)
            cameraX -= nextRandom() % 3 - 2;
        // The right clamp runs before the left one, so when the world is narrower than the view
        // the camera ends at boundLeft.
        if (cameraX > boundRight - viewWidth)
            cameraX = boundRight - viewWidth;
        if (cameraX < boundLeft)
            cameraX = boundLeft;
        int dy = targetY - (viewHeight >> 1);
        if (mode == 1)
            cameraY = dy;
        else
            if (mode == 2) {
                if (abs(dy - cameraY) > 8)
                    if (dy > cameraY)
                        cameraY += 12;
                    else
                        cameraY -= 12;
            } else
                cameraY = cameraY + dy >> 1;
        if (shakeTime > 0)
            cameraY -= nextRandom() % 4 - 3;
        if (cameraY > boundBottom - viewHeight)
            cameraY = boundBottom - viewHeight;
        if (cameraY < boundTop)
            cameraY = boundTop;
        if (shakeTime > 0)
            shakeTime--;
    }

    // --- Image loading / sprite / drawing ---

    public final Sprite loadImage(Sprite sprite, String path) {
        // The .png suffix is appended only when absent, so both "/a" and "/a.png" load the same
        // file.
        if (!path.endsWith(".png"))
            path = (new StringBuffer()).append(path).append(".png").toString();
        // A new Sprite always replaces the argument; a load exception is swallowed and the failure
        // shows up in the null check below.
        try {
            (sprite = new Sprite()).image = Image.createImage(path);
        } catch (Exception exception) {
        }
        if (sprite.image == null) {
            System.out.println((new StringBuffer()).append("Did not load: ").append(path).toString());
            return null;
        }
        sprite.width = sprite.image.getWidth();
        sprite.height = sprite.image.getHeight();
        System.out.println((new StringBuffer()).append("Loaded: ").append(path).append(" ").append(sprite.width).append("*").append(sprite.height).toString());
        // A 32 by 32 image adds 2048 to the estimate.
        imageBytes += sprite.width * sprite.height * 2;
        return sprite;
    }

    /**
     * Gives a mutable image that blitTile and getGraphics can draw onto; returns null if creation
     * throws.
     */
    public final Sprite createSprite(Sprite sprite, int w, int h) {
        try {
            (sprite = new Sprite()).image = Image.createImage(w, h);
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("Failed to create sprite ").append(w).append("*").append(h).toString());
            exception.printStackTrace();
            return null;
        }
        sprite.width = sprite.image.getWidth();
        sprite.height = sprite.image.getHeight();
        return sprite;
    }

    /**
     * Returns null so a caller can clear its reference in one step, as in s = releaseImage(s).
     */
    public final Sprite releaseImage(Sprite sprite) {
        if (sprite == null) {
            return null;
        }
        sprite.image = null;
        System.gc();
        return null;
    }

    /**
     * Copies a w by h region of src into dst's own image, which therefore must be mutable.
     */
    final void blitTile(Sprite src, Sprite dst, int srcX, int srcY, int w, int h, int dstX, int dstY, int flipY) {
        Graphics g2 = dst.image.getGraphics();
        if (flipY != 0) {
            // Flipped copy, one row at a time through a one-pixel-high clip: destination row r
            // shows source row srcY + h - 1 - r, so with h 4 row 0 takes srcY + 3.
            for (int row = 0; row < h; row++) {
                g2.setClip(dstX, dstY + row, w, 1);
                g2.clipRect(dstX, dstY + row, w, 1);
                g2.drawImage(src.image, dstX - srcX, dstY + row - (srcY + h - row - 1), Graphics.TOP | Graphics.LEFT);
            }

        } else {
            g2.setClip(dstX, dstY, w, h);
            g2.clipRect(dstX, dstY, w, h);
            g2.drawImage(src.image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    final void drawSprite(Sprite sprite, int x, int y, int w, int h, int srcX, int srcY, int flags) {
        // Converts world coordinates to screen ones using the view origin and the camera.
        drawSpriteAt(sprite, originX + x - cameraX, originY + y - cameraY, w, h, srcX, srcY, flags);
    }

    public final void drawSpriteAt(Sprite sprite, int x, int y, int w, int h, int srcX, int srcY, int flags) {

        int offX = srcX;
        int offY = srcY;
        if (sprite == null)
            return;
        if (sprite.image == null)
            return;
        // Bit 1 takes the frame at the horizontally mirrored column in the lower half of the
        // sheet: width 64, srcX 0, w 16 gives offX 48.
        if ((flags & 1) == 1) {
            offX = sprite.width - srcX - w;
            offY = (sprite.height >> 1) + srcY;
        }
        // Bit 2 picks the frame at the mirrored row and overrides the vertical offset from bit 1.
        if ((flags & 2) == 2)
            offY = sprite.height - srcY - h;
        // The clip limits drawing to the w by h frame at x, y; the offset image places the chosen
        // frame there.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(sprite.image, x - offX, y - offY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImageAt(Sprite sprite, int x, int y) {
        if (sprite == null)
            return;
        if (sprite.image == null)
            return;
        graphics.setClip(x, y, sprite.width, sprite.height);
        graphics.drawImage(sprite.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void fillScreenRect(int x, int y, int w, int h, int color) {
        // Earlier draws leave a small clip behind, so it is reset to the whole screen first.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Forces an immediate repaint outside the loop's frame timing.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    // --- SoundPlayer management ---

    final void loadSounds() {
        // Only empty slots are loaded, so calling this again keeps existing players.
        if (assets.sounds[0] == null)
            assets.sounds[0] = loadSound(0, "/tune2.mid");
        if (assets.sounds[2] == null)
            assets.sounds[2] = loadSound(2, "/1.amr");
    }

    final SoundPlayer loadSound(int index, String path) {
        // The new SoundPlayer stays in the slot even if player creation below throws.
        assets.sounds[index] = new SoundPlayer();
        try {
            InputStream inputstream = getClass().getResourceAsStream(path);
            // Slot 0 is created as MIDI and every other slot as AMR.
            if (index == 0)
                assets.sounds[index].player = Manager.createPlayer(inputstream, "audio/midi");
            else
                assets.sounds[index].player = Manager.createPlayer(inputstream, "audio/amr");
            assets.sounds[index].player.prefetch();
            inputstream.close();
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("CreateSound Error for ").append(path).append(" . ").append(index).append(": ").append(exception.getMessage()).toString());
            exception.printStackTrace();
        }
        return assets.sounds[index];
    }

    final void queueSound(int index, int priority) {
        if (soundEnabled == 0) {
            return;
        } else {
            // Only the latest request before the next frame survives; priority is not consulted,
            // and requests are dropped while soundEnabled is 0.
            pendingSound = index;
            return;
        }
    }

    final void stopSound(int index) {
        try {
            if (assets.sounds[index] != null)
                assets.sounds[index].player.stop();
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("failure to stop sound: ").append(exception.getMessage()).toString());
        }
    }

    final void updateSound() {
        if (soundBusy == 0) {
            if (pendingSound != -1)
                try {
                    // An empty slot still clears the queue; an exception skips the clear, so the
                    // same sound is retried next frame.
                    if (assets.sounds[pendingSound] != null) {
                        assets.sounds[pendingSound].player.realize();
                        if (pendingSound == 0)
                            assets.sounds[pendingSound].player.setLoopCount(-1);
                        assets.sounds[pendingSound].player.start();
                    }
                    pendingSound = -1;
                } catch (Exception exception) {
                    System.out.println((new StringBuffer()).append("PlaySoundUpdate with sound ").append(pendingSound).append(" : exception ").append(exception.getMessage()).toString());
                    exception.printStackTrace();
                }
            soundTimer = 0;
        } else {
            // While busy, after 21 frames the queue is dropped and slot 0 is stopped.
            soundTimer++;
            if (soundTimer > 20) {
                soundBusy = 0;
                pendingSound = -1;
                try {
                    assets.sounds[0].player.stop();
                } catch (Exception exception) {
                }
            }
        }
    }

    // --- Key handling ---

    // Copies current keys to previous, samples new state with combined keys, and marks newly pressed ones
    final void updateKeyEdges() {
        for (int i = 0; i < 29; i++)
            prevKeys[i] = curKeys[i];

        // The combined slots mirror those computed for curKeys below, so prevKeys holds last
        // frame's complete state.
        prevKeys[19] = curKeys[0] | curKeys[5];
        prevKeys[20] = curKeys[1] | curKeys[11];
        prevKeys[21] = curKeys[2] | curKeys[7];
        prevKeys[22] = curKeys[3] | curKeys[9];
        prevKeys[23] = curKeys[8] | curKeys[18] | curKeys[16];
        prevKeys[18] = curKeys[8] | curKeys[18];
        prevKeys[25] = curKeys[11];
        prevKeys[26] = curKeys[14];
        prevKeys[24] = curKeys[13];
        prevKeys[27] = curKeys[4];
        prevKeys[28] = curKeys[6];
        for (int j = 0; j < 29; j++)
            curKeys[j] = keyStates[j];

        // Combined slots: 19 merges code -1 with 2, 20 merges code -2 with 8, 21 merges code -3
        // with 4, 22 merges code -4 with 6, 23 merges 5, code -5 and code -6, and 18 merges 5 with
        // code -5.
        curKeys[19] = keyStates[0] | keyStates[5];
        curKeys[20] = keyStates[1] | keyStates[11];
        curKeys[21] = keyStates[2] | keyStates[7];
        curKeys[22] = keyStates[3] | keyStates[9];
        curKeys[23] = keyStates[8] | keyStates[18] | keyStates[16];
        curKeys[18] = keyStates[8] | keyStates[18];
        curKeys[25] = keyStates[11];
        curKeys[26] = keyStates[14];
        curKeys[24] = keyStates[13];
        curKeys[27] = keyStates[4];
        curKeys[28] = keyStates[6];
        // Holding 2 for three frames gives pressedEdges[19] values of 1, 0, 0; a key pressed and
        // released between two samples never appears.
        for (int k = 0; k < 29; k++)
            if (curKeys[k] != 0 && prevKeys[k] == 0)
                pressedEdges[k] = 1;
            else
                pressedEdges[k] = 0;
    }

    // override keyPressed
    protected final void keyPressed(int keyCode)             {
        // Runs on the event thread and only latches state; updateKeyEdges reads keyStates at the
        // next frame.
        switch (keyCode) {
        default:
            break;

        case -1:
            keyStates[0] = 1;
            break;

        case -2:
            keyStates[1] = 1;
            break;

        case -3:
            keyStates[2] = 1;
            break;

        case -4:
            keyStates[3] = 1;
            break;

        case -5:
            keyStates[18] = 1;
            break;

        case -6:
            keyStates[16] = 1;
            break;

        case -8:
            keyStates[17] = 1;
            break;

        case KEY_NUM1:
            keyStates[4] = 1;
            break;

        case KEY_NUM2:
            keyStates[5] = 1;
            break;

        case KEY_NUM3:
            keyStates[6] = 1;
            break;

        case KEY_NUM4:
            keyStates[7] = 1;
            break;

        case KEY_NUM5:
            keyStates[8] = 1;
            break;

        case KEY_NUM6:
            keyStates[9] = 1;
            break;

        case KEY_NUM7:
            keyStates[10] = 1;
            break;

        case KEY_NUM8:
            keyStates[11] = 1;
            break;

        case KEY_NUM9:
            keyStates[12] = 1;
            break;

        case KEY_NUM0:
            keyStates[13] = 1;
            break;

        case KEY_STAR:
            keyStates[14] = 1;
            break;

        case KEY_POUND:
            keyStates[15] = 1;
            break;
        }
    }

    // override keyReleased
    protected final void keyReleased(int keyCode)             {
        // Clears the same slot that keyPressed set for each key code.
        switch (keyCode) {
        default:
            break;

        case -1:
            keyStates[0] = 0;
            break;

        case -2:
            keyStates[1] = 0;
            break;

        case -3:
            keyStates[2] = 0;
            break;

        case -4:
            keyStates[3] = 0;
            break;

        case -5:
            keyStates[18] = 0;
            break;

        case -6:
            keyStates[16] = 0;
            break;

        case -8:
            keyStates[17] = 0;
            break;

        case KEY_NUM1:
            keyStates[4] = 0;
            break;

        case KEY_NUM2:
            keyStates[5] = 0;
            break;

        case KEY_NUM3:
            keyStates[6] = 0;
            break;

        case KEY_NUM4:
            keyStates[7] = 0;
            break;

        case KEY_NUM5:
            keyStates[8] = 0;
            break;

        case KEY_NUM6:
            keyStates[9] = 0;
            break;

        case KEY_NUM7:
            keyStates[10] = 0;
            break;

        case KEY_NUM8:
            keyStates[11] = 0;
            break;

        case KEY_NUM9:
            keyStates[12] = 0;
            break;

        case KEY_NUM0:
            keyStates[13] = 0;
            break;

        case KEY_STAR:
            keyStates[14] = 0;
            break;

        case KEY_POUND:
            keyStates[15] = 0;
            break;
        }
    }

    public final int loadData(String path, byte buffer[]) {
        try {
            InputStream is = openResource(path);
            int total = 0, n;
            // Reads until the buffer is full or read returns 0 or less, so a short resource yields
            // fewer bytes than buffer.length.
            while (total < buffer.length && (n = is.read(buffer, total, buffer.length - total)) > 0)
                total += n;
            is.close();
            return total;
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("LoadData Error: ").append(path).append(" ").append(exception.getMessage()).toString());
            exception.printStackTrace();
        }
        // Any failure, including a resource that cannot be found, ends up here and returns 0.
        return 0;
    }

    static final InputStream openResource(String path) {
        // Paths are resolved against the class of Object, so only absolute paths such as "/L/1"
        // find a resource.
        return (new Object()).getClass().getResourceAsStream(path);
    }
}

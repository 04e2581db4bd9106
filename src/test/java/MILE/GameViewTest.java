/*
 * Checks GameView's camera, key, image, sound and data methods directly, on a fresh GameView for
 * each test. The camera fields and key arrays are static and shared between tests, so each test
 * sets what it reads first. Images are checked pixel by pixel against a small sheet whose four
 * squares hold the colours 1 to 4.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// The rules that GameView's jobs rest on, on the host's device with its launcher as the current MIDlet.
public class GameViewTest {

    @BeforeClass
    public static void startDevice() {
        Headless.main(new String[0]);
    }

    /**
     * JUnit makes a new test object per test, so each test gets its own view, but static fields
     * carry over.
     */
    final GameView view = new GameView();

    // --- camera ---

    void camera(int left, int top, int right, int bottom, int x, int y) {
        view.setBounds(left, top, right, bottom);
        GameView.cameraX = x;
        GameView.cameraY = y;
    }

    static void assertCamera(int x, int y) {
        assertEquals(x, GameView.cameraX);
        assertEquals(y, GameView.cameraY);
    }

    @Test
    public void cameraSnapsInMode1() {
        camera(0, 0, 256, 256, 0, 0);
        view.updateCamera(100, 90, 1);
        // Mode 1 centres the target in the 128-pixel view: camera = target - 64.
        assertCamera(100 - 64, 90 - 64);
    }

    @Test
    public void cameraStepsInMode2OnlyWhenTheTargetIsMoreThan8PxAway() {
        camera(0, 0, 256, 256, 40, 40);
        // The view centre is 40 + 64 = 104 and the target 112 is exactly 8 away on both axes, so
        // nothing moves; the next target is 9 and 20 pixels away.
        view.updateCamera(64 + 48, 64 + 48, 2);
        assertCamera(40, 40);
        view.updateCamera(64 + 49, 64 + 20, 2);
        assertCamera(56, 28);
    }

    @Test
    public void cameraEasesHalfwayInOtherModes() {
        camera(0, 0, 256, 256, 10, 20);
        // The desired camera is (50, 40), and half of each gap is added: 10 + 20 = 30 and 20 + 10
        // = 30.
        view.updateCamera(64 + 50, 64 + 40, 0);
        assertCamera(30, 30);
    }

    @Test
    public void cameraStaysWithinTheBounds() {
        camera(16, 8, 300, 200, 0, 0);
        // Target (0, 0) wants camera (-64, -64), clamped up to the left and top bounds (16, 8).
        view.updateCamera(0, 0, 1);
        assertCamera(16, 8);
        // Target 1000 wants 936, clamped to 300 - 128 = 172 and 200 - 128 = 72.
        view.updateCamera(1000, 1000, 1);
        assertCamera(300 - 128, 200 - 128);
    }

    @Test
    public void cameraShakesWhileShakeTimeCountsDownToZero() {
        camera(0, 0, 256, 256, 0, 0);
        boolean shook = false;
        view.shakeTime = 6;
        for (int frame = 0; frame < 6; frame++) {
            // Only requires one of the six frames to be off centre, and six calls must bring
            // shakeTime from 6 to 0.
            view.updateCamera(128, 128, 1);
            shook |= GameView.cameraX != 64 || GameView.cameraY != 64;
        }
        assertTrue(shook);
        assertEquals(0, view.shakeTime);
        view.updateCamera(128, 128, 1);
        assertCamera(64, 64);
    }

    // --- keys ---

    @Test
    public void keysSetAndClearTheirSlots() {
        // Pairs of key code and keyStates slot: negative codes are device keys, 48 to 57 are the
        // digits '0' to '9', 42 is '*' and 35 is '#'.
        int codes[][] = {{-1, 0}, {-2, 1}, {-3, 2}, {-4, 3}, {-5, 18}, {-6, 16}, {-8, 17}, {49, 4}, {50, 5}, {51, 6},
            {52, 7}, {53, 8}, {54, 9}, {55, 10}, {56, 11}, {57, 12}, {48, 13}, {42, 14}, {35, 15}};
        for (int i = 0; i < codes.length; i++) {
            view.keyPressed(codes[i][0]);
            assertEquals("key " + codes[i][0], 1, GameView.keyStates[codes[i][1]]);
            view.keyReleased(codes[i][0]);
            assertEquals("key " + codes[i][0], 0, GameView.keyStates[codes[i][1]]);
        }
    }

    @Test
    public void keyEdgesFillTheCombinedSlotsAndMarkOnlyTheFirstFrame() {
        // Pairs of raw slot and combined slot; for example, digit 2 (slot 5) and code -1 (slot 0)
        // both fill slot 19, which GameState reads as up.
        int combined[][] = {{5, 19}, {0, 19}, {11, 20}, {1, 20}, {7, 21}, {2, 21}, {9, 22}, {3, 22}, {8, 23}, {18, 23}, {16, 23}};
        for (int i = 0; i < combined.length; i++) {
            int slot = combined[i][1];
            GameView.keyStates[combined[i][0]] = 1;
            view.updateKeyEdges();
            assertEquals("slot " + slot, 1, GameView.curKeys[slot]);
            assertEquals("slot " + slot, 1, GameView.pressedEdges[slot]);
            // A second update while the key is still held keeps curKeys set but clears the edge.
            view.updateKeyEdges();
            assertEquals("slot " + slot, 1, GameView.curKeys[slot]);
            assertEquals("slot " + slot, 0, GameView.pressedEdges[slot]);
            GameView.keyStates[combined[i][0]] = 0;
            view.updateKeyEdges();
            assertEquals("slot " + slot, 0, GameView.curKeys[slot]);
        }
    }

    // --- images ---

    // A 32 x 32 sheet of four 16 x 16 squares: 1, 2 on the top row, 3, 4 below
    Sprite sheet() {
        Sprite sheet = view.createSprite(null, 32, 32);
        Graphics g = sheet.image.getGraphics();
        for (int i = 0; i < 4; i++) {
            g.setColor(i + 1);
            // Colours 1 to 4 are RGB values, so a pixel's value is its square's number.
            g.fillRect((i & 1) * 16, (i >> 1) * 16, 16, 16);
        }
        return sheet;
    }

    static int pixel(Sprite sprite, int x, int y) {
        int rgb[] = new int[1];
        sprite.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so only the colour is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void loadImageAddsPngAndReturnsNullForAMissingImage() {
        // The hero sheet is 32 pixels wide, two 16-pixel frames.
        assertEquals(32, view.loadImage(null, "/hero").width);
        assertNull(view.loadImage(null, "/no/such/image"));
    }

    @Test
    public void blitTileWithFlipYCopiesTheRowsUpsideDown() {
        Sprite target = view.createSprite(null, 16, 32);
        // With flip 1 the bottom of the sheet's left column, square 3, lands on the target's top
        // row.
        view.blitTile(sheet(), target, 0, 0, 16, 32, 0, 0, 1);
        assertEquals(3, pixel(target, 0, 0));
        assertEquals(1, pixel(target, 0, 31));
    }

    @Test
    public void drawSpriteAtFlag1UsesTheMirroredHalfAndFlag2CountsFromTheBottom() {
        Sprite target = view.createSprite(null, 16, 16);
        GameView.graphics = target.image.getGraphics();
        // With flag 1, source (0, 0) shows square 4; with flag 2 the source y counts from the
        // sheet bottom, so (16, 0) gives square 4 and (16, 16) gives square 2.
        view.drawSpriteAt(sheet(), 0, 0, 16, 16, 0, 0, 1);
        assertEquals(4, pixel(target, 8, 8));
        view.drawSpriteAt(sheet(), 0, 0, 16, 16, 16, 0, 2);
        assertEquals(4, pixel(target, 8, 8));
        view.drawSpriteAt(sheet(), 0, 0, 16, 16, 16, 16, 2);
        assertEquals(2, pixel(target, 8, 8));
    }

    // --- sound ---

    @Test
    public void queueSoundDoesNothingWhileSoundIsOff() {
        view.soundEnabled = 0;
        view.queueSound(2, 0);
        // -1 is the value meaning no sound is waiting.
        assertEquals(-1, view.pendingSound);
    }

    @Test
    public void updateSoundStartsThePendingSoundAndClearsIt() throws Exception {
        view.loadSounds();
        view.queueSound(0, 0);
        // queueSound only records the slot; updateSound starts it.
        view.updateSound();
        assertEquals(-1, view.pendingSound);
        Player music = view.assets.sounds[0].player;
        assertEquals(Player.STARTED, music.getState());
        // Closing the started player keeps the music from running on into later tests.
        music.close();
    }

    // --- data ---

    @Test
    public void loadDataOfAMissingResourceReportsTheErrorAndReturns0() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes the error line reach the buffer before it is searched.
        System.setOut(new PrintStream(log, true));
        try {
            assertEquals(0, view.loadData("/no/such/data", new byte[4]));
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().indexOf("LoadData Error: /no/such/data") >= 0);
    }
}

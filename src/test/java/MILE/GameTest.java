/*
 * Each test boots the game headless, takes the running MIDlet's class loader and waits a second
 * for the first level to load. It then reads and writes the game's fields by reflection through
 * that loader. Key presses are faked by writing keyStates directly, and after each test slot 14 is
 * held to end the game.
 */
package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game's jobs, played as the host runs it: MILEENTRY in MicroEmulator's MIDlet class loader.
public class GameTest {

    ClassLoader loader;

    @Before
    public void startGame() throws Exception {
        Headless.main(new String[] {"MILE.MILEENTRY"});
        // Fields are looked up through this loader, so they are those of the classes the running
        // game uses.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Thread.sleep(1000);
    }

    @After
    public void quitGame() throws Exception {
        hold(14);
    }

    Object get(Object owner, String name) throws Exception {
        // A String owner names a MILE class and reads its static field with a null receiver; any
        // other owner reads that object's own field.
        Class type = owner instanceof String ? Class.forName("MILE." + owner, true, loader) : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof String ? null : owner);
    }

    void set(String owner, String name, int value) throws Exception {
        Field field = Class.forName("MILE." + owner, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    int number(Object owner, String name) throws Exception {
        // Fits int fields only, since the boxed value is cast to Integer.
        return ((Integer) get(owner, name)).intValue();
    }

    Object view() throws Exception {
        // Reaches the view through the static MILEENTRY.instance.
        return get(get("MILEENTRY", "instance"), "view");
    }

    // Holds a key slot for a few frames (a frame is 1000 / fps ms)
    void hold(int slot) throws Exception {
        int keyStates[] = (int[]) get("GameView", "keyStates");
        keyStates[slot] = 1;
        Thread.sleep(250);
        keyStates[slot] = 0;
    }

    static byte[] level(String path) throws Exception {
        byte data[] = new byte[256];
        // readFully throws EOFException if the resource is shorter than 256 bytes.
        new DataInputStream(GameTest.class.getResourceAsStream(path)).readFully(data);
        return data;
    }

    @Test
    public void startLoadsTheFirstLevelAndTheMusic() throws Exception {
        assertArrayEquals(level("/L/1"), (byte[]) get("GameState", "map"));
        byte bigger[] = new byte[300];
        // A 300-byte buffer is passed so the returned 256 shows loadData reports the bytes
        // actually read, not the buffer size.
        Object read = view().getClass().getMethod("loadData", new Class[] {String.class, byte[].class}).invoke(view(), new Object[] {"/L/1", bigger});
        assertEquals(256, ((Integer) read).intValue());
        Object sounds[] = (Object[]) get(get(view(), "assets"), "sounds");
        assertNotNull(get(sounds[0], "player"));
    }

    @Test
    public void holdingRightMovesTheHeroAndTheCameraWithinTheMap() throws Exception {
        int startX = number("GameState", "heroX");
        hold(3);
        assertTrue(number("GameState", "heroX") > startX);
        set("GameState", "heroX", 240);
        // Two more holds at 4 pixels a step hit the clamp, so heroX ends at 248 and the camera at
        // the right bound minus the 128-pixel view.
        hold(3);
        hold(3);
        assertEquals(248, number("GameState", "heroX"));
        assertEquals(256 - 128, number("GameView", "cameraX"));
    }

    @Test
    public void fireQueuesTheEffectAndShakesTheCamera() throws Exception {
        hold(8);
        // the host makes no AMR player, so sound 2 stays pending here
        assertEquals(2, number(view(), "pendingSound"));
        assertTrue(number(view(), "shakeTime") > 0);
    }

    @Test
    public void theExitTileBringsTheNextLevel() throws Exception {
        byte map[] = (byte[]) get("GameState", "map");
        int exit = 0;
        // Stops at the first tile numbered 3, and would run past the array on a level without one.
        while (map[exit] != 3)
            exit++;
        set("GameState", "heroX", (exit & 15) * 16 + 8);
        set("GameState", "heroY", (exit >> 4) * 16 + 8);
        Thread.sleep(1000);
        // load fills the same map array, so after the scene ends it holds the second level's
        // bytes.
        assertArrayEquals(level("/L/2"), map);
    }

    @Test
    public void starQuitsTheGame() throws Exception {
        hold(14);
        Thread.sleep(500);
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // Passes when no MIDlet is current or the current one is not the game.
        assertFalse(current != null && current.getClass().getName().equals("MILE.MILEENTRY"));
    }
}

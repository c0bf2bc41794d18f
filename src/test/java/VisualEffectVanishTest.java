/*
 * Checks the vanish applet by writing, for each hosting, a page with an applet tag, parameter tags
 * and a generated 40 x 30 PNG, then loading it through AppletViewer and asserting on the applet's
 * fields, its pixel arrays, its frame image and the status and link lines the viewer prints.
 * Standard output is redirected into `out` before every test, so those printed lines become
 * assertions through lines and lastLine. Several tests call host more than once; each call
 * replaces `applet` and `page`, and every applet is recorded in `hosted` so all are stopped at the
 * end. The animation runs on its own thread, so tests poll with await and awaitFrame instead of
 * sleeping fixed times.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Hosts the applet through the stand-in on a page and a 40 x 30 picture written for each test. */
public class VisualEffectVanishTest {
    /**
     * BG is the RGB value of the default bgcolor parameter "10 20 30", which the tests compare
     * against vanished pixels.
     */
    static final int W = 40, H = 30, BG = new Color(10, 20, 30).getRGB();

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Keeps every applet hosted during a test, not just the latest, so leavePage can stop all
     * their animation threads.
     */
    final List<VisualEffectVanish> hosted = new ArrayList<>();
    PrintStream console;
    VisualEffectVanish applet;
    URL page;

    /** Each pixel's colour tells where it comes from: red is 6 x, green 8 y. */
    static int colour(int x, int y) {
        // Example: (5, 6) gives red 30, green 48, blue 200; the largest pixel (39, 29) gives red
        // 234 and green 232, so every component stays within 0 to 255, and red / 6 and green / 8
        // recover x and y exactly.
        return new Color(x * 6, y * 8, 200).getRGB();
    }

    @Before
    public void captureOutput() {
        console = System.out;
        // Autoflush makes each println reach `out` at once, so a line can be read right after the
        // event that printed it.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void leavePage() {
        System.setOut(console);
        for (VisualEffectVanish a : hosted) a.stop();
        // Disposes every open frame, including each viewer window, so windows do not pile up
        // across tests.
        for (Frame f : Frame.getFrames()) f.dispose();
    }

    void host(String... changes) throws Exception {
        File dir = folder.newFolder();
        BufferedImage picture = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) picture.setRGB(x, y, colour(x, y));
        ImageIO.write(picture, "png", new File(dir, "picture.png"));
        // Map.of takes at most ten pairs, so regcode is put separately; LinkedHashMap keeps the
        // parameter tags in a fixed order.
        Map<String, String> params = new LinkedHashMap<>(Map.of("image", "picture.png", "bgcolor", "10 20 30",
                "loading", "1", "border", "0", "delay", "500", "followmouse", "1", "url", "next.html",
                "nframes", "4", "centerx", "20", "centery", "15"));
        params.put("regcode", "");
        // Changes come as name, value pairs and replace defaults of the same name; an odd count
        // throws ArrayIndexOutOfBoundsException at changes[i + 1].
        for (int i = 0; i < changes.length; i += 2) params.put(changes[i], changes[i + 1]);
        StringBuilder html = new StringBuilder("<applet code=\"VisualEffectVanish.class\" width=\"60\" height=\"50\">\n");
        // Values are not escaped, so they must not contain a double quote, since the viewer's
        // attribute pattern ends a quoted value at the first one.
        params.forEach((name, value) -> html.append("<param name=\"" + name + "\" value=\"" + value + "\">\n"));
        File file = new File(dir, "page.html");
        Files.writeString(file.toPath(), html + "</applet>\n");
        page = file.toURI().toURL();
        // The viewer constructor already calls init and start, so the animation thread may be
        // running when host returns.
        applet = (VisualEffectVanish) new AppletViewer(file.getPath()).applet;
        hosted.add(applet);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails with "timed out" once a minute has passed; a condition
        // already true returns at once.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits until frame n is drawn and held, outside the evaluation timeout. */
    void awaitFrame(int n) throws InterruptedException {
        // A sleeping thread is in TIMED_WAITING, so this catches the pause after frame n is drawn
        // rather than a moment mid-frame.
        await(() -> applet.ready && applet.frameNo == n && applet.timeOutCount == 0
                && applet.thread.getState() == Thread.State.TIMED_WAITING);
    }

    void pointer(int id, int x, int y) {
        // Component.dispatchEvent handles the event on the calling thread, so its effects can be
        // asserted on the next line.
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false));
    }

    List<String> lines() {
        return out.toString().lines().toList();
    }

    String lastLine() {
        List<String> lines = lines();
        return lines.get(lines.size() - 1);
    }

    int pixel(int x, int y) {
        return ((BufferedImage) applet.frameImage).getRGB(x, y);
    }

    boolean frameHas(int rgb, int top) {
        for (int y = top; y < H; y++) for (int x = 0; x < W; x++) if (pixel(x, y) == rgb) return true;
        return false;
    }

    @Test
    public void parametersConfigureTheEffect() throws Exception {
        // The url is padded with spaces to check it is trimmed; the expected array lists loading,
        // border, delay, followmouse, nframes, centre and current point.
        host("border", "3", "delay", "7", "followmouse", "0", "url", " next.html ", "nframes", "5", "loading", "0");
        assertEquals(BG, applet.bgcolor);
        assertArrayEquals(new int[] {0, 3, 7, 0, 5, 20, 15, 20, 15},
                new int[] {applet.loadingStyle, applet.border, applet.delay, applet.followMouse, applet.nFrames,
                        applet.xCenter, applet.yCenter, applet.x, applet.y});
        assertEquals("next.html", applet.url);
        assertTrue(applet.hintMouse);

        // A negative centre clears hintMouse and the point must land in the middle band: x from 4
        // to 35 and y from 3 to 26.
        host("centerx", "-1");
        assertFalse(applet.hintMouse);
        awaitFrame(0);
        assertTrue(applet.x >= W / 10 && applet.x < W * 9 / 10 && applet.y >= H / 10 && applet.y < H * 9 / 10);

        // A centre outside the 40 x 30 picture is expected to fall back to the same middle band.
        host("centerx", "50", "centery", "40");
        awaitFrame(1);
        assertFalse(applet.hintMouse);
        assertTrue(applet.x >= W / 10 && applet.x < W * 9 / 10 && applet.y >= H / 10 && applet.y < H * 9 / 10);

        // A bgcolor with two numbers instead of three is expected to throw while hosting.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> host("bgcolor", "10 20"));
    }

    @Test
    public void pixelsVanishTowardTheCentreAndThePictureReturns() throws Exception {
        host();
        awaitFrame(0);
        assertEquals(new Dimension(W, H), applet.getSize());
        // Pixels are row-major: n = 45 is x = 45 % 40 = 5, y = 45 / 40 = 1.
        for (int n = 0; n < W * H; n++) assertEquals(colour(n % W, n / W), applet.pixels[n]);
        assertArrayEquals(applet.pixels, applet.newPixels);

        awaitFrame(1);
        int[] frame = applet.newPixels.clone();
        int vanished = 0;
        for (int n = 0; n < W * H; n++) {
            if (frame[n] == BG) {
                vanished++;
                continue;
            }
            Color c = new Color(frame[n]);
            // Every pixel still shown in frame 1 must sit nearer the centre (20, 15) than the spot
            // its colour came from, decoded from red / 6 and green / 8.
            assertTrue(Math.hypot(n % W - 20, n / W - 15) < Math.hypot(c.getRed() / 6 - 20, c.getGreen() / 8 - 15));
        }
        assertTrue(vanished > 0 && vanished < W * H);

        // With nframes 4, frame 4 is all background and the cycle then returns to frame 0, the
        // whole picture.
        awaitFrame(4);
        for (int p : applet.newPixels) assertEquals(BG, p);
        awaitFrame(0);
        assertArrayEquals(applet.pixels, applet.newPixels);
    }

    @Test
    public void borderDrawsRaisedThenSunkenRings() throws Exception {
        Color grey = new Color(128, 128, 128);
        host("border", "3");
        awaitFrame(0);
        // A 3-pixel border is expected as two columns of brighter grey and one of darker grey,
        // with the picture starting at column 3.
        assertEquals(grey.brighter().getRGB(), pixel(0, H / 2));
        assertEquals(grey.brighter().getRGB(), pixel(1, H / 2));
        assertEquals(grey.darker().getRGB(), pixel(2, H / 2));
        assertEquals(colour(3, H / 2), pixel(3, H / 2));

        host();
        awaitFrame(0);
        assertEquals(colour(0, H / 2), pixel(0, H / 2));
    }

    @Test
    public void pointerOverThePictureCentresTheEffectOrShowsThePicture() throws Exception {
        host();
        // With followmouse on, moving the pointer moves the point to it and shows the link in the
        // status line.
        pointer(MouseEvent.MOUSE_MOVED, 5, 6);
        assertTrue(applet.hintMouse && applet.x == 5 && applet.y == 6);
        assertEquals("showStatus next.html", lastLine());

        // With followmouse off and url None, the status is empty and frame 1 still shows the
        // picture unchanged.
        host("followmouse", "0", "url", "None");
        awaitFrame(0);
        pointer(MouseEvent.MOUSE_MOVED, 5, 6);
        assertEquals("showStatus ", lastLine());
        awaitFrame(1);
        assertArrayEquals(applet.pixels, applet.newPixels);

        host("delay", "1", "nframes", "200");
        await(() -> applet.frameNo > 0);
        Thread animation = applet.thread;
        // Floods the applet with moves between corners while 200 frames of 1 ms run; the animation
        // thread must survive until frame 200.
        while (animation.isAlive() && applet.frameNo < 200) {
            pointer(MouseEvent.MOUSE_MOVED, 0, 0);
            pointer(MouseEvent.MOUSE_MOVED, W - 1, H - 1);
        }
        assertTrue(animation.isAlive());
    }

    @Test
    public void leavingThePictureRestoresTheCentreOrRestartsTheCycle() throws Exception {
        host();
        pointer(MouseEvent.MOUSE_MOVED, 5, 6);
        pointer(MouseEvent.MOUSE_EXITED, 5, 6);
        assertEquals("showStatus VisualEffectVanish (C) vendor.example 2006", lastLine());
        assertTrue(applet.hintMouse && applet.x == 20 && applet.y == 15);

        host("centerx", "-1");
        awaitFrame(1);
        pointer(MouseEvent.MOUSE_MOVED, 5, 6);
        pointer(MouseEvent.MOUSE_EXITED, 5, 6);
        // With a random centre, leaving instead restarts the cycle at frame 0.
        assertEquals(0, applet.frameNo);
        assertFalse(applet.hintMouse);
    }

    @Test
    public void clickOpensTheLink() throws Exception {
        host();
        awaitFrame(0);
        pointer(MouseEvent.MOUSE_PRESSED, 5, 6);
        // The click resolves the url against the page and opens it in the same frame.
        assertTrue(lines().contains("showDocument " + new URL(page, "next.html") + " _self"));

        host("url", "NONE");
        awaitFrame(0);
        // out.size counts bytes, which equals characters here as all output is ASCII, so substring
        // skips the earlier lines.
        int before = out.size();
        pointer(MouseEvent.MOUSE_PRESSED, 5, 6);
        assertFalse(out.toString().substring(before).contains("showDocument file:"));
    }

    @Test
    public void evaluationModeStaysInForce() throws Exception {
        // A regcode of letters is expected to throw NumberFormatException while hosting.
        assertThrows(NumberFormatException.class, () -> host("regcode", "ABCDEFGHIJKLMNOPQRST"));
        host();
        assertFalse(applet.registered);
        awaitFrame(0);
        // Setting timeOutCount forces the evaluation screen: black at the corner with some white
        // pixels.
        applet.timeOutCount = 15;
        applet.repaint();
        await(() -> pixel(0, 0) == Color.black.getRGB() && frameHas(Color.white.getRGB(), 0));
        pointer(MouseEvent.MOUSE_PRESSED, 5, 6);
        assertTrue(lines().contains(
                "showDocument http://www.vendor.example/cgi-bin/unregistered.cgi?p=VisualEffectVanish _blank"));
        assertTrue(applet.doneURL);

        pointer(MouseEvent.MOUSE_MOVED, 5, 6);
        awaitFrame(1);
        // White must still appear from row 15 down, so the evaluation text stays after the effect
        // resumes.
        assertTrue(frameHas(Color.white.getRGB(), H - 15));
    }

    @Test
    public void leavingThePageEndsTheAnimationAndReturningShowsThePictureAgain() throws Exception {
        host();
        awaitFrame(1);
        Thread animation = applet.thread;
        // Stopping must end the thread within 10 s and release both images.
        applet.stop();
        animation.join(10000);
        assertFalse(animation.isAlive());
        assertNull(applet.image);
        assertNull(applet.frameImage);

        // Restarting must begin again at frame 0 with the whole picture.
        applet.start();
        await(() -> applet.ready && applet.thread.getState() == Thread.State.TIMED_WAITING);
        assertEquals(0, applet.frameNo);
        assertArrayEquals(applet.pixels, applet.newPixels);
        assertNotNull(applet.frameImage);
        applet.stop();
        applet.destroy();
        assertNull(applet.frameGraphics);
    }
}

/*
 * Animates a picture so that its pixels close in on a center point and vanish, then restores it
 * and repeats. `init` reads the applet parameters and the registration state. `start` launches a
 * thread whose `run` loads the image once and copies its pixels into arrays behind an animated
 * `MemoryImageSource`, then loops `animateFrame` and `paint` with pauses between frames.
 * `animateFrame` tracks where each source pixel currently sits and rebuilds the shown buffer from
 * that. `paint` composes the image, an optional bevelled border and text in the offscreen
 * `frameImage` before drawing it. The mouse handlers move the effect center, and a click opens a
 * link.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class VisualEffectVanish extends Applet implements Runnable {
    /**
     * The `run` loop continues only while the running thread is this object, so `stop` ends the
     * loop by setting it to null.
     */
    Thread thread = null;
    String imageName;
    /**
     * `image` first holds the loaded picture, then is replaced by the image built from
     * `imageSource`.
     */
    Image image, frameImage;
    Graphics frameGraphics;
    int width, height;
    MediaTracker imageTracker;
    MemoryImageSource imageSource;
    int pixelCount;
    /**
     * Number of moving frames; `frameNo` runs from 0 to `nFrames` inclusive before wrapping.
     */
    int nFrames = 10;
    int frameNo = 0;
    int xCenter, yCenter;       // effect center
    /**
     * Current effect center in pixels, set from the parameters, at random, or from the mouse.
     */
    int x, y;
    int delay = 100;            // delay between two transitions
    /**
     * Original pixels in row-major order; after `grabPixels` fills them, nothing writes to them.
     */
    int pixels[];
    /**
     * Buffer shared with `imageSource`; it is changed in place so the animated source can show
     * each new frame.
     */
    int newPixels[];
    /**
     * Current position of each source pixel, indexed by its original offset; -1 marks a pixel that
     * has vanished.
     */
    int newPixelsX[], newPixelsY[];
    boolean ready = false;
    boolean mouseOnPic = false;
    String url = null;
    /**
     * While true, frame 0 keeps the current `x`,`y` instead of choosing a random center.
     */
    boolean hintMouse = false;
    int border = 0;
    int loadingStyle = 1;
    /**
     * A value below 1 freezes the picture unchanged while the mouse is over it.
     */
    int followMouse = 1;
    int bgcolor = 0xFF000000;       // background color

    // evaluation period for testing the applet
    int timeOutCount = 0;            
    boolean doneURL = false;

    public final void init() {
        super.init();

        // Applet size is only a first guess; `run` replaces it with the loaded image's size.
        width = size().width;
        height = size().height;
        pixelCount = width * height;
        
        // Called before the other parameters are read; a missing `regcode` parameter makes its
        // `trim` throw.
        checkRegistration();

        imageName = getParameter("image");
        // Expects three space-separated integers; fewer tokens make the index into `t` fail.
        int[] t = parseColors(getParameter("bgcolor"));     // general background colour
        bgcolor = new Color(t[0], t[1], t[2]).getRGB();
        // Each numeric parameter goes through `parseInt`, so a missing or non-numeric value throws
        // `NumberFormatException` and aborts `init`.
        loadingStyle = Integer.parseInt(getParameter("loading"));
        border = Integer.parseInt(getParameter("border"));
        delay = Integer.parseInt(getParameter("delay"));    // delay between two transitions
        followMouse = Integer.parseInt(getParameter("followmouse"));
        url = getParameter("url").trim(); 
        nFrames = Integer.parseInt(getParameter("nframes"));
        xCenter = Integer.parseInt(getParameter("centerx"));
        yCenter = Integer.parseInt(getParameter("centery"));
        x = xCenter;
        y = yCenter;
        // The configured center is used only when it lies inside the applet; otherwise frame 0
        // picks a random one.
        if (xCenter >= 0 && yCenter >= 0 && xCenter < width && yCenter < height) hintMouse = true;
        else hintMouse = false;
    }

    public final void start() {
        // Guards against a second animation thread when `start` is called again.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void stop() {
        if (thread != null) {
            if (thread.isAlive()) {
                thread.stop();
            }
        }
        thread = null;

        // Resetting `ready` and `image` makes the next `start` reload the picture and rebuild all
        // arrays.
        ready = false;
        image = null;
        frameImage = null;
        System.gc();

    }
    
    public final void destroy() {
        if (frameImage != null) frameImage.flush();
        frameImage = null;
        if (frameGraphics != null) frameGraphics.dispose();
        frameGraphics = null;
        System.gc();
    }

    public final void run() {
        if (!ready) {
            Graphics g = getGraphics();
            // Style 1 shows a text notice while the image loads.
            if (loadingStyle == 1) {
                g.setColor(Color.white);
                g.fillRect(0, 0, width, height);
                g.setColor(Color.black);
                g.drawString("Loading \"" + imageName + "\"...", 4, 29);
            }
            imageTracker = new MediaTracker(this);
            image = getImage(getDocumentBase(), imageName);
            imageTracker.addImage(image, 0);
            try {
                // Blocks until the image finishes loading or fails; an interrupt simply continues.
                imageTracker.waitForAll();
            } catch (InterruptedException ex) {
            }
            // adjust size to loaded image
            width = image.getWidth(this);
            height = image.getHeight(this);
            resize(width, height);
            pixelCount = width * height;
            // Negative centers were already excluded in `init`, so only the upper bounds need
            // rechecking against the real size.
            if (xCenter >= width || yCenter >= height) hintMouse = false;

            // create pixel arrays
            pixels = new int[pixelCount];
            newPixels = new int[pixelCount];
            newPixelsX = new int[pixelCount];
            newPixelsY = new int[pixelCount];

            grabPixels();
            // Frame 0 starts from the unchanged picture.
            System.arraycopy(pixels, 0, newPixels, 0, pixelCount);
            frameNo = 0;

            // initialize memory image source
            imageSource = new MemoryImageSource(width, height, newPixels, 0, width);
            // Animated mode lets `newPixels()` push later changes of `newPixels` to `image`.
            imageSource.setAnimated(true);
            image = createImage(imageSource);

            frameImage = createImage(width, height);
            frameGraphics = frameImage.getGraphics();
            ready = true;
        }
        System.gc();
        Graphics g = getGraphics();
        int n = 0;
        while (Thread.currentThread() == thread) {
            // Requests a garbage collection about every thousand frames.
            if (n++ > 1000) {
                n = 0;
                System.gc();
            }
            animateFrame();
            paint(g);
            try {
                // With `nFrames` 10 and `delay` 100, a cycle sleeps 3000 ms on frame 0, 100 ms on
                // each of frames 1–9 and 2000 ms on frame 10, about 5.9 s in all.
                if (frameNo == 0) Thread.sleep(3000);         // pause before animation 
                else if (frameNo == nFrames) Thread.sleep(2000);   // pause at end of animation
                else Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            frameNo++;
            // After the last frame the cycle restarts, so the next `animateFrame` restores the
            // picture.
            if (frameNo > nFrames) frameNo = 0;

            // check for unregistered mode/ timeout
            if (!registered) {
                Date d = new Date();
                // During seconds 0–20 of every tenth minute, `timeOutCount` counts down from 20 to
                // 0. When it drops below 3, the info page opens once, unless a click already
                // opened it.
                if (d.getMinutes() % 10 == 0 && d.getSeconds() <= 20) {
                    // time out (evaluation mode only)
                    timeOutCount = 20 - d.getSeconds();
                    if (timeOutCount < 3 && !doneURL) {
                        // open URL in original frame if time is running out
                        try {
                            URL u = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=VisualEffectVanish");
                            getAppletContext().showDocument(u);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else timeOutCount = 0;
            }
        }
    }

    final int[] parseColors(String s) {
        // Splits on single spaces; the result has one entry per token, and a non-numeric token
        // throws.
        StringTokenizer tokens = new StringTokenizer(s, " ");
        int[] i = new int[tokens.countTokens()];
        for (int n = 0; n < i.length; n++) i[n] = Integer.parseInt(tokens.nextToken());
        return i;
    }

    public final synchronized void update(Graphics g) {
        // Skips the background clear of the default `update`; `paint` covers the whole area
        // anyway.
        paint(g);
    }

    public final synchronized void paint(Graphics g) {
        if (!ready) return;
        if (timeOutCount > 0) {
            // draw unregistered message (evaluation mode)
            frameGraphics.setColor(Color.black);
            frameGraphics.fillRect(0, 0, width, height);
            frameGraphics.setColor(Color.white);
            String[] lines = { "\"VisualEffectVanish\"", "by", "www.vendor.example", "Unregistered timeout: " + timeOutCount };
            // Text starts 30 px above the middle, and each line is centered by its measured width.
            int xt, yt = height / 2 - 30;       // vertical position of text
            for (int n = 0; n < 4; n++) {
                if (n == 0) frameGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
                else frameGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                xt = (width - frameGraphics.getFontMetrics().stringWidth(lines[n])) / 2;
                frameGraphics.drawString(lines[n], xt, yt);
                // The line gaps are 16 px after the title, 13 px after "by" and 20 px after the
                // third line. The colour switches to yellow at that point, so only the countdown
                // line is yellow.
                if (n == 0) yt += 16;
                else if (n == 2) { 
                    frameGraphics.setColor(Color.yellow);
                    yt += 20; 
                    }
                else yt += 13;
            }
            g.drawImage(frameImage, 0, 0, (java.awt.image.ImageObserver)this);
            return;
        }

        if (image != null) frameGraphics.drawImage(image, 0, 0, this);
        if (border != 0) {
            frameGraphics.setColor(new Color(128, 128, 128));
            for (int n = 0; n < border; n++) {
                // Nested rectangles, each inset by one more pixel. The first half is raised and
                // the rest sunk. For `border` 4, (4+1)/2 = 2, so rings 0 and 1 are raised and
                // rings 2 and 3 are sunk.
                if (n < (border+1) / 2) frameGraphics.draw3DRect(n, n, width - 1 - n * 2, height - 1 - n * 2, true);
                else frameGraphics.draw3DRect(n, n, width - 1 - n * 2, height - 1 - n * 2, false);
            }
        }
        // The notice is drawn only for unregistered use with the mouse over the picture.
        if (!registered && mouseOnPic) {
            frameGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String s = "VisualEffectVanish (C) vendor.example 2006";
            // Right-aligned, 4 px inside the border.
            int xs = width - frameGraphics.getFontMetrics().stringWidth(s) - 4 - border, ys = height - 4 - border;
            frameGraphics.setColor(Color.blue);
            // Four blue copies at one-pixel offsets form an outline around the white text drawn
            // last.
            frameGraphics.drawString(s, xs, ys-1);
            frameGraphics.drawString(s, xs, ys+1);
            frameGraphics.drawString(s, xs-1, ys);
            frameGraphics.drawString(s, xs+1, ys);
            frameGraphics.setColor(Color.white);
            frameGraphics.drawString(s, xs, ys);
        }
        g.drawImage(frameImage, 0, 0, this);
    }
    
    // decode a registration code by shifting each character with the key characters
    private String transformCode(String code, String key) {
        // Works over the 36 symbols 0–9 and A–Z, cycling through the key's characters.
        int n = 0, keyIndex = 0, reg = 0, first = 0;
        String s = "";
        int keyRange = key.length();
        String code2 = code.toUpperCase();
        String key2 = key.toUpperCase();
        while (n < code2.length()) {
            char c;
            int v, charRange = 36;
            // A key character outside 0–9 and A–Z leaves `reg` at its previous value.
            if ((c = key2.charAt(keyIndex)) >= '0' && c <= '9') reg = c - '0';
            else if (c >= 'A' && c <= 'Z') reg = c - 'A' + 10;
            char c2 = code2.charAt(n);
            int i = 0;
            while (true) {
                // Searches for the shift `i` where (i + reg) mod 36 gives the code character,
                // which is then emitted as a symbol. For example, key 'V' (31) and code '5' give i
                // = 10, so the output is 'A'.
                v = (i + reg) % charRange;
                if (v < 0xa) c = (char) (v + '0');
                else c = (char) (v + 'A' - 10);
                if (c2 == c) break;
                i++;
            }
            if (i < 0xa) s = s + i;
            else s = s + (char) (i + 'A' - 10);
            keyIndex = (keyIndex + 1) % keyRange;
            n++;
        }
        return s;
    }

    // compute checksum
    private int checksum(String s, int len) {
        int n = 0, sum = 0;
        // Sums the values of the last `len` alphanumeric characters, scanning from the end and
        // skipping others. For example, "AB.1" with `len` 2 gives 1 + 11 = 12.
        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
                sum += s.charAt(i) - 'A' + 10;
                n++;
            } else if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                sum += s.charAt(i) - '0';
                n++;
            }
            if (n >= len) break;
        }
        return sum;
    }

    // check registration key and URL domain
    boolean registered = false;
    private void checkRegistration() {
        String correctCode = "";              // correct registration code 
        // get registration code and check against correctCode
        String proginfo = getParameter("regcode").trim();
        
        // The host name of the page, uppercased, is checked both alone and combined with the code.
        String reg = getDocumentBase().getHost().toUpperCase();
        if (correctCode.length()>5 && correctCode.compareTo(proginfo)==0) registered = true;
        else if (checksum(reg, 12) == 230)  registered = true;
        else if (proginfo.length() == 20) {
            proginfo = transformCode(proginfo, "VisualEffectVanish");
            int chk, hostSum = 0;
            int v, len = new Integer(proginfo.substring(0, 2)).intValue();
            v = new Integer(proginfo.substring(2, 5)).intValue();
            v = new Integer(proginfo.substring(5, 7)).intValue();
            chk = new Integer(proginfo.substring(7, 10)).intValue();
            v = new Integer(proginfo.substring(10, 16)).intValue();
            int ref = new Integer(proginfo.substring(16, 20)).intValue();
            // With an empty host, `ref` gets a fixed value and `hostSum` stays 0.
            if (reg.length() > 0) hostSum = checksum(reg, len); else ref = 4444;
            if (831 == chk && ref == (chk * hostSum + 4444) % 10000) registered = true;
        }
        
        System.out.println("proginfo: "+reg+" "+proginfo);
    }
    
    private void animateFrame() {
        // While the mouse is over the picture and following is off, each frame just restores the
        // original picture.
        if (mouseOnPic && followMouse < 1) {
            // mouse follow not enabled, set up first frame
            System.arraycopy(pixels, 0, newPixels, 0, pixelCount);
        } else if (frameNo == 0) {
            System.arraycopy(pixels, 0, newPixels, 0, pixelCount);
            if (!hintMouse) {
                // if mouse is not over picture, a random position is chosen as the center of the effect
                x = width / 10 + (int) (Math.random() * (width * 8 / 10));
                y = height / 10 + (int) (Math.random() * (height * 8 / 10));
            }
            // Every pixel starts at its own position.
            for (int yc = 0; yc < height; yc++) {
                for (int xc = 0; xc < width; xc++) {
                    int offset0 = yc * width + xc;
                    newPixelsX[offset0] = xc;
                    newPixelsY[offset0] = yc;
                }
            }
        } else {
            int offset0, xc, yc, xd, yd;
            float fx, fy, mx, my, d, dcenter, dstep, r;
            // source: center of the effect, dest.: current pixel
            mx = x;
            my = y;
            // The diagonal is the largest distance, so about `nFrames` steps of `dstep` cover it.
            // For a 200×150 image and 10 frames, the diagonal is 250 and `dstep` is 24.
            dcenter = (float) Math.sqrt(width * width + height * height);
            dstep = dcenter / nFrames - 1;
            for (yc = 0; yc < height; yc++) {
                for (xc = 0; xc < width; xc++) {
                    offset0 = yc * width + xc;
                    if (newPixelsX[offset0] < 0 || newPixelsY[offset0] < 0) continue;
                    xd = newPixelsX[offset0] - (int) mx;
                    yd = newPixelsY[offset0] - (int) my;
                    // A pixel already at the center vanishes.
                    if (xd == 0 && yd == 0) {
                        newPixelsX[offset0] = newPixelsY[offset0] = -1;
                    } else {
                        d = (float) Math.sqrt(xd * xd + yd * yd);         // distance src to dest
                        // Each frame shortens the distance by `dstep` plus a random 1 to 10. With
                        // `dstep` 24, a pixel 100 px away moves to between 66 and 75 px.
                        r = d - (int) (Math.random() * 10 + 1) - dstep;   // vary speed of pixels a bit
                        if ((int) r <= 0) {
                            newPixelsX[offset0] = newPixelsY[offset0] = -1;
                        } else {
                            // Scales the offset along the same line, so the pixel moves straight
                            // toward the center.
                            fx = xd * r / d + mx;
                            fy = yd * r / d + my;
                            newPixelsX[offset0] = (int) fx;
                            newPixelsY[offset0] = (int) fy;
                        }
                    }
                }
            }
            // Vacated spots show the background colour.
            for (int n = 0; n < pixelCount; n++) newPixels[n] = bgcolor;
            for (yc = 0; yc < height; yc++) {
                for (xc = 0; xc < width; xc++) {
                    offset0 = yc * width + xc;
                    if (newPixelsX[offset0] < 0 || newPixelsY[offset0] < 0) continue;
                    // When several pixels land on one spot, the one scanned later (lower row, then
                    // further right) wins.
                    offset0 = newPixelsY[offset0] * width + newPixelsX[offset0];
                    newPixels[offset0] = pixels[yc * width + xc];
                }
            }
        }
        // Tells the animated source that `newPixels` changed, so `image` shows the new frame.
        imageSource.newPixels();
    }
    
    public final boolean mouseDown(Event evt, int x, int y) {
        // In timeout mode a click opens the info page in a new window, and `doneURL` stops `run`
        // opening it again.
        if (timeOutCount > 0) {
            // read evaluation period/ unregistered message
            try {
                URL u = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=VisualEffectVanish");
                getAppletContext().showDocument(u, "_blank");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // remember that the info page was already opened
            doneURL = true;
            return true;
        }
        // A link starting with "NONE" in any case disables clicking; other values are resolved
        // against the page address.
        if (!url.toUpperCase().startsWith("NONE")) {
            try {
                URL u = new URL(getDocumentBase(), url);
                getAppletContext().showDocument(u);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    public final boolean mouseExit(Event evt, int x, int y) {
        // Returns to the configured center if it is valid; otherwise the cycle restarts with a
        // random center.
        if (xCenter >= 0 && yCenter >= 0 && xCenter < width && yCenter < height) {
            hintMouse = true;
            this.x = xCenter;
            this.y = yCenter;
        } else {
            frameNo = 0;
            hintMouse = false;
        }
        mouseOnPic = false;
        if (!registered) showStatus("VisualEffectVanish (C) vendor.example 2006");
        else showStatus("");
        return true;
    }
    
    public final boolean mouseMove(Event evt, int mx, int my) {
        // The effect center follows the pointer while it is over the picture.
        hintMouse = true;
        x = mx;
        y = my;
        mouseOnPic = true;
        if (!url.toUpperCase().startsWith("NONE")) showStatus(url);
        else showStatus("");
        return true;
    }
    
    private void grabPixels() {
        // Copies the image into `pixels` row by row with a scan width of `width`; an interrupt is
        // ignored.
        PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
        }
    }
    
    public final Dimension preferredSize() {
        // After loading, this reports the image's own size.
        return new Dimension(width, height);
    }
    
}

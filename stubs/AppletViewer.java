// Stand-in for the browser's applet host (a Java plug-in, which no longer exists). It reads the
// <applet> tag and its <param> tags from an HTML page, creates the applet, shows it in a window and
// runs its life cycle. The status bar and the opening of pages are standard output lines; nothing
// is fetched.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
    static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final Applet applet;
    final Frame frame = new Frame();
    final URL documentBase;
    final Map<String, String> parameters = new HashMap<>();

    public static void main(String[] args) throws Exception {
        new AppletViewer(args[0]);
    }

    public AppletViewer(String page) throws Exception {
        File file = new File(page).getAbsoluteFile();
        documentBase = file.toURI().toURL();
        Map<String, String> tag = null;
        Matcher m = TAG.matcher(Files.readString(file.toPath()));
        while (m.find()) {
            Map<String, String> attributes = attributes(m.group(2));
            if (m.group(1).equalsIgnoreCase("applet")) tag = attributes;
            else if (tag != null) parameters.put(attributes.get("name").toLowerCase(), attributes.get("value"));
        }
        applet = (Applet) Class.forName(tag.get("code").replaceFirst("\\.class$", "")).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame.setTitle(page);
        frame.add(applet);
        frame.addNotify();
        appletResize(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height")));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
    }

    static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attributes.put(m.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    /**
     * Always false in this stub, whereas a real applet context reports the applet active from just
     * before start is called until just before stop.
     */
    public boolean isActive() {
        return false;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        try {
            return new URL(documentBase, ".");
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        Insets insets = frame.getInsets();
        frame.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        frame.validate();
    }

    /**
     * Gives null for every URL, whereas a real applet context returns a playable clip.
     */
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    /**
     * Gives null, whereas a real applet context returns an enumeration of the applets on the page,
     * including the caller.
     */
    public Enumeration<Applet> getApplets() {
        return null;
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("showStatus " + status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}

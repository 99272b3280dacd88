package com.pelvazo;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import appkit.j2me.base.midlet.MidletHolder;
import service.LyricsService;

/**
 * Starts the app as its README does, headless in MicroEmulator (one app a JVM), with the lyrics
 * service stand-in on a free port that the descriptor points the settings at, and a phone file
 * root of its own. Tests then use the app through what shows: its text, its commands, its fields.
 */
public final class AppHarness {
    /**
     * Started by start(); its recorded requests are counted by requests().
     */
    public static LyricsService service;
    /** The phone's file root "c/", where music goes before start() */
    public static File phone;
    /** What the app printed (MicroEmulator logs platform requests there) */
    public static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static {
        // Runs once a JVM, before any test: user.home points at a fresh temp folder, so the
        // emulator's files and storage start empty.
        try {
            File home = Files.createTempDirectory("pelvazo-home").toFile();
            System.setProperty("user.home", home.getPath());
            phone = new File(home, ".microemulator/filesystem/c");
            phone.mkdirs();
            service = new LyricsService(new File("stubs/service-data"));
        } catch (IOException e) {
            // A failure here fails class loading, so every test using the harness fails.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the service and the app, with descriptor attributes given as "key: value" lines */
    public static void start(String... attributes) throws Exception {
        // 0 as the port; the port used is read back with service.port() below.
        service.start(0);
        // The built descriptor must exist, so the app is packaged before the tests run.
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(new File("target/pelvazo.jad").toPath()), "UTF-8"));
        for (String line : Files.readAllLines(new File("src/main/resources/settings.properties").toPath()))
            if (line.startsWith("service.url.") && line.contains(":18765/"))
                jad.append(line.substring(0, line.indexOf('=')).replace('.', '-')).append(": ")
                        .append(line.substring(line.indexOf('=') + 1).replace(":18765/", ":" + service.port() + "/")).append('\n');
        // Added after the built attributes and before the caller's.
        jad.append("splash-delay: 200\n");
        for (String a : attributes)
            jad.append(a).append('\n');
        File descriptor = File.createTempFile("pelvazo", ".jad");
        Files.write(descriptor.toPath(), jad.toString().getBytes("UTF-8"));
        // Autoflush and the tee keep output on the console while log collects it.
        PrintStream out = new PrintStream(new TeeStream(System.out), true);
        // Both streams go to the tee, so log holds error output too.
        System.setOut(out);
        System.setErr(out);
        // Only one app runs a JVM, so start() runs once a test JVM.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "--propertiesjad", descriptor.getPath(),
                "com.pelvazo.app.LyricsMidlet" });
    }

    /** Lets the display changes the app asked for land first */
    static void settle() throws InterruptedException {
        // callSerially runs after the display's queued changes; the wait ends after 2 seconds and
        // never fails.
        java.util.concurrent.CountDownLatch landed = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(MidletHolder.getInstance()).callSerially(landed::countDown);
        landed.await(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Everything that shows: the title, each item's label and text, each choice; an alert's text */
    public static String screen() {
        MidletHolder midlet = MidletHolder.getInstance();
        // Before the MIDlet exists the screen text is empty.
        Displayable d = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
        if (d == null)
            return "";
        // A null title shows as "null".
        StringBuilder s = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof Alert)
            s.append('\n').append(((Alert) d).getString());
        if (d instanceof Form)
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                // A labelled item adds "label: "; an unlabelled one adds just the newline.
                s.append('\n').append(item.getLabel() == null ? "" : item.getLabel() + ": ");
                // Choices are each followed by " | ", so two give "A | B | "; other item types add
                // only their label.
                if (item instanceof StringItem)
                    s.append(((StringItem) item).getText());
                else if (item instanceof TextField)
                    s.append(((TextField) item).getString());
                else if (item instanceof ChoiceGroup)
                    for (int j = 0; j < ((ChoiceGroup) item).size(); j++)
                        s.append(((ChoiceGroup) item).getString(j)).append(" | ");
            }
        return s.toString();
    }

    /** Waits until what shows holds the text */
    public static String waitFor(String text) throws InterruptedException {
        return waitFor(text, 8000);
    }

    public static String waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String s = screen();
            if (s.contains(text))
                return s;
            Thread.sleep(50);
        }
        // fail throws, so the null return is never reached.
        fail("waited for \"" + text + "\" but the screen shows:\n" + screen());
        return null;
    }

    /** Chooses the command of that label on what shows, as the user does from the menu */
    public static void press(String label) throws Exception {
        // Retries for up to 8 seconds, as the command may not be on the screen yet.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            settle();
            Displayable d = Display.getDisplay(MidletHolder.getInstance()).getCurrent();
            // MIDP's Displayable has no public way to list commands or get the listener, so these
            // private methods are reached by reflection.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            commands.setAccessible(true);
            listener.setAccessible(true);
            // The first command with an equal label runs, on the test thread, not the display
            // thread.
            for (Object c : (Vector<?>) commands.invoke(d))
                if (((Command) c).getLabel().equals(label)) {
                    ((javax.microedition.lcdui.CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                    return;
                }
            Thread.sleep(50);
        }
        fail("no command \"" + label + "\" on:\n" + screen());
    }

    /** Types into the text field of that label */
    public static void type(String label, String text) throws Exception {
        ((TextField) item(label)).setString(text);
    }

    /** Selects the entry of that text in a list or choice (a check box: ticks or clears it) */
    public static void select(String entry) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            settle();
            Displayable d = Display.getDisplay(MidletHolder.getInstance()).getCurrent();
            // Only choice groups on a Form are searched; the first matching entry wins.
            for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++)
                if (((Form) d).get(i) instanceof ChoiceGroup) {
                    ChoiceGroup choice = (ChoiceGroup) ((Form) d).get(i);
                    for (int j = 0; j < choice.size(); j++)
                        if (choice.getString(j).equals(entry)) {
                            // With several entries the entry is always selected; a single entry
                            // flips, like a check box.
                            choice.setSelectedIndex(j, !choice.isSelected(j) || choice.size() > 1);
                            return;
                        }
                }
            Thread.sleep(50);
        }
        fail("no entry \"" + entry + "\" on:\n" + screen());
    }

    /** Moves the slider of that label to a value from 0 to 100 */
    public static void slide(String label, int value) throws Exception {
        ((javax.microedition.lcdui.Gauge) item(label)).setValue(value);
    }

    /** How many requests the service had for the endpoint */
    public static int requests(String endpoint) {
        int n = 0;
        // Locked on the list while counting, as the service may add to it meanwhile.
        synchronized (service.recorded) {
            // Only requests with a query count: "/lyrics" matches "/lyrics?a=1" but not "/lyrics"
            // or "/lyricsx?a=1".
            for (String r : service.recorded)
                n += r.startsWith(endpoint + "?") ? 1 : 0;
        }
        return n;
    }

    private static Item item(String label) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            settle();
            Displayable d = Display.getDisplay(MidletHolder.getInstance()).getCurrent();
            // The label must match exactly; the first such item wins.
            for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++)
                if (label.equals(((Form) d).get(i).getLabel()))
                    return ((Form) d).get(i);
            Thread.sleep(50);
        }
        fail("no field \"" + label + "\" on:\n" + screen());
        return null;
    }

    /** Goes to the home screen */
    public static void goHome() throws Exception {
        settle();
        // Home is pressed only when the home text isn't showing.
        if (!screen().contains("Your music, with its lyrics in time."))
            press("Home");
        waitFor("Your music, with its lyrics in time.");
    }

    /** Starts the app and takes it through the first run to the home screen */
    public static void startToHome(String... attributes) throws Exception {
        start(attributes);
        // The first-run notice must be accepted before the home screen shows.
        waitFor("operator may charge");
        press("OK");
    }

    //
    // Audio files on the phone
    //

    /** An MP3 with an ID3v2.3 tag (pairs of frame id and text) of about the given length */
    public static void mp3(String path, int seconds, String... frames) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            // Encoding byte 3 makes the text UTF-8.
            byte[] text = ("\3" + frames[i + 1]).getBytes("UTF-8");
            body.write(frames[i].getBytes("ISO-8859-1"));
            // A plain big-endian size, then two zero flag bytes, as ID3v2.3 is read (not
            // syncsafe).
            body.write(new byte[] { (byte) (text.length >> 24), (byte) (text.length >> 16), (byte) (text.length >> 8), (byte) text.length, 0, 0 });
            body.write(text);
        }
        int n = body.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Version 3, no flags, tag size in 7-bit groups: a 300-byte body gives 0, 0, 2, 44.
        file.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127) });
        body.writeTo(file);
        // 417-byte frames with only the first three bytes set; the rest is zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        // seconds * 128000 / 8 / 417 frames, rounded down: 5 seconds gives 191.
        for (int i = 0; i < seconds * 128000 / 8 / 417; i++)
            file.write(frame);
        write(path, file.toByteArray());
    }

    /** An 8 kHz mono WAV of the given length */
    public static void wav(String path, int seconds) throws IOException {
        // One byte a sample at 8000 a second: 5 seconds is 40000 bytes of zero samples.
        int size = 8000 * seconds;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("RIFF".getBytes());
        // The RIFF size counts what follows these first 8 bytes: 36 header bytes plus the data.
        file.write(le(36 + size, 4));
        file.write("WAVEfmt ".getBytes());
        file.write(le(16, 4));
        // PCM format, then one channel.
        file.write(le(1, 2));
        file.write(le(1, 2));
        file.write(le(8000, 4));
        file.write(le(8000, 4));
        // One byte a block, 8 bits a sample.
        file.write(le(1, 2));
        file.write(le(8, 2));
        file.write("data".getBytes());
        file.write(le(size, 4));
        file.write(new byte[size]);
        write(path, file.toByteArray());
    }

    private static byte[] le(int value, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (value >> (8 * i));
        return b;
    }

    public static void write(String path, byte[] data) throws IOException {
        File f = new File(phone, path);
        // Missing folders are created, so "Music/a.mp3" works; an existing file is overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** Copies what is printed into the log as well */
    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream to;

        TeeStream(PrintStream to) {
            this.to = to;
        }

        public void write(int b) {
            to.write(b);
            // Each byte goes to the console first, then into log under its lock, so tests can read
            // log while the app prints.
            synchronized (log) {
                log.write(b);
            }
        }
    }
}

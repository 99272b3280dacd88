/* Stand-in for the phone's media device: a player whose clock runs while it is started (media time
   in microseconds) and stops at the end of the media, with its duration read from the file (WAV or
   AU header, MP3 frame header and size). It tells its listeners started, stopped, endOfMedia and
   closed, and has a VolumeControl of 0..100. It plays no sound. */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.VolumeControl;

public final class ClockPlayer implements Player, VolumeControl {
    private static final Timer TIMER = new Timer(true);
    private static final int[] MPEG1_L3_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
    private static final int[] MPEG2_L3_KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

    private final String locator;
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long mediaTime;
    private long startedAt;
    private TimerTask end;
    private int level = 100;
    private boolean muted;

    ClockPlayer(String locator, long duration) {
        this.locator = locator;
        this.duration = duration;
    }

    /** The media's length in microseconds, or TIME_UNKNOWN */
    static long readDuration(String locator) throws IOException {
        FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
        try {
            if (!file.exists())
                throw new IOException("no such file " + locator);
            long size = file.fileSize();
            byte[] head = new byte[(int) Math.min(size, 65536)];
            InputStream in = file.openInputStream();
            int read = 0;
            for (int n; read < head.length && (n = in.read(head, read, head.length - read)) > 0;)
                read += n;
            in.close();
            return duration(head, size);
        } finally {
            file.close();
        }
    }

    /**
     * The length comes only from the file's headers and size. An MP3 is timed at the bit rate of
     * its first Layer III frame, so a variable-bit-rate file can get a length that differs from
     * what a decoding player reports. Other MPEG layers get TIME_UNKNOWN.
     */
    static long duration(byte[] b, long size) {
        if (b.length >= 12 && text(b, 0, 4).equals("RIFF") && text(b, 8, 4).equals("WAVE")) {
            long byteRate = 0;
            for (int at = 12; at + 8 <= b.length;) {
                String id = text(b, at, 4);
                long length = le(b, at + 4, 4);
                if (id.equals("fmt ") && at + 20 <= b.length)
                    byteRate = le(b, at + 16, 4);
                else if (id.equals("data") && byteRate > 0)
                    return Math.min(length, size - at - 8) * 1000000L / byteRate;
                at += 8 + (int) length + (int) (length & 1);
            }
        } else if (b.length >= 24 && text(b, 0, 4).equals(".snd")) {
            long offset = be(b, 4), length = be(b, 8), encoding = be(b, 12), rate = be(b, 16), channels = be(b, 20);
            int bytesPerSample = encoding == 3 ? 2 : encoding == 4 ? 3 : encoding == 5 || encoding == 6 ? 4 : encoding == 7 ? 8 : 1;
            if (length == 0xffffffffL)
                length = size - offset;
            if (rate > 0 && channels > 0)
                return length * 1000000L / (rate * channels * bytesPerSample);
        } else {
            int at = 0;
            if (b.length >= 10 && text(b, 0, 3).equals("ID3"))
                at = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            for (; at + 4 <= b.length; at++) {
                if ((b[at] & 0xff) != 0xff || (b[at + 1] & 0xe0) != 0xe0)
                    continue;
                boolean mpeg1 = (b[at + 1] & 0x18) == 0x18;
                int layer = (b[at + 1] >> 1) & 3, index = (b[at + 2] >> 4) & 15;
                if (layer != 1 || index == 0 || index == 15)
                    continue;
                int kbps = (mpeg1 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[index];
                return (size - at) * 8000L / kbps;
            }
        }
        return TIME_UNKNOWN;
    }

    private static String text(byte[] b, int at, int length) {
        return at + length > b.length ? "" : new String(b, at, length);
    }

    private static long le(byte[] b, int at, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--)
            value = value << 8 | (b[at + i] & 0xff);
        return value;
    }

    private static long be(byte[] b, int at) {
        return (long) (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED)
            state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED)
                return;
            if (duration != TIME_UNKNOWN && mediaTime >= duration)
                mediaTime = 0;
            state = STARTED;
            startedAt = System.currentTimeMillis();
            scheduleEnd();
        }
        tell(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state != STARTED)
                return;
            mediaTime = getMediaTime();
            state = PREFETCHED;
            cancelEnd();
        }
        tell(PlayerListener.STOPPED, new Long(mediaTime));
    }

    /**
     * A started player stays STARTED here. In the Player interface, deallocate on a started player
     * stops it first.
     */
    public synchronized void deallocate() {
        if (state == PREFETCHED)
            state = REALIZED;
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED)
                return;
            cancelEnd();
            state = CLOSED;
        }
        tell(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long time) throws MediaException {
        checkOpen();
        if (state == UNREALIZED)
            throw new IllegalStateException();
        mediaTime = Math.max(0, duration == TIME_UNKNOWN ? time : Math.min(time, duration));
        startedAt = System.currentTimeMillis();
        if (state == STARTED)
            scheduleEnd();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        if (state == CLOSED)
            return TIME_UNKNOWN;
        if (state != STARTED)
            return mediaTime;
        long time = mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
        return duration == TIME_UNKNOWN ? time : Math.min(time, duration);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The type is guessed from the locator's file ending, whereas a real player reports the type
     * of the media it has read.
     */
    public String getContentType() {
        String name = locator.toLowerCase();
        return name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".au") ? "audio/basic"
                : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    /**
     * The loop count is ignored, so the media always runs once and ends. In the Player interface,
     * a count of -1 loops without end and a count above one replays the media that many times.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null)
            listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return "VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type) ? this : null;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        tell(PlayerListener.VOLUME_CHANGED, this);
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    private void checkOpen() {
        if (state == CLOSED)
            throw new IllegalStateException("closed");
    }

    private void scheduleEnd() {
        cancelEnd();
        if (duration == TIME_UNKNOWN)
            return;
        end = new TimerTask() {
            public void run() {
                synchronized (ClockPlayer.this) {
                    if (end != this || state != STARTED)
                        return;
                    mediaTime = duration;
                    state = PREFETCHED;
                }
                tell(PlayerListener.END_OF_MEDIA, new Long(duration));
            }
        };
        TIMER.schedule(end, Math.max(0, (duration - getMediaTime()) / 1000));
    }

    private void cancelEnd() {
        if (end != null)
            end.cancel();
        end = null;
    }

    private void tell(String event, Object data) {
        Vector copy = (Vector) listeners.clone();
        for (int i = 0; i < copy.size(); i++)
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
    }
}

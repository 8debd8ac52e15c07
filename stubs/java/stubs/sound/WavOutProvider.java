/*
 * Stand-in for the sound card. These machines have none: Java Sound finds no mixer and no line, so
 * AudioSystem.getSourceDataLine throws. This MixerProvider (registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider) offers one output device whose
 * SourceDataLine plays at the pace of a real card (the buffer drains in real time, so positions
 * move as on a card) and writes every byte it receives to a WAV file, so a run can show that audio
 * really came out.
 *
 * The file is the system property klang.sound.out, default <java.io.tmpdir>/klang-sound-out.wav.
 * Each open starts a fresh file; a line opened while another is open (a mix) writes to the same
 * name with "-2", "-3", ... before ".wav". klang.sound.speed (default 1) runs the clock faster.
 * As on a card, sound goes out as it plays: the file gets it then, at the master gain set then
 * (a control the player sets its volume with), and sound flushed before it played never does.
 * With klang.sound.in naming a WAV file the mixer also offers a capture line (WavInLine) that hears it.
 */
package stubs.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class WavOutProvider extends MixerProvider {
    public static final String NAME = "Klang WAV output";

    static final class Info extends Mixer.Info {
        Info() { super(NAME, "Klang", "Stand-in sound card writing WAV files", "1.0"); }
    }

    static final Info INFO = new Info();
    static final WavMixer MIXER = new WavMixer();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** The file the next line writes to: the configured name, numbered while others are open. */
    static synchronized File fileFor(WavLine line) {
        String base = System.getProperty("klang.sound.out",
                new File(System.getProperty("java.io.tmpdir"), "klang-sound-out.wav").getPath());
        for (int n = 1; ; n++) {
            String name = n == 1 ? base : base.replaceFirst("(\\.wav)?$", "-" + n + ".wav");
            boolean taken = false;
            for (WavLine other : MIXER.open) if (other != line && name.equals(other.path)) taken = true;
            if (!taken) return new File(name);
        }
    }

    static boolean playable(AudioFormat f) {
        return f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) && !f.isBigEndian()
                && f.getSampleSizeInBits() % 8 == 0 && f.getSampleSizeInBits() >= 8
                && f.getSampleSizeInBits() <= 32 && f.getChannels() > 0;
    }

    static final class WavMixer implements Mixer {
        final List<WavLine> open = new ArrayList<>();
        private final DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class,
                new AudioFormat(44100f, 16, 2, true, false));
        private final DataLine.Info inInfo = new DataLine.Info(TargetDataLine.class,
                new AudioFormat(16000f, 16, 1, true, false));

        private boolean capture(Line.Info info) {
            return WavInLine.file() != null && TargetDataLine.class.isAssignableFrom(info.getLineClass());
        }

        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] { lineInfo }; }
        @Override public Line.Info[] getTargetLineInfo() {
            return WavInLine.file() != null ? new Line.Info[] { inInfo } : new Line.Info[0];
        }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) && !capture(info) ? new Line.Info[] { lineInfo } : new Line.Info[0];
        }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) && capture(info) ? new Line.Info[] { inInfo } : new Line.Info[0];
        }

        @Override public boolean isLineSupported(Line.Info info) {
            if (!info.getLineClass().isAssignableFrom(SourceDataLine.class) && !capture(info)) return false;
            if (info instanceof DataLine.Info) {
                for (AudioFormat f : ((DataLine.Info) info).getFormats()) if (!playable(f)) return false;
            }
            return true;
        }

        @Override public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            return capture(info) ? new WavInLine() : new WavLine(this);
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystemNoLimit : 0; }
        private static final int AudioSystemNoLimit = -1;
        @Override public synchronized Line[] getSourceLines() { return open.toArray(new Line[0]); }
        /**
         * Capture lines handed out by getLine are not tracked, so this stays empty even while one
         * is open, unlike Java Sound, where getTargetLines lists the mixer's open target lines.
         */
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Opening and closing the mixer do nothing, and it reports itself open at all times,
         * unlike a Java Sound mixer, whose isOpen is false until open is called and again after
         * close.
         */
        @Override public void open() { }
        @Override public void close() { }
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /** One output line: paced like a card, copying what it receives into a WAV file. */
    static final class WavLine implements SourceDataLine {
        private final WavMixer mixer;
        private final Object lock = new Object();
        private AudioFormat format;
        private int bufferBytes;
        private RandomAccessFile out;
        String path;
        private long dataBytes;
        private boolean running;
        private long written;      // frames received
        private long played;       // frames played before the current run
        private long runFrom;      // nanoTime the current run started
        private long flushes;
        private byte[] queue = new byte[0];  // received, not yet played
        private int queued;                  // bytes in queue
        private long emitted;                // frames played into the file
        private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") { };

        WavLine(WavMixer mixer) { this.mixer = mixer; }

        /** Moves what has played since the last call from the queue into the file, at the gain now. */
        private void emit() {
            if (out == null) return;
            int frame = format.getFrameSize(), size = format.getSampleSizeInBits() / 8;
            int n = (int) Math.min(queued, (playedNow() - emitted) * frame);
            if (n <= 0) return;
            double g = gain.getValue() <= gain.getMinimum() ? 0 : Math.pow(10, gain.getValue() / 20);
            byte[] b = java.util.Arrays.copyOf(queue, n);
            long max = (1L << (size * 8 - 1)) - 1;
            if (g != 1) for (int i = 0; i + size <= n; i += size) {
                long v = 0;
                for (int k = size - 1; k >= 0; k--) v = (v << 8) | (b[i + k] & 0xFF);
                v = (v << (64 - size * 8)) >> (64 - size * 8);
                v = Math.max(-max - 1, Math.min(max, Math.round(v * g)));
                for (int k = 0; k < size; k++) b[i + k] = (byte) (v >> (8 * k));
            }
            try {
                out.seek(44 + dataBytes);
                out.write(b);
                dataBytes += n;
                out.seek(4); out.write(header(dataBytes), 4, 4);
                out.seek(40); out.write(header(dataBytes), 40, 4);
            } catch (IOException e) {
                throw new IllegalStateException("sound output file: " + e.getMessage(), e);
            }
            System.arraycopy(queue, n, queue, 0, queued - n);
            queued -= n;
            emitted += n / frame;
        }

        private static double speed() {
            try { return Math.max(0.01, Double.parseDouble(System.getProperty("klang.sound.speed", "1"))); }
            catch (NumberFormatException e) { return 1; }
        }

        /** Frames the card has played by now; an underrun restarts the clock where the data ends. */
        private long playedNow() {
            if (!running) return played;
            long byClock = played + (long) ((System.nanoTime() - runFrom) / 1e9 * format.getFrameRate() * speed());
            if (byClock >= written) { played = written; runFrom = System.nanoTime(); return written; }
            return byClock;
        }

        @Override public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!playable(format)) throw new IllegalArgumentException("unsupported format: " + format);
            synchronized (lock) {
                if (out != null) return;
                this.format = format;
                int frame = format.getFrameSize();
                int half = (int) (format.getFrameRate() * frame / 2);
                this.bufferBytes = Math.max(frame, (bufferSize > 0 ? bufferSize : half) / frame * frame);
                File file = WavOutProvider.fileFor(this);
                try {
                    File dir = file.getAbsoluteFile().getParentFile();
                    if (dir != null) dir.mkdirs();
                    out = new RandomAccessFile(file, "rw");
                    out.setLength(0);
                    out.write(header(0));
                } catch (IOException e) {
                    throw (LineUnavailableException) new LineUnavailableException("can't write " + file + ": " + e.getMessage()).initCause(e);
                }
                path = file.getPath();
                dataBytes = 0; written = 0; played = 0; running = false; queued = 0; emitted = 0;
            }
            synchronized (mixer) { mixer.open.add(this); }
        }

        @Override public void open(AudioFormat format) throws LineUnavailableException { open(format, -1); }
        @Override public void open() throws LineUnavailableException { open(new AudioFormat(44100f, 16, 2, true, false)); }

        private byte[] header(long data) {
            int ch = format.getChannels(), bits = format.getSampleSizeInBits(), rate = (int) format.getSampleRate();
            int align = ch * bits / 8;
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt((int) (36 + data)).put("WAVE".getBytes());
            b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) ch).putInt(rate)
                    .putInt(rate * align).putShort((short) align).putShort((short) bits);
            b.put("data".getBytes()).putInt((int) data);
            return b.array();
        }

        @Override public int write(byte[] b, int off, int len) {
            int frame;
            synchronized (lock) {
                if (out == null) return 0;
                frame = format.getFrameSize();
                if (len % frame != 0) throw new IllegalArgumentException("not whole frames: " + len);
            }
            int done = 0;
            long flushAt;
            synchronized (lock) { flushAt = flushes; }
            while (done < len) {
                int n;
                synchronized (lock) {
                    // Only a close or a flush ends this wait, not a stop, so a write larger than
                    // the free buffer keeps blocking on a stopped line; in Java Sound a stop also
                    // makes write return the count written so far.
                    if (out == null || flushes != flushAt) break;
                    emit();
                    long room = bufferBytes - (written - playedNow()) * frame;
                    n = (int) Math.min(len - done, Math.max(0, room) / frame * frame);
                    if (n > 0) {
                        if (queue.length < queued + n) queue = java.util.Arrays.copyOf(queue, Math.max(queued + n, bufferBytes));
                        System.arraycopy(b, off + done, queue, queued, n);
                        queued += n;
                        written += n / frame;
                        done += n;
                        continue;
                    }
                }
                try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            return done;
        }

        @Override public void drain() {
            while (true) {
                // On a stopped line this returns at once even with data queued, unlike Java Sound,
                // where drain on a stopped line that has queued data blocks until the line runs
                // and its queue empties.
                synchronized (lock) { emit(); if (out == null || !running || playedNow() >= written) return; }
                try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }

        @Override public void flush() { synchronized (lock) { if (out != null) { emit(); written = playedNow(); queued = 0; flushes++; } } }
        @Override public void start() { synchronized (lock) { if (!running && out != null) { running = true; runFrom = System.nanoTime(); } } }
        @Override public void stop() { synchronized (lock) { if (running) { emit(); played = playedNow(); running = false; } } }
        @Override public boolean isRunning() { synchronized (lock) { return running; } }
        @Override public boolean isActive() { synchronized (lock) { return running && playedNow() < written; } }
        @Override public AudioFormat getFormat() { synchronized (lock) { return format != null ? format : new AudioFormat(44100f, 16, 2, true, false); } }
        @Override public int getBufferSize() { return bufferBytes; }
        @Override public int available() { synchronized (lock) { return out == null ? 0 : (int) Math.max(0, bufferBytes - (written - playedNow()) * format.getFrameSize()); } }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getLongFramePosition() { synchronized (lock) { emit(); return out == null ? played : playedNow(); } }
        @Override public long getMicrosecondPosition() { synchronized (lock) { return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); } }
        @Override public float getLevel() { return AudioSystemNotSpecified; }
        private static final float AudioSystemNotSpecified = -1f;

        @Override public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, getFormat()); }

        @Override public void close() {
            synchronized (lock) {
                if (out == null) return;
                emit();
                played = playedNow();
                running = false;
                try { out.close(); } catch (IOException ignored) { }
                out = null;
                flushes++;
            }
            synchronized (mixer) { mixer.open.remove(this); }
        }

        @Override public boolean isOpen() { synchronized (lock) { return out != null; } }
        @Override public Control[] getControls() { return new Control[] { gain }; }
        @Override public boolean isControlSupported(Control.Type control) { return control == FloatControl.Type.MASTER_GAIN; }
        @Override public Control getControl(Control.Type control) {
            if (!isControlSupported(control)) throw new IllegalArgumentException("no " + control);
            return gain;
        }
        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP LineEvent ever reaches them,
         * unlike Java Sound lines, which send these events to registered listeners.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}

/*
 * Stand-in for the microphone, part of the sound-card stand-in (WavOutProvider): these machines
 * have none. The mixer's capture line (TargetDataLine) hears the WAV file named by the system
 * property klang.sound.in, converted to the format the line is opened with, at the pace of a real
 * card (a read waits until that much sound has come in; klang.sound.speed runs the clock faster).
 * After the file's end it hears silence, as a microphone in a quiet room does. Each open starts the
 * file again. Without the property the mixer offers no capture line.
 */
package stubs.sound;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

final class WavInLine implements TargetDataLine {
    private final Object lock = new Object();
    private AudioFormat format;
    private int bufferBytes;
    private AudioInputStream in;
    private boolean ended;
    private boolean running;
    private long taken;        // frames handed out
    private long heard;        // frames heard before the current run
    private long runFrom;      // nanoTime the current run started

    /** The file the capture line hears, or null when none is named. */
    static String file() { return System.getProperty("klang.sound.in"); }

    private static double speed() {
        try { return Math.max(0.01, Double.parseDouble(System.getProperty("klang.sound.speed", "1"))); }
        catch (NumberFormatException e) { return 1; }
    }

    private long heardNow() {
        if (!running) return heard;
        return heard + (long) ((System.nanoTime() - runFrom) / 1e9 * format.getFrameRate() * speed());
    }

    @Override public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (!WavOutProvider.playable(format)) throw new IllegalArgumentException("unsupported format: " + format);
        synchronized (lock) {
            if (in != null) return;
            String name = file();
            if (name == null) throw new LineUnavailableException("no klang.sound.in file");
            try {
                in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(name)));
            } catch (Exception e) {
                throw (LineUnavailableException) new LineUnavailableException("can't read " + name + ": " + e.getMessage()).initCause(e);
            }
            this.format = format;
            int frame = format.getFrameSize();
            int half = (int) (format.getFrameRate() * frame / 2);
            bufferBytes = Math.max(frame, (bufferSize > 0 ? bufferSize : half) / frame * frame);
            ended = false; running = false; taken = 0; heard = 0;
        }
    }

    @Override public void open(AudioFormat format) throws LineUnavailableException { open(format, -1); }
    @Override public void open() throws LineUnavailableException { open(new AudioFormat(16000f, 16, 1, true, false)); }

    /** Waits until [len] bytes have come in (or the line stops), then hands them out. */
    @Override public int read(byte[] b, int off, int len) {
        int frame;
        synchronized (lock) {
            if (in == null) return 0;
            frame = format.getFrameSize();
            if (len % frame != 0) throw new IllegalArgumentException("not whole frames: " + len);
        }
        int done = 0;
        while (done < len) {
            synchronized (lock) {
                if (in == null) break;
                long ready = heardNow() - taken;
                int n = (int) Math.min(len - done, Math.max(0, ready) * frame);
                if (n > 0) {
                    fill(b, off + done, n);
                    taken += n / frame;
                    done += n;
                    continue;
                }
                if (!running) break;
            }
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        return done;
    }

    /** Copies [n] bytes of the file into [b], silence once it has ended. */
    private void fill(byte[] b, int off, int n) {
        int got = 0;
        while (!ended && got < n) {
            int r;
            try { r = in.read(b, off + got, n - got); } catch (IOException e) { r = -1; }
            if (r < 0) ended = true; else got += r;
        }
        Arrays.fill(b, off + got, off + n, (byte) 0);
    }

    @Override public void drain() { }
    /** Drops what has come in and not been read. */
    @Override public void flush() {
        synchronized (lock) {
            if (in == null) return;
            int n = (int) Math.max(0, heardNow() - taken) * format.getFrameSize();
            fill(new byte[n], 0, n);
            taken += n / format.getFrameSize();
        }
    }
    @Override public void start() { synchronized (lock) { if (!running && in != null) { running = true; runFrom = System.nanoTime(); } } }
    @Override public void stop() { synchronized (lock) { if (running) { heard = heardNow(); running = false; } } }
    @Override public boolean isRunning() { synchronized (lock) { return running; } }
    @Override public boolean isActive() { return isRunning(); }
    @Override public AudioFormat getFormat() { synchronized (lock) { return format != null ? format : new AudioFormat(16000f, 16, 1, true, false); } }
    @Override public int getBufferSize() { return bufferBytes; }
    @Override public int available() { synchronized (lock) { return in == null ? 0 : (int) Math.min(bufferBytes, Math.max(0, heardNow() - taken) * format.getFrameSize()); } }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public long getLongFramePosition() { synchronized (lock) { return taken; } }
    @Override public long getMicrosecondPosition() { synchronized (lock) { return format == null ? 0 : (long) (taken * 1e6 / format.getFrameRate()); } }
    @Override public float getLevel() { return -1f; }
    @Override public Line.Info getLineInfo() { return new DataLine.Info(TargetDataLine.class, getFormat()); }

    @Override public void close() {
        synchronized (lock) {
            if (in == null) return;
            running = false;
            try { in.close(); } catch (IOException ignored) { }
            in = null;
        }
    }

    @Override public boolean isOpen() { synchronized (lock) { return in != null; } }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}

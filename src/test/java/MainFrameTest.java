/*
 * Drives the main window the way a user would: helpers deliver mouse clicks, typed keys and
 * scrollbar moves straight to the components' listeners, and a stub file dialog supplies the save
 * location. Each test builds a fresh frame, disposes it afterwards, and checks the tempo texts,
 * the beat counter, the status line and the exact bytes of the written MIDI file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainFrameTest {

    /** The save dialog a user would answer: no window, just the folder and name chosen. */
    static class ChosenDialog extends FileDialog {
        String directory;
        String file;

        ChosenDialog(Frame owner, String directory, String file) {
            super(owner);
            this.directory = directory;
            this.file = file;
        }

        /**
         * Doing nothing means showing the dialog returns at once instead of blocking, and the
         * preset values are what getDirectory and getFile report.
         */
        public void setVisible(boolean b) {
        }

        public String getDirectory() {
            return directory;
        }

        public String getFile() {
            return file;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainFrame frame;

    @Before
    public void setUp() throws Exception {
        frame = new MainFrame();
        frame.initComponents();
    }

    @After
    public void tearDown() {
        frame.dispose();
    }

    /**
     * Component.dispatchEvent delivers the click synchronously, so its effects can be checked as
     * soon as this returns; the click lands at (1, 1) with a click count of one.
     */
    void click(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
    }

    /** Key events reach a button only through the focus owner, which needs a window manager here. */
    void type(char c) {
        KeyEvent e = new KeyEvent(frame.BeatBtn, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c);
        for (KeyListener l : frame.BeatBtn.getKeyListeners()) {
            l.keyTyped(e);
        }
    }

    /**
     * Scrollbar.setValue fires no AdjustmentEvent by itself, so one is dispatched carrying the
     * value as clamped to the scrollbar's range.
     */
    void scrollTo(int value) {
        frame.IBPMSetScroll.setValue(value);
        frame.IBPMSetScroll.dispatchEvent(new AdjustmentEvent(frame.IBPMSetScroll,
            AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, frame.IBPMSetScroll.getValue()));
    }

    /**
     * Installs a dialog answering with the given folder and tempo.mid, presses MIDI output and
     * returns where the file should appear; callers pass a directory ending in a separator.
     */
    File chooseAndOutput(String directory) {
        frame.fDialog = new ChosenDialog(frame, directory, "tempo.mid");
        click(frame.MIDIOutBtn);
        return new File(directory, "tempo.mid");
    }

    @Test
    public void initialBpmComesFromTheScrollbar() {
        // The scrollbar starts at 120 BPM, and out-of-range values are clamped so the text shows
        // 999 and 1.
        assertEquals(120, frame.IBPMSetScroll.getValue());
        scrollTo(5000);
        assertEquals("999", frame.IBPMText.getText());
        scrollTo(0);
        assertEquals("1", frame.IBPMText.getText());
        scrollTo(90);
        assertEquals("90", frame.IBPMText.getText());

        // With no earlier tap there is no interval, so the first beat reports the initial BPM of
        // 90.
        click(frame.BeatBtn);
        assertEquals("90", frame.RBPMText.getText());
        assertEquals("Average BPM :90 || Beat : 1", frame.Debug.getText());
    }

    @Test
    public void beatsShowTheirTempoAndEnterTaps() throws Exception {
        long start = System.currentTimeMillis();
        click(frame.BeatBtn);
        Thread.sleep(300);
        click(frame.BeatBtn);
        long elapsed = System.currentTimeMillis() - start;
        // getTempo gives microseconds per beat, so 60000000 divided by it is beats per minute;
        // after a 300 ms pause the tempo lies between 300000 and the elapsed time in microseconds,
        // e.g. 310000 gives 193 BPM.
        int real = 60000000 / frame.beat.getTempo(1);
        assertTrue(frame.beat.getTempo(1) >= 300000 && frame.beat.getTempo(1) <= elapsed * 1000);
        assertEquals(String.valueOf(real), frame.RBPMText.getText());
        // The average blends the first beat's initial 120 with the measured tempo, e.g. (120 +
        // 193) / 2 = 156.
        assertEquals("Average BPM :" + (120 + real) / 2 + " || Beat : 2", frame.Debug.getText());

        // Enter counts as a beat, raising the counter to 3, while other characters are ignored.
        type('\n');
        assertEquals(3, frame.beat.getBeat());
        type('a');
        assertEquals(3, frame.beat.getBeat());
    }

    @Test
    public void resetStartsANewRunFromTheInitialBpm() {
        scrollTo(200);
        click(frame.BeatBtn);
        click(frame.BeatBtn);
        // Reset restores the default texts and scrollbar value and clears the beats, so the next
        // first beat uses 120 rather than the earlier 200.
        click(frame.ResetBtn);
        assertEquals("120", frame.IBPMText.getText());
        assertEquals("0", frame.RBPMText.getText());
        assertEquals("Bil Ver.1.00 / (C) 2002 Kanrei", frame.Debug.getText());
        assertEquals(120, frame.IBPMSetScroll.getValue());
        assertEquals(0, frame.beat.getBeat());

        click(frame.BeatBtn);
        assertEquals("120", frame.RBPMText.getText());
        assertEquals("Average BPM :120 || Beat : 1", frame.Debug.getText());
    }

    @Test
    public void midiOutWritesTheTempoMap() throws Exception {
        String directory = folder.getRoot().getPath() + File.separator;
        // With no beats recorded, output refuses and writes no file.
        chooseAndOutput(directory);
        assertEquals("Cannot OUTPUT : No Data.", frame.Debug.getText());
        assertEquals(0, folder.getRoot().list().length);

        click(frame.BeatBtn);
        click(frame.BeatBtn);
        click(frame.BeatBtn);
        // A null file name, as from a cancelled dialog, must leave the folder empty.
        frame.fDialog = new ChosenDialog(frame, directory, null);
        click(frame.MIDIOutBtn);
        assertEquals(0, folder.getRoot().list().length);

        File written = chooseAndOutput(directory);
        assertEquals("Output succeeded.", frame.Debug.getText());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Standard MIDI file header: format 1, one track, 480 ticks per quarter note (0x01E0),
        // then a 70-byte track: 14 for the name, 20 for the text, 8 for the time signature, 8 for
        // each of three tempo events and 4 for end of track.
        expected.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 1, 0x01, (byte) 0xE0,
            'M', 'T', 'r', 'k', 0, 0, 0, 70});
        expected.write(new byte[] {0, (byte) 0xFF, 0x03, 10});
        expected.write("Tempo Data".getBytes("US-ASCII"));
        expected.write(new byte[] {0, (byte) 0xFF, 0x02, 16});
        expected.write("Generated by Bil".getBytes("US-ASCII"));
        // Time signature 4/4, 24 MIDI clocks per metronome click, eight 32nd notes per quarter.
        expected.write(new byte[] {0, (byte) 0xFF, 0x58, 4, 4, 2, 24, 8});
        // Delta 0x8F 0x00 is variable-length 15 * 128 = 1920 ticks, four quarters at 480, before a
        // tempo of 0x07A120 = 500000 microseconds, i.e. 120 BPM.
        expected.write(new byte[] {(byte) 0x8F, 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        // Three clicks give tempos 1 and 2, each one quarter later: 0x83 0x60 is 3 * 128 + 96 =
        // 480 ticks, and the microseconds go out as three big-endian bytes.
        for (int i = 1; i < 3; i++) {
            int us = frame.beat.getTempo(i);
            expected.write(new byte[] {(byte) 0x83, 0x60, (byte) 0xFF, 0x51, 3,
                (byte) (us >> 16), (byte) (us >> 8), (byte) us});
        }
        expected.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(written.toPath()));

        // A nonexistent subfolder makes the write fail, so the exception text appears in the
        // status line and no file is created.
        File missing = chooseAndOutput(directory + "missing" + File.separator);
        assertTrue(frame.Debug.getText().startsWith("java.io.FileNotFoundException"));
        assertFalse(missing.exists());
    }
}

/*
 * Checks that the entry point leaves a visible frame with the expected title and an icon image, by
 * scanning every AWT frame the program has created.
 */
import static org.junit.Assert.assertNotNull;

import java.awt.Frame;

import org.junit.Test;

public class BilTest {

    @Test
    public void mainShowsTheWindowWithItsIcon() throws Exception {
        Bil.main(new String[0]);
        Frame shown = null;
        // If several frames match, the last one scanned is kept.
        for (Frame f : Frame.getFrames()) {
            if ("Bil - MIDI Conductor".equals(f.getTitle()) && f.isVisible()) {
                shown = f;
            }
        }
        try {
            assertNotNull(shown);
            assertNotNull(shown.getIconImage());
        }
        finally {
            // Disposing in finally closes the window even when an assertion fails.
            if (shown != null) {
                shown.dispose();
            }
        }
    }
}

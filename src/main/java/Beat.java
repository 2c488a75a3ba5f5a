/*
 * Records the gap between successive taps as microseconds per beat and turns it into beats per
 * minute; add stores one gap per call, resetData clears the list and the count, and the getters
 * read the gaps back.
 */
import java.util.ArrayList;
import java.util.Date;

public class Beat {
    ArrayList data = new ArrayList(500);
    Date now;
    Date pre;
    int beat = 0;

    public Beat() {
    }

    /**
     * With startflag false, add only stamps now and takes the gap from initbpm, returning "0".
     * Later calls need now to be set already, raise the gap to at least 1 ms, and turn 500 ms into
     * 500000 µs and "120".
     */
    public String add(boolean startflag, long initbpm) {
        long d = 0;
        long us;
        long bpm = 0;
        if (startflag == true) {
            pre = (Date) now.clone();
            now = new Date();
            d = now.getTime() - pre.getTime();
            if (d < 1)
                d = 1;
            us = (d * 1000);
            bpm = 60000000 / us;
        }
        else {
            now = new Date();
            us = (60000000 / initbpm);
        }
        data.add(new Integer((int) us));
        beat++;
        return Long.toString(bpm);
    }
    public void resetData() {
        data.clear();
        beat = 0;
    }

    public String debugString() {
        int x = data.size() - 1;
        return data.get(x).toString();
    }

    public int getBeat() {
        return beat;
    }

    public int getTempo(int x) {
        return ((Integer) data.get(x)).intValue();
    }

    public String getAveBpm() {
        int t = 0;
        // The average is taken over per-beat BPM values with integer division, and data must not
        // be empty.
        for (int i = 0; i < data.size(); i++) {
            t = t + (60000000 / ((Integer) data.get(i)).intValue());
        }
        return Integer.toString(t / data.size());
    }

}

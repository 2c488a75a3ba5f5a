/*
 * Builds a fixed-layout AWT window for tapping a tempo. Each Beat click, or Enter typed on the
 * Beat button, passes one tap to the shared Beat object, and startflag picks the seeding path for
 * the first tap. Reset puts the fields and that state back to their defaults. MIDI Out writes a
 * one-track Standard MIDI File with one set-tempo event per recorded tap.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;

public class MainFrame extends Frame {
    Label       IBPMLabel   = new Label();
    Label       RBPMLabel   = new Label();
    TextField   IBPMText    = new TextField();
    TextField   RBPMText    = new TextField();
    Scrollbar   IBPMSetScroll   = new Scrollbar();
    Button      BeatBtn     = new Button();
    Button      ResetBtn    = new Button();
    Button      MIDIOutBtn  = new Button();
    Button      CloseBtn    = new Button();
    Label       Debug       = new Label();
    Beat        beat        = new Beat();
    /**
     * The dialog is created in the constructor because it needs this frame as its owner.
     */
    FileDialog  fDialog;
    String      version     = "Bil Ver.1.00 / (C) 2002 Kanrei";
    /**
     * This stays false until the first tap. While it is false, Beat.add uses the initial BPM in
     * place of a measured gap.
     */
    boolean     startflag   = false;
    /**
     * This guards addNotify so the inset shift is applied only once.
     */
    private boolean mShown  = false;

    public MainFrame() {
        super();
        fDialog = new FileDialog(this, "MIDIファイルの保存", FileDialog.SAVE);
    }

    public void initComponents() throws Exception {
        Image img = getToolkit().getImage( ClassLoader.getSystemResource("bil.gif") );
        IBPMLabel.setVisible(true);
        IBPMLabel.setLocation(new Point(10, 10));
        IBPMLabel.setText("Initial BPM");
        IBPMLabel.setSize(new Dimension(60, 20));
        RBPMLabel.setVisible(true);
        RBPMLabel.setLocation(new Point(10, 40));
        RBPMLabel.setText("Real BPM");
        RBPMLabel.setSize(new Dimension(60, 20));
        IBPMText.setLocation(new Point(80, 10));
        IBPMText.setForeground(SystemColor.windowText);
        IBPMText.setVisible(true);
        IBPMText.setEnabled(false);
        IBPMText.setText("120");
        IBPMText.setSize(new Dimension(30, 20));
        IBPMText.setBackground(SystemColor.window);
        RBPMText.setLocation(new Point(80, 40));
        RBPMText.setForeground(SystemColor.windowText);
        RBPMText.setVisible(true);
        RBPMText.setEnabled(false);
        RBPMText.setText("0");
        RBPMText.setSize(new Dimension(30, 20));
        RBPMText.setBackground(SystemColor.window);
        IBPMSetScroll.setLocation(new Point(120, 10));
        IBPMSetScroll.setVisible(true);
        IBPMSetScroll.setOrientation(Scrollbar.HORIZONTAL);
        IBPMSetScroll.setSize(new Dimension(110, 20));
        // A minimum of 1 keeps the initial BPM from reaching 0, which Beat.add divides by. With
        // AWT's default visible amount of 10, the highest value a user can reach is 1009 - 10 =
        // 999.
        IBPMSetScroll.setMinimum(1);
        // The maximum is still the default 100 at this point, so this value is clamped to 90. The
        // later setValue(120) is what actually restores 120.
        IBPMSetScroll.setValue(120);
        IBPMSetScroll.setMaximum(1009);  
        
        BeatBtn.setVisible(true);
        BeatBtn.setForeground(SystemColor.controlText);
        BeatBtn.setLabel("Beat");
        BeatBtn.setLocation(new Point(120, 40));
        BeatBtn.setSize(new Dimension(50, 20));
        ResetBtn.setVisible(true);
        ResetBtn.setForeground(SystemColor.controlText);
        ResetBtn.setLabel("Reset");
        ResetBtn.setLocation(new Point(180, 40));
        ResetBtn.setSize(new Dimension(50, 20));
        MIDIOutBtn.setVisible(true);
        MIDIOutBtn.setForeground(SystemColor.controlText);
        MIDIOutBtn.setLabel("MIDI Out");
        MIDIOutBtn.setLocation(new Point(10, 70));
        MIDIOutBtn.setSize(new Dimension(160, 20));
        CloseBtn.setVisible(true);
        CloseBtn.setForeground(SystemColor.controlText);
        CloseBtn.setLabel("Close");
        CloseBtn.setLocation(new Point(180, 70));
        CloseBtn.setSize(new Dimension(50, 20));
        Debug.setBackground(Color.black);
        Debug.setFont(new Font("Monospaced", Font.PLAIN, 12));
        Debug.setVisible(true);
        Debug.setForeground(Color.cyan);
        Debug.setLocation(new Point(10, 100));
        Debug.setText("Bil Ver.1.00 / (C) 2002 Kanrei");
        Debug.setSize(new Dimension(220, 20));
        setLocation(new Point(0, 0));
        setForeground(SystemColor.controlText);
        setIconImage(img);
        setBackground(SystemColor.control);
        // With no layout manager, every child keeps the location and size set above.
        setLayout(null);
        setTitle("Bil - MIDI Conductor");
        add(IBPMLabel);
        add(RBPMLabel);
        add(IBPMText);
        add(RBPMText);
        add(IBPMSetScroll);
        add(BeatBtn);
        add(ResetBtn);
        add(MIDIOutBtn);
        add(CloseBtn);
        add(Debug);
        setSize(new Dimension(248, 158));
        IBPMSetScroll.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                IBPMSetScrollAdjustmentValueChanged(e);
            }
        });
        BeatBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                BeatBtnMouseClicked(e);
            }
        });
        ResetBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                ResetBtnMouseClicked(e);
            }
        });
        MIDIOutBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                MIDIOutBtnMouseClicked(e);
            }
        });
        CloseBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                CloseBtnMouseClicked(e);
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });
        IBPMSetScroll.setValue(120);
        BeatBtn.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                BeatBtnKeyTyped(e);
            }
        });
    }

    /**
     * Child positions are measured from the frame's outer corner, so each one is pushed down by
     * the top inset (the title bar) once the peer exists. mShown keeps a second addNotify from
     * shifting them again.
     */
    public void addNotify() {
        super.addNotify();
        if (mShown)
            return;

        Insets    insets     = getInsets();
        Component aComponent = null;

        Component[] children = getComponents();

        for (int i = 0; i < children.length; i++) {
            aComponent = children [i];

            Point location  = aComponent.getLocation();

            location.move(location.x, location.y + insets.top);
            aComponent.setLocation(location);
        }
        mShown = true;
    }

    void thisWindowClosing(WindowEvent e) {
        this.setVisible(false);
        this.dispose();
        System.exit(0);
    }

    /**
     * This mirrors the scrollbar into the text field, which actBeat parses as the initial BPM.
     */
    public void IBPMSetScrollAdjustmentValueChanged(AdjustmentEvent e) {
        IBPMText.setText(String.valueOf(IBPMSetScroll.getValue()));
    }

    public void BeatBtnMouseClicked(MouseEvent e) {
        actBeat();
 
     }

    public void BeatBtnKeyTyped(KeyEvent e) {
        // Typing Enter while the Beat button has focus counts as a tap, the same as a click.
        if (e.getKeyChar() == KeyEvent.VK_ENTER) {
            actBeat();
        }
    }
    
    public void ResetBtnMouseClicked(MouseEvent e) {
        actReset();
    }
    
    public void CloseBtnMouseClicked(MouseEvent e) {
        actClose();
    }
    
    public void MIDIOutBtnMouseClicked(MouseEvent e) {
        actMIDIOut();
    }
    
    
    /**
     * On the first tap Beat returns "0", so the field is overwritten with the initial BPM. Later
     * taps show the measured rate: taps 250 ms apart display 240.
     */
    public void actBeat() {
        RBPMText.setText(beat.add(startflag, Long.parseLong(IBPMText.getText())));
        if (startflag == false) {
            startflag = true;
            RBPMText.setText(IBPMText.getText());
        }
        // The average includes the first interval, which came from the initial BPM.
        Debug.setText("Average BPM :" + beat.getAveBpm() + " || Beat : " + beat.getBeat());
    }

    /**
     * Clearing startflag makes the next tap start a new sequence from the initial BPM.
     */
    public void actReset() {
        IBPMText.setText("120");
        RBPMText.setText("0");
        Debug.setText(version);
        IBPMSetScroll.setValue(120);
        startflag = false;
        beat.resetData();
    }

    /**
     * The file is written as the MThd header (format 1, one track, 480 ticks per quarter note),
     * then the MTrk tag, a 4-byte track length, track name and text meta events, a 4/4 time
     * signature, one tempo event per tap, and end-of-track.
     */
    public void actMIDIOut() {
        //MIDIファイルヘッダ
        byte MThd[] = {'M','T','h','d',
            0x00,0x00,0x00,0x06,         //header length
            0x00,0x01,                   //midi file format 1
            0x00,0x01,                   //number of tracks
            0x01,(byte) 0xE0};            //time division(480)
        //MTrk Chank Head
        byte MTrkHead[] = {'M','T','r','k'};
        //トラック情報
        byte MTrkTitle[] = {0x00,(byte) 0xFF,0x03,0x0A,'T','e','m','p','o',' ','D','a','t','a'};
        byte MTrkText[] = {0x00,(byte) 0xFF,0x02,0x10,'G','e','n','e','r','a','t','e','d',' ','b','y',' ','B','i','l'};
        // Meta FF 58 gives 4 beats over 2^2, 24 MIDI clocks per click, and 8 thirty-seconds per
        // quarter note.
        byte MTrkTimeSig[] = {0x00,(byte) 0xFF,0x58,0x04,0x04,0x02,0x18,0x08};
        // Variable-length delta 8F 00 is (0x0F << 7) + 0 = 1920 ticks, which is one 4/4 bar at 480
        // ticks. So the first tempo change lands after a bar.
        byte MTrkTempPre[] = {(byte) 0x8F,0x00};
        // Delta 83 60 is (3 << 7) + 0x60 = 480 ticks, so each later tempo change follows one
        // quarter note after the previous one.
        byte MTrkTempPre2[] = {(byte) 0x83,0x60};
        // Meta FF 51 with length 3 is set-tempo. It is followed by microseconds per quarter note.
        byte MTrkTempV[] = {(byte) 0xFF,0x51,0x03};
        // End-of-track with delta 0, which must close every MTrk chunk.
        byte MTrkTail[] = {0x00,(byte) 0xFF,0x2F,0x00};

        if (beat.getBeat() == 0) {
            Debug.setText("Cannot OUTPUT : No Data.");
        }
        else {
            fDialog.setDirectory("");
            fDialog.setFile("tempo.mid");
            // The dialog is modal, so execution waits here. getFile returns null if the user
            // cancels.
            fDialog.setVisible(true);
            // dialog was cancelled
            if (fDialog.getFile() == null) {
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(
                fDialog.getDirectory() + fDialog.getFile())) {

                fos.write(MThd);
                fos.write(MTrkHead);
                // Each tap event is 2 delta bytes, 3 meta header bytes and 3 tempo bytes, 8 in
                // all. Both delta arrays are 2 bytes long, so MTrkTempPre stands for both. The
                // fixed parts add 14 + 20 + 8 + 4 = 46, so three taps give 70.
                int length = MTrkTitle.length + MTrkText.length + MTrkTimeSig.length +
                (MTrkTempPre.length + MTrkTempV.length + 3) * beat.getBeat()+MTrkTail.length;
                int j = 0;
                byte   byteval[] = new byte[4];
                // The length is written big-endian with shifts 24, 16, 8 and 0, so 70 becomes 00
                // 00 00 46.
                for(int i=24;i>-1;i-=8) {
                    byteval[j++] = (byte) (length >> i);
                }
                fos.write(byteval);
                fos.write(MTrkTitle);
                fos.write(MTrkText);
                fos.write(MTrkTimeSig);

                for(int i=0;i < beat.getBeat();i++) {
                    if(i == 0) {
                        fos.write(MTrkTempPre);
                    }
                    else {
                        fos.write(MTrkTempPre2);
                    }
                    fos.write(MTrkTempV);
                    int val = beat.getTempo(i);
                    j = 0;
                    byte byteTempo[] = new byte[3];
                    // Tempo is written as a 3-byte big-endian value. For example, 500000 µs (120
                    // BPM) becomes 07 A1 20.
                    for(int k=16;k>-1;k-=8) {
                        byteTempo[j++] = (byte) (val >>> k);
                    }
                    fos.write(byteTempo);
                }
                fos.write(MTrkTail);
                fos.close();
                Debug.setText("Output succeeded.");
            }
            catch(Exception e) {
                // Any I/O or other exception is shown in the status label rather than thrown.
                Debug.setText(String.valueOf(e));
            }
        }

    }
    
    /**
     * This shuts down the JVM, not just the window, the same as closing the window from its frame.
     */
    public void actClose() {
        this.setVisible(false);
        this.dispose();
        System.exit(0);
    }
}

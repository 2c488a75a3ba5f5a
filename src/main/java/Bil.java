/**
 * Entry point that builds the main window, initialises its components and shows it.
 */
public class Bil {
    public static void main(String[] args) throws Exception {
        MainFrame frame = new MainFrame();
        frame.initComponents();
        frame.setVisible(true);
    }
}

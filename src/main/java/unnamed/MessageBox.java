package unnamed;

import java.io.IOException;
import java.util.Vector;

/** A text file shown in a box; scripts wait while it is visible. */
public final class MessageBox {
    public Vector lines = new Vector();
    public boolean visible;

    /** A missing file leaves the box empty. */
    public void load(String name) {
        try {
            this.lines = FileUtil.readLines(name);
        } catch (IOException e) {
            this.lines = new Vector();
        }
    }

    public void reset() {
        this.visible = true;
    }
}

package unnamed;

/** Something shown on the map until it is stopped, found by its label. */
public class Effect {
    public String label;
    public boolean playing = true;

    public void stop() {
        this.playing = false;
    }
}

package unnamed;

/**
 * Stand-in for the sound player. There is no audio device here: it keeps its state and plays
 * nothing.
 */
public final class Loader {
    public String name;
    public int mode;
    public boolean playing;
    public boolean released;

    public Loader(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    public void start() {
        this.playing = true;
    }

    public void stop() {
        this.playing = false;
    }

    public void release() {
        this.released = true;
    }
}

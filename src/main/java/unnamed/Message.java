package unnamed;

/** A speaker, or a notice waiting in GameState.messageQueue. */
public final class Message {
    public String title;

    public Message(String title) {
        this.title = title;
    }
}

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages said in one chat room (segment).
 */
public class ChatRoom implements Serializable {

    /**
     * The version id is fixed because the room is the segment's state, returned at shutdown and
     * given back at resume.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<String> messages = new ArrayList<String>();

    public ChatRoom(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void addNewMessage(String msg) {
        messages.add(msg);
    }

    public synchronized List<String> getMessages() {
        // This returns a copy, so callers can read it while other threads add messages.
        return new ArrayList<String>(messages);
    }
}

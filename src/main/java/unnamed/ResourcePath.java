package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A resource on the classpath, read when it is named. */
public final class ResourcePath {
    public String path;
    public byte[] data;

    public ResourcePath(String path) {
        this.path = path;
        try {
            DataInputStream in = FileUtil.open(path);
            this.data = in.readAllBytes();
            in.close();
        } catch (IOException e) {
            // A missing resource is never ready.
        }
    }

    public boolean isReady() {
        return this.data != null;
    }
}

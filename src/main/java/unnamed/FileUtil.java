package unnamed;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

public final class FileUtil {
    private static Random random = new Random();

    /** Opens a resource on the classpath; a path with no leading slash starts at its root. */
    public static DataInputStream open(String path) throws IOException {
        InputStream in = FileUtil.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null) {
            throw new FileNotFoundException(path);
        }

        return new DataInputStream(in);
    }

    /** The trimmed lines of a UTF-8 text resource, blank ones left out. */
    public static Vector readLines(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(open(path), "UTF-8"));
        Vector lines = new Vector();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() > 0) {
                lines.addElement(line.trim());
            }
        }

        reader.close();
        return lines;
    }

    public static int random() {
        return random.nextInt() >>> 1;
    }

    /** From min to max, both included. */
    public static int randomBetween(int min, int max) {
        return min + random() % (max - min + 1);
    }
}

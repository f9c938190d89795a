/*
 * Serializes one object to a file and reads it back with Java object streams. Each call opens and
 * closes its own stream through try-with-resources, and neither call throws: a failure is printed
 * and becomes a null result or a skipped write.
 */
package app.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of one object to and from a file.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns null when the file cannot be read or holds no readable object.
     */
    public static Object readObjectFromFile(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The output stream replaces any earlier content. An IOException is only printed, so the
     * caller cannot tell that the write failed.
     */
    public static void writeObjectToFile(Object object, File file) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

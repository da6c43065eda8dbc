package so.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers. */
public final class FileUtil {

    private FileUtil() {
    }

    /** Copies a file, replacing the target. */
    public static void copyFile(File from, File to) throws IOException {
        // Without REPLACE_EXISTING an existing target would raise FileAlreadyExistsException.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Skips exactly n bytes, or throws EOFException when the stream ends first. */
    public static void skip(InputStream in, long n) throws IOException {
        // Zero or negative n skips nothing.
        in.skipNBytes(n);
    }
}

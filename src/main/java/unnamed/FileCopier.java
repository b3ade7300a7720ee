package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;

public final class FileCopier {
    /** Copies source to a target that must not exist yet; the int is the callers' defaults mask. */
    public static File copy(File source, File target, int defaults) throws IOException {
        if (target.exists()) {
            throw new FileAlreadyExistsException(target.getPath());
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            StreamCopier.copy(in, out);
        }
        return target;
    }
}

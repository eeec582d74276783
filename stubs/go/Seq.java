package go;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the gomobile runtime (not available here). touch() loads the native library
 * libgojni (this project's stand-in, stubs/native/gojni.c) from java.library.path. A library can
 * belong to one class loader only, so each loader gets its own copy of the file.
 */
public abstract class Seq {

    private static boolean sLoaded;

    public static synchronized void touch() {
        if (sLoaded) return;
        String name = System.mapLibraryName("gojni");
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir, name);
            if (!lib.isFile()) continue;
            try {
                File copy = File.createTempFile("gojni", name);
                copy.deleteOnExit();
                Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
                sLoaded = true;
                return;
            } catch (IOException e) {
                throw new UnsatisfiedLinkError("cannot copy " + lib + ": " + e.getMessage());
            }
        }
        throw new UnsatisfiedLinkError("no " + name + " in java.library.path");
    }
}

// Stand-in for Karate's FileUtils (the host, not used here): only the members karate-grpc calls.
package com.intuit.karate;

import java.io.File;
import java.nio.file.Files;

public class FileUtils {

    public static final File WORKING_DIR = new File("").getAbsoluteFile();

    public static String toString(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}

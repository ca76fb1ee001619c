// Stand-in for Karate's ResourceUtils (the host, not used here): "classpath:" paths, and paths relative to a folder.
package com.intuit.karate.resource;

import java.io.File;
import java.net.URL;

public class ResourceUtils {

    public static Resource getResource(File workingDir, String path) {
        if (path.startsWith("classpath:")) {
            // "classpath:" is 10 characters. A resource inside a jar fails here because its URI is
            // no file; Karate's own ResourceUtils resolves such paths.
            URL url = ResourceUtils.class.getClassLoader().getResource(path.substring(10));
            if (url == null) {
                throw new RuntimeException("not found: " + path);
            }
            try {
                return new Resource(new File(url.toURI()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        File file = new File(path);
        return new Resource(file.isAbsolute() ? file : new File(workingDir, path));
    }

}

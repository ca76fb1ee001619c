// Stand-in for Karate's Resource (the host, not used here): a file found by ResourceUtils.
package com.intuit.karate.resource;

import java.io.File;

public class Resource {

    private final File file;

    public Resource(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return file.getPath();
    }

}

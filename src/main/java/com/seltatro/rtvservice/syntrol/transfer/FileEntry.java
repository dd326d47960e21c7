package com.seltatro.rtvservice.syntrol.transfer;

import java.io.File;
import java.util.UUID;

/**
 * One file offered over the binary channel: its folder (type), its name or path (file), its size
 * and the token the two sides name it by.
 */
public class FileEntry {

    private final String type;
    private final String file;
    private final long length;
    private final String token;

    private FileEntry(String type, String file, long length, String token) {
        this.type = type;
        this.file = file;
        this.length = length;
        this.token = token;
    }

    public static FileEntry create(String type, String file, long length, String token) {
        return new FileEntry(type, file, length, token);
    }

    /**
     * An entry for a local file to send; without a token one is made up.
     */
    public static FileEntry create(String type, File f, String token) {
        // The length is read once, here; File.length gives 0 for a file that does not exist.
        return new FileEntry(type, f.getAbsolutePath(), f.length(),
                token != null ? token : UUID.randomUUID().toString());
    }

    public static String keyOf(String client, String type, String file) {
        // Client c1, type save and file a.dat give c1/save/a.dat.
        return client + "/" + type + "/" + file;
    }

    public String getType() {
        return type;
    }

    public String getFile() {
        return file;
    }

    public long getLength() {
        return length;
    }

    public String getToken() {
        return token;
    }

    /**
     * The same value as getLength; getFolder and getName likewise return type and file.
     */
    public long getSize() {
        return length;
    }

    public String getFolder() {
        return type;
    }

    public String getName() {
        return file;
    }
}

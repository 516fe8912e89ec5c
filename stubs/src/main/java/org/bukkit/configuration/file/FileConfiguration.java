/*
 * Stand-in for the server API (org.bukkit.configuration.file.FileConfiguration), not part of
 * the plug-in: a configuration that is read from and written to text files (UTF-8).
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration with a text form. */
public abstract class FileConfiguration extends MemorySection {

    /** An empty configuration. */
    protected FileConfiguration() {
    }

    /** The text form of the whole configuration. */
    public abstract String saveToString();

    /** Replaces the contents with those read from text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes the configuration to a file, creating its folders. */
    public void save(File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            Files.createDirectories(folder.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Writes the configuration to the file at a path. */
    public void save(String file) throws IOException {
        save(new File(file));
    }

    /** Replaces the contents with those of a file; FileNotFoundException when it is missing. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Replaces the contents with those read from a reader (which is closed). */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        }
        loadFromString(text.toString());
    }
}

/*
 * Stand-in for the server API (org.bukkit.configuration.file.YamlConfiguration), not part of
 * the plug-in: a configuration in YAML, read and written with SnakeYAML. Comments above keys,
 * comments after values and comments at the end of the file are kept across load and save.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A YAML configuration. */
public class YamlConfiguration extends FileConfiguration {

    /** Builds plain Java values (strings, numbers, booleans, lists, maps) from YAML nodes. */
    private static final class Values extends SafeConstructor {

        Values(LoaderOptions options) {
            super(options);
        }

        Object of(Node node) {
            return constructObject(node);
        }
    }

    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final DumperOptions dumperOptions = new DumperOptions();
    private final Values values;
    private final Representer representer;
    private final Yaml yaml;
    private List<String> footer = List.of();

    /** An empty configuration. */
    public YamlConfiguration() {
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        dumperOptions.setProcessComments(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setSplitLines(false);
        values = new Values(loaderOptions);
        representer = new Representer(dumperOptions);
        yaml = new Yaml(values, representer, dumperOptions, loaderOptions);
    }

    /** Reads a file; a missing or unreadable file gives an empty configuration (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file reads as empty
        } catch (IOException | InvalidConfigurationException e) {
            log().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Reads from a reader; unreadable text gives an empty configuration (the error is logged). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            log().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** The server's logger, or the global one when no server runs. */
    private static Logger log() {
        return Bukkit.getServer() == null ? Logger.getGlobal() : Bukkit.getLogger();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node root;
        try {
            root = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        clear();
        footer = List.of();
        if (root == null) {
            return;
        }
        if (!(root instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("Top level is not a map.");
        }
        try {
            read(mapping, this);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
        footer = lines(mapping.getEndComments());
    }

    /** Copies a mapping node's keys, values and comments into a section. */
    private void read(MappingNode node, ConfigurationSection section) {
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = String.valueOf(values.of(keyNode));
            if (valueNode instanceof MappingNode sub) {
                read(sub, section.createSection(key));
            } else {
                section.set(key, values.of(valueNode));
            }
            if (!section.contains(key)) {
                continue; // a null value leaves no key behind
            }
            section.setComments(key, lines(keyNode.getBlockComments()));
            List<CommentLine> inline = valueNode.getInLineComments() != null
                    ? valueNode.getInLineComments() : keyNode.getInLineComments();
            section.setInlineComments(key, lines(inline));
        }
    }

    @Override
    public String saveToString() {
        MappingNode root = write(this);
        root.setEndComments(comments(footer, CommentType.BLOCK));
        if (root.getValue().isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (String line : footer) {
                text.append(line == null ? "" : "# " + line).append('\n');
            }
            return text.toString();
        }
        StringWriter out = new StringWriter();
        yaml.serialize(root, out);
        return out.toString();
    }

    /** Builds the mapping node of a section, comments included. */
    private MappingNode write(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection sub ? write(sub) : representer.represent(value);
            keyNode.setBlockComments(comments(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = comments(section.getInlineComments(key), CommentType.IN_LINE);
            // A block map or list takes the comment after its key; a scalar, [] or {} after itself.
            boolean block = valueNode instanceof MappingNode m ? !m.getValue().isEmpty()
                    : valueNode instanceof SequenceNode s && !s.getValue().isEmpty();
            if (block) {
                keyNode.setInLineComments(inline);
            } else {
                valueNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Comment lines as texts: the text after '#' less one space, null for a blank line. */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> result = new ArrayList<>();
        if (comments != null) {
            for (CommentLine line : comments) {
                if (line.getCommentType() == CommentType.BLANK_LINE) {
                    result.add(null);
                } else {
                    String text = line.getValue();
                    result.add(text.startsWith(" ") ? text.substring(1) : text);
                }
            }
        }
        return result;
    }

    /** Texts as comment lines of a type; null (or, inline, nothing) gives a blank line. */
    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        List<CommentLine> result = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                result.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                result.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
            }
        }
        return result.isEmpty() ? null : result;
    }
}

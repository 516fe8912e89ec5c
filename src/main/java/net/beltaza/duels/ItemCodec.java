/*
 * Turns an ItemStack into Base64 text of a Bukkit object stream and back, so items can be stored
 * as plain strings. Decoding tries that stream first. When it fails or yields no ItemStack, the
 * same bytes go to Paper's deserializeBytes if the server has it; that method is looked up once by
 * reflection when the class loads. Unreadable input ends in null rather than an exception.
 */
package net.beltaza.duels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Encodes items for storage and decodes them back into ItemStack objects.
 *
 * <p>Two formats are read: the BukkitObjectOutputStream serialization in Base64,
 * which is also written, and the old Paper format (byte array,
 * {@code deserializeBytes}), read only where Paper provides it.
 */
final class ItemCodec {

    private ItemCodec() {}

    /**
     * Serializes an item into Base64 data.
     *
     * @throws IllegalStateException if the item cannot be serialized.
     */
    static String encode(ItemStack item) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(buffer)) {
            out.writeObject(item);
        } catch (Exception e) {
            throw new IllegalStateException("Item could not be stored: "
                    + item.getType(), e);
        }
        // Base64 keeps the binary stream printable for a string-valued storage row.
        return Base64.getEncoder().encodeToString(buffer.toByteArray());
    }

    /**
     * Turns encoded data back into an item.
     * Falls back to the old Paper format when the data is not a BukkitObjectOutputStream stream.
     *
     * @return null if the data is empty or unreadable.
     */
    static ItemStack decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return null; // damaged data: treated as nothing decodable
        }
        try (ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
                BukkitObjectInputStream in = new BukkitObjectInputStream(buffer)) {
            Object read = in.readObject();
            // A stream holding some other object also falls through to the Paper reader.
            if (read instanceof ItemStack item) return item;
        } catch (Exception ignored) {
            // not BukkitObjectOutputStream format: try the Paper fallback below
        }
        return paper(bytes);
    }

    /**
     * {@code ItemStack.deserializeBytes(byte[])} - only available on Paper and
     * Paper-compatible servers. Resolved by name so the plugin also loads without it.
     */
    private static final Method PAPER_READER = findPaperReader();

    private static Method findPaperReader() {
        try {
            // The lookup runs once at class initialization; a null result disables the fallback
            // for as long as the class is loaded.
            return ItemStack.class.getMethod("deserializeBytes", byte[].class);
        } catch (NoSuchMethodException e) {
            // No Paper: no fallback
            return null;
        }
    }

    private static ItemStack paper(byte[] bytes) {
        // Without the Paper method, data that is not a Bukkit stream cannot be read and null is
        // returned.
        if (PAPER_READER == null) return null;
        try {
            // The static method is invoked with a null target; the cast to Object passes the array
            // as one argument instead of spreading it as varargs.
            Object read = PAPER_READER.invoke(null, (Object) bytes);
            return read instanceof ItemStack item ? item : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Bukkit.getLogger().warning(
                    "[SKDuels] An entry in the old Paper format could not be read: " + e);
            return null;
        }
    }
}

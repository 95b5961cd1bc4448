/*
 * Builds Bukkit items from configuration sections, stores and restores exact base64 copies of
 * items, and hands items to players. read is the centre: a non-empty base64 key is tried first
 * through decodeExact, which attempts BukkitObjectInputStream and then Paper's deserializeBytes;
 * otherwise the material and the readable keys are applied to the item meta, with applyTrim,
 * applyEnchantment and applyHeadTexture handling the harder keys. readList runs read over either a
 * list of maps or a keyed section. The Paper-only members are looked up by reflection once, when
 * their holder is initialised, and are left null or flagged unavailable where the server lacks
 * them.
 */
package net.beltaza.discordlink.lib.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.beltaza.discordlink.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * The shared item builder: reads items from config sections (colour codes,
 * placeholders, trim, potions, firework flight and head textures), stores
 * and restores exact base64 snapshots, and gives items to players. Text goes
 * through {@link Text}.
 */
public final class Items {
    /**
     * Only static members; no instances.
     */
    private Items() {}

    /** Hides the profile line of the item's tooltip if the server exposes
     *  Paper's data components; otherwise it quietly keeps the line. */
    public static void hideDynamicLine(ItemStack item) {
        // Null items and servers without the Paper component classes are left untouched.
        if (item == null || !TooltipComponents.AVAILABLE) return;
        // Reflective failures and runtime errors are swallowed, so the item keeps its tooltip as
        // it was.
        try {
            TooltipComponents.hideProfile(item);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // A changed Paper component must not turn a player's item into an error.
        }
    }

    /** A narrow reflective boundary around Paper's tooltip display component,
     *  so the plugin still loads on servers without it. */
    private static final class TooltipComponents {
        /**
         * True only if every lookup in the static block succeeded; the Method fields are used only
         * behind this flag.
         */
        private static final boolean AVAILABLE;
        private static Object displayType;
        /**
         * A one-element array of the DataComponentType class holding PROFILE, built once so it can
         * be passed directly as the varargs array of addHiddenComponents.
         */
        private static Object hiddenProfile;
        private static Method getData;
        private static Method setData;
        private static Method newBuilder;
        private static Method keepHidden;
        private static Method keepHideAll;
        private static Method addHidden;
        private static Method build;
        private static Method readHidden;
        private static Method readHideAll;

        static {
            boolean available;
            // LinkageError is caught with the reflective errors, so a missing or incompatible
            // class marks the feature unavailable instead of failing class loading.
            try {
                Class<?> types = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes");
                Class<?> componentType = Class.forName("io.papermc.paper.datacomponent.DataComponentType");
                Class<?> valuedType = Class.forName("io.papermc.paper.datacomponent.DataComponentType$Valued");
                Class<?> display = Class.forName("io.papermc.paper.datacomponent.item.TooltipDisplay");
                Class<?> builder = Class.forName("io.papermc.paper.datacomponent.item.TooltipDisplay$Builder");
                // The array class is needed to look up the varargs signature of
                // addHiddenComponents below.
                Class<?> componentArray = Array.newInstance(componentType, 0).getClass();

                displayType = types.getField("TOOLTIP_DISPLAY").get(null);
                hiddenProfile = Array.newInstance(componentType, 1);
                Array.set(hiddenProfile, 0, types.getField("PROFILE").get(null));

                getData = ItemStack.class.getMethod("getData", valuedType);
                setData = ItemStack.class.getMethod("setData", valuedType, Object.class);
                newBuilder = display.getMethod("tooltipDisplay");
                readHidden = display.getMethod("hiddenComponents");
                readHideAll = display.getMethod("hideTooltip");
                keepHidden = builder.getMethod("hiddenComponents", Set.class);
                keepHideAll = builder.getMethod("hideTooltip", boolean.class);
                addHidden = builder.getMethod("addHiddenComponents", componentArray);
                build = Class.forName("io.papermc.paper.datacomponent.DataComponentBuilder").getMethod("build");
                available = true;
            } catch (ReflectiveOperationException | LinkageError notSupported) {
                available = false;
            }
            AVAILABLE = available;
        }

        private static void hideProfile(ItemStack item) throws ReflectiveOperationException {
            // A fresh builder is filled with the item's current hidden set and hide-all flag
            // before PROFILE is added, so components that were already hidden stay hidden.
            Object builder = newBuilder.invoke(null);
            // Null when the item has no tooltip display yet; the builder then starts empty and
            // only PROFILE is hidden.
            Object current = getData.invoke(item, displayType);
            if (current != null) {
                keepHidden.invoke(builder, readHidden.invoke(current));
                keepHideAll.invoke(builder, readHideAll.invoke(current));
            }
            addHidden.invoke(builder, hiddenProfile);
            // The built display replaces the item's component in place, so the change shows on the
            // passed item itself.
            setData.invoke(item, displayType, build.invoke(builder));
        }
    }

    /**
     * A fully decorated item, or {@code null} when the material is unknown
     * (the warning says where). Placeholders are applied to the display name
     * and the lore.
     */
    public static ItemStack read(ConfigurationSection section, Logger logger,
                                 Map<String, String> placeholders) {
        // A null section gives null, just like an unknown material.
        if (section == null) return null;

        // A base64 snapshot is restored byte-exact; only the amount is taken
        // from the readable keys. If it cannot be read, the readable keys
        // build the item instead.
        String base64 = section.getString("base64", "");
        // A usable snapshot wins over every readable key except amount.
        if (!base64.isEmpty()) {
            ItemStack exact = decodeExact(base64);
            if (exact != null) {
                // Only an integer amount overrides the snapshot's own amount, and values below 1
                // become 1; without the key, the stored amount stays.
                if (section.isInt("amount")) {
                    exact.setAmount(Math.max(1, section.getInt("amount")));
                }
                return exact;
            }
            // Falls through to the readable keys, so an entry with a broken snapshot can still
            // produce an item if it also has a material.
            logger.warning("Unreadable base64 at " + section.getCurrentPath()
                    + " - using the readable keys next to it instead.");
        }

        String matName = section.getString("material", "");
        // An empty or missing material matches nothing, so it ends in the warning below.
        Material material = Material.matchMaterial(matName.toUpperCase());
        // Air is rejected like an unknown name: the entry is skipped and null returned.
        if (material == null || material.isAir()) {
            logger.warning("Unknown material '" + matName + "' at " + section.getCurrentPath()
                    + " - this entry was skipped.");
            return null;
        }

        // Amounts below 1 become 1, and there is no upper limit; give splits large amounts into
        // stacks.
        ItemStack item = new ItemStack(material, Math.max(1, section.getInt("amount", 1)));
        ItemMeta meta = item.getItemMeta();
        // Materials without meta are returned with only their type and amount.
        if (meta == null) return item;

        String name = section.getString("name", "");
        // Placeholders are replaced first, and the result then goes through Text.item.
        if (!name.isEmpty()) meta.setDisplayName(Text.item(Text.apply(name, placeholders)));

        List<String> lore = section.getStringList("lore");
        if (!lore.isEmpty()) meta.setLore(Text.lore(Text.apply(lore, placeholders)));

        // The default -1 means "not set"; 0 and above are applied.
        int modelData = section.getInt("custom-model-data", -1);
        if (modelData >= 0) meta.setCustomModelData(modelData);

        if (section.getBoolean("unbreakable", false)) meta.setUnbreakable(true);

        // Armour trim, e.g. trim: { pattern: ward, material: diamond }.
        applyTrim(meta, section, logger);

        // Extra enchantments as "name:level" entries ("knockback:1", "blast_protection:4").
        for (String entry : section.getStringList("enchantments")) {
            // Each entry is applied or warned about on its own, so one unknown name does not drop
            // the rest.
            applyEnchantment(meta, entry, section.getCurrentPath(), logger);
        }

        // Glow: a hidden Unbreaking I, added only when the item carries no
        // enchantment yet.
        if (section.getBoolean("glow", false) && meta.getEnchants().isEmpty()) {
            // Runs after the enchantment entries on purpose: any configured enchantment makes
            // meta.getEnchants() non-empty, so no hidden Unbreaking is added on top.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        // Base potion type for potion items.
        String potion = section.getString("potion", "");
        // Only potion meta uses the key; on other items it is ignored without a warning.
        if (!potion.isEmpty() && meta instanceof PotionMeta pm) {
            try {
                // Matched by upper-cased enum name, e.g. "swiftness" becomes SWIFTNESS.
                pm.setBasePotionType(PotionType.valueOf(potion.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                logger.warning("Unknown potion type '" + potion + "' at " + section.getCurrentPath()
                        + " - the item stays a water bottle.");
            }
        }

        // flight: the firework power (0-3) for firework items.
        int flight = section.getInt("flight", -1);
        // Negative values, including the default -1, leave the power unset without a warning; only
        // values above 3 are clamped, e.g. flight 5 gives power 3 and a warning.
        if (flight >= 0 && meta instanceof FireworkMeta fm) {
            int power = Math.max(0, Math.min(3, flight));
            if (power != flight) {
                logger.warning("flight " + flight + " at " + section.getCurrentPath()
                        + " is outside 0-3 - using " + power + ".");
            }
            fm.setPower(power);
        }

        if (section.getBoolean("hide-attributes", false)) {
            // Hides the additional tooltip as well as the attributes.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        }

        String texture = section.getString("head-texture", "");
        // Only skull meta takes a texture; on other items the key is ignored.
        if (meta instanceof SkullMeta skullMeta && !texture.isEmpty()) {
            applyHeadTexture(skullMeta, texture);
        }

        // getItemMeta returns a copy, so none of the changes above reach the item until it is
        // written back here.
        item.setItemMeta(meta);
        return item;
    }

    // ── base64 snapshots ─────────────────────────────────────────────────
    // Bytes keep the whole item, including meta that the readable keys
    // cannot describe.

    /** The lossless storage string of an item, or "" for null, air or a
     *  failed write. */
    public static String encodeExact(ItemStack item) {
        // Null and air give "", the same value as a failed write, so callers cannot tell these
        // cases apart.
        if (item == null || item.getType().isAir()) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed by try-with-resources before toByteArray runs below, so everything
        // written has been flushed into bytes.
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        } catch (Exception e) {
            return "";
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The byte-exact item of an {@link #encodeExact} string, or
     *  {@code null} when the snapshot cannot be read. The readers run in
     *  order: BukkitObjectInputStream, then Paper's binary serialization
     *  where that method exists. */
    public static ItemStack decodeExact(String base64) {
        // Null or empty input gives null, like any unreadable snapshot.
        if (base64 == null || base64.isEmpty()) return null;
        byte[] bytes;
        try {
            // Surrounding whitespace from the config is trimmed first; text that is not valid
            // base64 returns null without trying either reader.
            bytes = Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             BukkitObjectInputStream stream = new BukkitObjectInputStream(in)) {
            // Only the first object is read; anything that is not an ItemStack, or is air, falls
            // through to the Paper reader.
            Object object = stream.readObject();
            if (object instanceof ItemStack item && !item.getType().isAir()) return item;
        } catch (Exception e) {
            // wrong format - tried by the reader below
        }
        return paperBytes(bytes);
    }

    /** Paper's ItemStack.deserializeBytes, or null where the server lacks it. */
    private static final Method PAPER_READER = findPaperReader();

    /**
     * Run once, when the field is initialised; null on servers without the method, which makes
     * paperBytes return null.
     */
    private static Method findPaperReader() {
        try {
            return ItemStack.class.getMethod("deserializeBytes", byte[].class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static ItemStack paperBytes(byte[] bytes) {
        if (PAPER_READER == null) return null;
        try {
            // Static method, so the receiver is null; the byte array is the single argument.
            Object result = PAPER_READER.invoke(null, (Object) bytes);
            // Air counts as unreadable here too, so decodeExact never returns an air item.
            return result instanceof ItemStack item && !item.getType().isAir() ? item : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads a LIST of items from {@code path}: either a YAML list of item maps
     * or a keyed section of items. Unknown materials are warned about and
     * skipped.
     */
    public static List<ItemStack> readList(ConfigurationSection root, String path, Logger logger) {
        List<ItemStack> result = new ArrayList<>();
        // A YAML list of maps is told apart from a keyed section by isList.
        if (root.isList(path)) {
            for (Map<?, ?> map : root.getMapList(path)) {
                // Each map is wrapped in a temporary section named "item" so read can use the
                // section API; warnings therefore name the path "item", not the place in the real
                // config.
                MemoryConfiguration temp = new MemoryConfiguration();
                ConfigurationSection section = temp.createSection("item", map);
                // No placeholders are applied to listed items.
                ItemStack item = read(section, logger, Map.of());
                if (item != null) result.add(item);
            }
        } else {
            ConfigurationSection section = root.getConfigurationSection(path);
            if (section != null) {
                // Only direct children, in key order; a child that is not a section yields a null
                // section, which read turns into null, so it is skipped without a warning.
                for (String key : section.getKeys(false)) {
                    ItemStack item = read(section.getConfigurationSection(key), logger, Map.of());
                    if (item != null) result.add(item);
                }
            }
        }
        // Empty when the path is missing or nothing could be read.
        return result;
    }

    // ── trim / enchantments / head texture ────────────────────────────────

    /** Armour trim: trim: { pattern: ward, material: diamond }. Only for
     *  armour meta; an unknown name warns and the trim is left out instead
     *  of half-applied. */
    private static void applyTrim(ItemMeta meta, ConfigurationSection section, Logger logger) {
        ConfigurationSection trim = section.getConfigurationSection("trim");
        // Only armour meta takes a trim; if either name is missing, the trim is left out without a
        // warning.
        if (trim == null || !(meta instanceof ArmorMeta armor)) return;
        String patternName = trim.getString("pattern", "");
        String materialName = trim.getString("material", "");
        if (patternName.isEmpty() || materialName.isEmpty()) return;
        // Names are lower-cased and looked up in the minecraft namespace, e.g. "Ward" becomes
        // minecraft:ward.
        TrimPattern pattern = Registry.TRIM_PATTERN.get(
                NamespacedKey.minecraft(patternName.toLowerCase(Locale.ROOT)));
        TrimMaterial material = Registry.TRIM_MATERIAL.get(
                NamespacedKey.minecraft(materialName.toLowerCase(Locale.ROOT)));
        if (pattern == null || material == null) {
            logger.warning("Unknown armour trim '" + patternName + "/" + materialName
                    + "' at " + section.getCurrentPath() + " - the item was made without a trim.");
            return;
        }
        armor.setTrim(new ArmorTrim(material, pattern));
    }

    /** One "name:level" enchantment entry - unknown names warn instead of
     *  being dropped silently. */
    private static void applyEnchantment(ItemMeta meta, String entry, String where, Logger logger) {
        // Example: "knockback:2" gives the name "knockback" and level 2; with no colon the level
        // stays 1. Only a colon before a closing number splits, so "minecraft:knockback:2" and
        // "minecraft:knockback" keep their namespace.
        String[] parts = entry.split(":(?=\\s*[+-]?\\d+\\s*$)");
        String name = parts[0].trim().toLowerCase();
        int level = 1;
        if (parts.length > 1) {
            try {
                // Levels below 1 become 1, e.g. "knockback:0" gives level 1.
                level = Math.max(1, Integer.parseInt(parts[1].trim()));
            } catch (NumberFormatException ignored) {
                // a number too large for an int - the level stays 1
            }
        }
        Enchantment enchantment = null;
        // An invalid key, such as a name with spaces, throws while the key is built; the catch
        // turns that into the same unknown-enchantment warning.
        try {
            NamespacedKey key = name.contains(":") ? NamespacedKey.fromString(name) : NamespacedKey.minecraft(name);
            if (key != null) {
                enchantment = Registry.ENCHANTMENT.get(key);
            }
        } catch (Exception ignored) {
            // an invalid key counts as unknown
        }
        if (enchantment == null) {
            logger.warning("Unknown enchantment '" + entry + "' at " + where
                    + " - the item is given without it.");
            return;
        }
        // The true flag lets levels above the vanilla maximum through, so "sharpness:10" is
        // applied as written.
        meta.addEnchant(enchantment, level, true);
    }

    /** Player-head skin from a Minecraft texture id or URL, on a skull item's
     *  meta. */
    private static void applyHeadTexture(SkullMeta meta, String texture) {
        try {
            // A fresh profile with a random UUID and an empty name is made for each call, so two
            // heads with the same texture get different profiles.
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID(), "");
            PlayerTextures textures = profile.getTextures();
            // Values starting with "http" are used as a full URL; any other value is appended to
            // Minecraft's texture host path as a texture id.
            textures.setSkin(URI.create(texture.startsWith("http") ? texture
                    : "https://textures.minecraft.net/texture/" + texture).toURL());
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
        } catch (Exception ignored) {
            // A bad texture must never break reading the item - the skull
            // just stays default.
        }
    }

    // ── space-safe give ─────────────────────────────────────────────────

    /** Gives the item in stacks of its max stack size; whatever does not fit
     *  into the inventory is dropped at the player's feet. */
    public static void give(Player player, ItemStack item) {
        // The passed item itself is never changed; each stack is a clone.
        int remaining = item.getAmount();
        // At least 1, so the loop always makes progress.
        int max = Math.max(1, item.getMaxStackSize());
        while (remaining > 0) {
            ItemStack part = item.clone();
            // Example: 70 items with a max stack size of 64 are given as 64 and then 6.
            part.setAmount(Math.min(remaining, max));
            remaining -= part.getAmount();
            // addItem returns what did not fit, keyed by index; every leftover is dropped at the
            // player's location.
            for (ItemStack leftover : player.getInventory()
                    .addItem(part).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
    }

    /** The number of empty slots in the player's storage contents. */
    public static int freeSlots(Player player) {
        int free = 0;
        // Only the main storage slots are counted; armour and off-hand slots are not part of
        // getStorageContents.
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) free++;
        }
        return free;
    }

    /**
     * Lines with placeholders applied, as a new mutable list. A convenience
     * so callers need not import {@link Text} just for a lore list.
     */
    public static List<String> lines(List<String> lines, Map<String, String> placeholders) {
        // Copied into an ArrayList so the caller may modify the list without touching what
        // Text.apply returned.
        return new ArrayList<>(Text.apply(lines, placeholders));
    }
}

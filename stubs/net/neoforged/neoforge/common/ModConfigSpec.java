// Stand-in of NeoForge for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A config layout built with {@link Builder}. Values throw IllegalStateException until the file is
 * loaded; then they are the file's, or the default where the file lacks one or holds one out of range.
 */
public final class ModConfigSpec implements IConfigSpec {
    /**
     * Loads the TOML file through night-config, reads settings in definition order, writes the
     * default for each missing or invalid entry, and saves only for a new file or a changed entry.
     */
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public boolean isLoaded() { return loaded; }

    @Override public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
            boolean fresh = !Files.exists(file);
            try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().build()) {
                config.load();
                boolean fix = fresh;
                for (ConfigValue<?> v : values) fix |= v.read(config);
                if (fix) config.save();
            }
            loaded = true;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** One setting: its path, comment, default and current value. */
    public abstract static class ConfigValue<T> {
        final String path;
        final String[] comment;
        final T defaultValue;
        T value;
        ModConfigSpec spec;

        ConfigValue(String path, String[] comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded");
            return value;
        }

        public T getDefault() { return defaultValue; }

        public String getPath() { return path; }

        /** Takes the file's value if valid, else writes the default; true when the file was changed. */
        boolean read(CommentedConfig config) {
            T found = accept(config.get(path));
            boolean fix = found == null;
            value = fix ? defaultValue : found;
            if (fix) config.set(path, defaultValue);
            config.setComment(path, " " + String.join("\n ", comment) + rangeComment());
            return fix;
        }

        abstract T accept(Object raw);

        String rangeComment() { return ""; }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, String[] comment, int def, int min, int max) {
            super(path, comment, def);
            this.min = min;
            this.max = max;
        }

        @Override Integer accept(Object raw) {
            // Out-of-range numbers give null here, so the default is written; NeoForge instead
            // clamps them, so 12 with range 0 ~ 10 becomes 10 there.
            return raw instanceof Number n && n.longValue() >= min && n.longValue() <= max ? n.intValue() : null;
        }

        @Override String rangeComment() { return "\n Range: " + min + " ~ " + max; }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String[] comment, boolean def) {
            super(path, comment, def);
        }

        @Override Boolean accept(Object raw) { return raw instanceof Boolean b ? b : null; }
    }

    /** Defines settings in file order. */
    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            this.comment = lines;
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, comment, defaultValue, min, max));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, defaultValue));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }
    }
}

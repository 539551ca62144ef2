// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.AbstractDhApiChunkWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Entry point of the API: the world-generator overrides and the wrapper factory. */
public final class DhApi {
    /** World-generator overrides, one per level. */
    public static final WorldGenOverrides worldGenOverrides = new WorldGenOverrides();

    private DhApi() {
    }

    /** Parts of the API that are ready once Distant Horizons has loaded (here: always). */
    public static final class Delayed {
        public static final WrapperFactory wrapperFactory = new WrapperFactory();

        private Delayed() {
        }
    }

    /** Keeps the generator registered for each level wrapper. */
    public static final class WorldGenOverrides {
        private final Map<IDhApiLevelWrapper, AbstractDhApiChunkWorldGenerator> generators =
                new ConcurrentHashMap<>();

        private WorldGenOverrides() {
        }

        /** Registers the generator for the level; a later registration replaces an earlier one. */
        public void registerWorldGeneratorOverride(IDhApiLevelWrapper level,
                AbstractDhApiChunkWorldGenerator generator) {
            generators.put(Objects.requireNonNull(level, "level"),
                    Objects.requireNonNull(generator, "generator"));
        }

        /** The generator registered for this level wrapper (the same object), or null. */
        public AbstractDhApiChunkWorldGenerator getWorldGenerator(IDhApiLevelWrapper level) {
            return generators.get(level);
        }
    }

    /** Builds block-state and biome wrappers from ids such as "minecraft:stone". */
    public static final class WrapperFactory {
        private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

        private WrapperFactory() {
        }

        /** The default state of the block with this id; the level is not consulted. */
        public IDhApiBlockStateWrapper getDefaultBlockStateWrapper(String id, IDhApiLevelWrapper level) {
            return new BlockState(check(id));
        }

        /** The biome with this id; the level is not consulted. */
        public IDhApiBiomeWrapper getBiomeWrapper(String id, IDhApiLevelWrapper level) {
            return new Biome(check(id));
        }

        private static String check(String id) {
            if (id == null || !ID.matcher(id).matches()) {
                throw new IllegalArgumentException("not a namespaced id: " + id);
            }
            return id;
        }

        private record BlockState(String id) implements IDhApiBlockStateWrapper {
            @Override
            public String getSerialString() {
                return id;
            }
        }

        private record Biome(String id) implements IDhApiBiomeWrapper {
            @Override
            public String getSerialString() {
                return id;
            }
        }
    }
}

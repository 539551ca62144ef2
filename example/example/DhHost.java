package example;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.AbstractDhApiChunkWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.objects.data.DhApiChunk;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

/** The part Distant Horizons plays: the level-load event, then far-chunk requests to the registered generator. */
final class DhHost {
    private DhHost() {}

    /** Fires the level load for the overworld and asks for the ring of far chunks beyond the generated radius. */
    static void run(Host host, int cx, int cz, int radius) throws IOException {
        IDhApiLevelWrapper wrapper = new IDhApiLevelWrapper() {
            @Override public Object getWrappedMcObject() { return host.level; }

            @Override public String getDimensionName() { return "minecraft:overworld"; }
        };
        DhApiEventRegister.fire(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent.EventParam(wrapper));
        AbstractDhApiChunkWorldGenerator gen = DhApi.worldGenOverrides.getWorldGenerator(wrapper);
        if (gen == null || gen.getReturnType() != EDhApiWorldGeneratorReturnType.API_CHUNKS) {
            System.out.println("dh: no far-terrain generator registered");
            return;
        }
        int outer = radius + 4, size = 2 * outer + 1;
        BufferedImage img = new BufferedImage(size * 16, size * 16, BufferedImage.TYPE_INT_RGB);
        gen.preGeneratorTaskStart();
        for (int x = cx - outer; x <= cx + outer; x++) for (int z = cz - outer; z <= cz + outer; z++) {
            if (Math.abs(x - cx) <= radius && Math.abs(z - cz) <= radius) continue;
            DhApiChunk chunk = gen.generateApiChunk(x, z, EDhApiDistantGeneratorMode.FEATURES);
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                List<DhApiTerrainDataPoint> col = chunk.getDataPoints(lx, lz);
                img.setRGB((x - cx + outer) * 16 + lx, (z - cz + outer) * 16 + lz, top(col));
            }
            if (Math.abs(x - cx) == outer && Math.abs(z - cz) == outer) {
                System.out.println("dh chunk [" + x + ", " + z + "] column (0,0): " + chunk.getDataPoints(0, 0));
                System.out.println("dh chunk [" + x + ", " + z + "] column (8,8): " + chunk.getDataPoints(8, 8));
            }
        }
        gen.close();
        Path file = host.gameDir.resolve("far.png");
        ImageIO.write(img, "png", file.toFile());
        System.out.println("dh: far terrain map " + file + " (ring of chunks beyond the generated square, which stays black)");
    }

    /** Colour of the topmost non-air span. */
    private static int top(List<DhApiTerrainDataPoint> col) {
        DhApiTerrainDataPoint best = null;
        for (DhApiTerrainDataPoint p : col)
            if (!p.blockState.getSerialString().endsWith(":air") && (best == null || p.topY > best.topY)) best = p;
        if (best == null) return 0;
        String id = best.blockState.getSerialString();
        if (id.endsWith("water")) return 0x3F76E4;
        if (id.endsWith("sand")) return 0xDBCF9A;
        if (id.endsWith("grass_block")) return 0x5C9A3A;
        if (id.endsWith("snow_block")) return 0xF5FAFA;
        if (id.endsWith("gravel")) return 0x8A8581;
        if (id.contains("leaves") || id.contains("log")) return 0x2F6B2A;
        return 0x7F7F7F;
    }
}

// Stand-in for FML's Mixin launch: a Java agent that boots Mixin and runs its transformer on classes as they load.
package net.neoforged.fml.loading.mixin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.ModDiscoverer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    // Classes that Mixin itself, ASM, the JDK and this agent are made of: never targets.
    private static final String[] SKIPPED = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
            "net/neoforged/fml/loading/mixin/"
    };

    private static final List<String> CONFIGS = new ArrayList<>();
    private static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());
    private static volatile IMixinTransformer transformer;

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        boot();
        instrumentation.addTransformer(new Transformer());
    }

    public static void agentmain(String args, Instrumentation instrumentation) {
        premain(args, instrumentation);
    }

    private static synchronized void boot() {
        if (transformer != null) {
            return;
        }
        System.setProperty("mixin.bootstrapService", FMLMixinServiceBootstrap.class.getName());
        System.setProperty("mixin.service", FMLMixinService.class.getName());
        MixinBootstrap.init();
        Map<String, String> configs = findConfigs();
        configs.keySet().forEach(Mixins::addConfiguration);
        for (Config config : Mixins.getConfigs()) {
            String modId = configs.get(config.getName());
            if (modId != null) {
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
            }
        }
        CONFIGS.addAll(configs.keySet());
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not move Mixin to the DEFAULT phase", e);
        }
        transformer = FMLMixinService.createTransformer();
    }

    // The mixin configs named by the [[mixins]] tables of every mods.toml on the class path, with their mod ids.
    static Map<String, String> findConfigs() {
        Map<String, String> configs = new LinkedHashMap<>();
        try {
            Enumeration<URL> files = ClassLoader.getSystemClassLoader().getResources(MODS_TOML);
            while (files.hasMoreElements()) {
                readConfigs(files.nextElement(), configs);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + MODS_TOML, e);
        }
        return configs;
    }

    private static void readConfigs(URL file, Map<String, String> configs) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.openStream(), StandardCharsets.UTF_8))) {
            String table = "";
            String modId = "(unknown)";
            List<String> found = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.strip();
                if (line.startsWith("[")) {
                    table = line.replace(" ", "");
                } else if (table.equals("[[mods]]") && modId.equals("(unknown)") && ModDiscoverer.quotedValue(line, "modId") != null) {
                    modId = ModDiscoverer.quotedValue(line, "modId");
                } else if (table.equals("[[mixins]]") && ModDiscoverer.quotedValue(line, "config") != null) {
                    found.add(ModDiscoverer.quotedValue(line, "config"));
                }
            }
            for (String config : found) {
                configs.put(config, modId);
            }
        }
    }

    // The configs added at start.
    public static List<String> configs() {
        return List.copyOf(CONFIGS);
    }

    // Classes whose transformation failed; each failure was printed, and the class did not load.
    public static List<String> failures() {
        return List.copyOf(FAILURES);
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            if (loader == null || className == null || redefined != null || skipped(className)) {
                return null;
            }
            String name = className.replace('/', '.');
            ClassLoader previous = FMLClassProvider.definingLoader();
            FMLClassProvider.setDefiningLoader(loader);
            try {
                byte[] result = transformer.transformClassBytes(name, name, bytes);
                return result == bytes ? null : result;
            } catch (Throwable error) {
                // The JVM ignores a transformer's exceptions: print the error and hand back bytes that fail to load.
                Throwable cause = error;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                FAILURES.add(name + ": " + cause);
                System.err.println("Mixin could not transform " + name + ":");
                error.printStackTrace();
                return new byte[] {0};
            } finally {
                FMLClassProvider.setDefiningLoader(previous);
                FMLMixinService.markLoaded(name);
            }
        }

        private static boolean skipped(String className) {
            for (String prefix : SKIPPED) {
                if (className.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}

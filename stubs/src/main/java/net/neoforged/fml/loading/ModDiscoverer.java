// Stand-in for FML's mod discovery: reads neoforge.mods.toml and finds the @Mod and @EventBusSubscriber classes.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModDiscoverer {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    /** A mod found on the class path: its id, the file it came from, its @Mod class and its subscriber classes. */
    public record ModInfo(String modId, String source, String modClass, List<String> subscriberClasses) {
    }

    private ModDiscoverer() {
    }

    /** Every mod named by a neoforge.mods.toml on the class path, with its classes found by a bytecode scan. */
    public static List<ModInfo> discover(ClassLoader loader) {
        List<Path> roots = classPathRoots();
        List<ModInfo> mods = new ArrayList<>();
        try {
            Enumeration<URL> files = loader.getResources(MODS_TOML);
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                for (String modId : readModIds(file)) {
                    mods.add(scan(modId, file, roots));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + MODS_TOML, e);
        }
        return mods;
    }

    // The modId values of the file's [[mods]] tables.
    static List<String> readModIds(URL file) throws IOException {
        List<String> ids = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.openStream(), StandardCharsets.UTF_8))) {
            String table = "";
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.strip();
                // The file is read line by line against TOML's grammar, so a header with a
                // trailing comment, such as [[mods]] # main, no longer matches "[[mods]]" after
                // spaces are removed, and the lines below it are skipped.
                if (line.startsWith("[")) {
                    table = line.replace(" ", "");
                } else if (table.equals("[[mods]]") && quotedValue(line, "modId") != null) {
                    ids.add(quotedValue(line, "modId"));
                }
            }
        }
        return ids;
    }

    /** The quoted value of a "key = value" line of a TOML file, or null when the line sets another key. */
    public static String quotedValue(String line, String key) {
        int eq = line.indexOf('=');
        if (eq < 0 || !line.substring(0, eq).strip().equals(key)) {
            return null;
        }
        String value = line.substring(eq + 1).strip();
        if (value.startsWith("\"") || value.startsWith("'")) {
            // The value ends at the next matching quote and its escapes are kept as written,
            // unlike a TOML basic string, where \" does not end the string and escapes are
            // decoded.
            int close = value.indexOf(value.charAt(0), 1);
            return close > 0 ? value.substring(1, close) : null;
        }
        return null;
    }

    // The mod's own file is scanned first; when its classes sit in another class-path directory (resources and
    // classes kept apart, as an IDE or a plain java -cp run has them), the class-path directories are scanned too.
    private static ModInfo scan(String modId, URL tomlFile, List<Path> roots) {
        Path own = rootOf(tomlFile);
        Set<Path> order = new LinkedHashSet<>();
        if (own != null) {
            order.add(own);
        }
        for (Path root : roots) {
            if (Files.isDirectory(root)) {
                order.add(root);
            }
        }
        String modClass = null;
        List<String> subscribers = new ArrayList<>();
        for (Path root : order) {
            for (Found found : scanRoot(root)) {
                if (found.modValue != null && found.modValue.equals(modId) && modClass == null) {
                    modClass = found.className;
                }
                if (found.subscriber && (found.subscriberModId == null || found.subscriberModId.isEmpty()
                        || found.subscriberModId.equals(modId)) && !subscribers.contains(found.className)) {
                    subscribers.add(found.className);
                }
            }
            if (modClass != null && root.equals(own)) {
                break;
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod(\"" + modId + "\") class found for " + tomlFile);
        }
        return new ModInfo(modId, String.valueOf(own), modClass, List.copyOf(subscribers));
    }

    private static Path rootOf(URL tomlFile) {
        try {
            if ("file".equals(tomlFile.getProtocol())) {
                return Path.of(tomlFile.toURI()).getParent().getParent();
            }
            if ("jar".equals(tomlFile.getProtocol())) {
                return Path.of(((JarURLConnection) tomlFile.openConnection()).getJarFileURL().toURI());
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    // The class path's entries, with the Class-Path of manifest-only jars (as surefire starts tests) followed.
    static List<Path> classPathRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                addRoot(Path.of(entry).toAbsolutePath().normalize(), roots);
            }
        }
        return new ArrayList<>(roots);
    }

    private static void addRoot(Path path, Set<Path> roots) {
        if (!Files.exists(path) || !roots.add(path) || Files.isDirectory(path)) {
            return;
        }
        try (JarFile jar = new JarFile(path.toFile())) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath == null) {
                return;
            }
            for (String item : classPath.trim().split("\\s+")) {
                try {
                    URI uri = path.toUri().resolve(item);
                    if ("file".equals(uri.getScheme())) {
                        addRoot(Path.of(uri).normalize(), roots);
                    }
                } catch (IllegalArgumentException ignored) {
                    // not a file entry
                }
            }
        } catch (IOException ignored) {
            // not a jar
        }
    }

    private static final class Found {
        String className;
        String modValue;
        boolean subscriber;
        String subscriberModId;
    }

    private static List<Found> scanRoot(Path root) {
        List<Found> found = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        try (InputStream in = Files.newInputStream(file)) {
                            read(in, found);
                        }
                    }
                }
            } else if (Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().endsWith(".class") && !entry.getName().startsWith("META-INF/")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                read(in, found);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not scan " + root, e);
        }
        return found;
    }

    // Reads only the class's annotations (no code), keeping the classes marked @Mod or @EventBusSubscriber.
    private static void read(InputStream in, List<Found> found) throws IOException {
        Found result = new Found();
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                              String[] interfaces) {
                result.className = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_ANNOTATION.equals(descriptor)) {
                    result.modValue = "";
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) {
                                result.modValue = String.valueOf(value);
                            }
                        }
                    };
                }
                if (SUBSCRIBER_ANNOTATION.equals(descriptor)) {
                    result.subscriber = true;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("modid".equals(name)) {
                                result.subscriberModId = String.valueOf(value);
                            }
                        }
                    };
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (result.modValue != null || result.subscriber) {
            found.add(result);
        }
    }
}

// Stand-in for the game's pack resources: the files under a root folder (data/, assets/) of every class path entry.
package net.minecraft.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ClassPathResources {
    private ClassPathResources() {
    }

    /** Path (such as "data/wsee/enchantment/frostbite.json") to URL; the first class path entry holding a path wins. */
    public static Map<String, URL> list(ClassLoader loader, String root) {
        Map<String, URL> files = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    walkDirectory(Paths.get(url.toURI()), root, files);
                } else if (url.getProtocol().equals("jar")) {
                    walkJar(url, root, files);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static void walkDirectory(Path dir, String root, Map<String, URL> files) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                String relative = root + "/" + dir.relativize(file).toString().replace('\\', '/');
                files.putIfAbsent(relative, file.toUri().toURL());
            }
        }
    }

    private static void walkJar(URL url, String root, Map<String, URL> files) throws IOException, URISyntaxException {
        JarURLConnection connection = (JarURLConnection) url.openConnection();
        connection.setUseCaches(false);
        try (JarFile jar = new JarFile(Paths.get(connection.getJarFileURL().toURI()).toFile())) {
            String prefix = root + "/";
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                    files.putIfAbsent(entry.getName(), new URL("jar:" + connection.getJarFileURL() + "!/" + entry.getName()));
                }
            }
        }
    }
}

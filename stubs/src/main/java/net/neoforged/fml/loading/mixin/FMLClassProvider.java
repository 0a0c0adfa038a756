// Stand-in for FML's class and bytecode providers: Mixin finds classes and reads their bytes from the class path.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;

public class FMLClassProvider implements IClassProvider, IClassBytecodeProvider {
    // The loader defining the class being transformed on this thread, asked first for the bytes of other classes.
    private static final ThreadLocal<ClassLoader> DEFINING = new ThreadLocal<>();

    static ClassLoader definingLoader() {
        return DEFINING.get();
    }

    static void setDefiningLoader(ClassLoader loader) {
        if (loader == null) {
            DEFINING.remove();
        } else {
            DEFINING.set(loader);
        }
    }

    static ClassLoader loader() {
        ClassLoader loader = DEFINING.get();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    static InputStream resource(String name) {
        InputStream in = loader().getResourceAsStream(name);
        if (in == null) {
            in = ClassLoader.getSystemResourceAsStream(name);
        }
        return in;
    }

    @Override
    @Deprecated
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, FMLClassProvider.class.getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return this.getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return this.getClassNode(name, runTransformers, 0);
    }

    /**
     * runTransformers is ignored, so the node always holds the untransformed bytes from the class
     * path, whereas Mixin's interface asks for transformed bytes when it is true.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        String path = name.replace('.', '/') + ".class";
        byte[] bytes;
        try (InputStream in = resource(path)) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            bytes = in.readAllBytes();
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }
}

package palio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import palio.modules.Page;
import palio.modules.Palio;
import palio.modules.Sql;
import palio.modules.core.Module;

/**
 * The modules: a global registry name -> module class (filled by the modules' static blocks
 * when the class path scan loads them) and, per instance, the started module objects.
 * The standard modules palio, page and sql are started in every instance.
 */
public final class ModuleManager {
    private static final HashMap registry = new HashMap();

    // a direct subclass of Module names it in its class file
    private static final String MODULE_CLASS_NAME = "palio/modules/core/Module";

    private static final String[] STANDARD_MODULES = {"palio", "page", "sql"};

    static {
        registry.put("palio", Palio.class);
        registry.put("page", Page.class);
        registry.put("sql", Sql.class);
    }

    private final Instance instance;
    private final HashMap modules = new HashMap();

    public ModuleManager(Instance instance) throws PalioException {
        this.instance = instance;
        for (int i = 0; i < STANDARD_MODULES.length; i++) {
            startModule(STANDARD_MODULES[i], null);
        }
    }

    /**
     * Registers a module class under a name (called from the static block of the module).
     */
    public static void registerModule(String name, Class<? extends Module> moduleClass, int flags) {
        synchronized (registry) {
            registry.put(name, moduleClass);
        }
    }

    /**
     * Creates the module <code>name</code> of this instance with its constructor
     * (Instance, Properties) or else (Instance).
     */
    public void startModule(String name, Properties params) throws PalioException {
        Class moduleClass;
        synchronized (registry) {
            moduleClass = (Class) registry.get(name);
        }
        if (moduleClass == null) {
            throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
        }
        Module module;
        try {
            try {
                module = (Module) moduleClass.getConstructor(Instance.class, Properties.class).newInstance(instance, params);
            } catch (NoSuchMethodException e) {
                module = (Module) moduleClass.getConstructor(Instance.class).newInstance(instance);
            }
        } catch (InvocationTargetException e) {
            throw PalioException.putException(e.getCause());
        } catch (Exception e) {
            throw new PalioException(e);
        }
        synchronized (modules) {
            modules.put(name, module);
        }
    }

    public Module getModule(String name) {
        synchronized (modules) {
            return (Module) modules.get(name);
        }
    }

    /** The names of the started modules. */
    public Set getModuleNames() {
        synchronized (modules) {
            return new TreeSet(modules.keySet());
        }
    }

    /**
     * Loads (and so registers) the module classes found in class directories and jars.
     */
    public static void scanClasspathForModules(File[] files) {
        // the files are the web application's own classes and jars: its class loader already sees them
        ClassLoader loader = ModuleManager.class.getClassLoader();
        for (int i = 0; i < files.length; i++) {
            try {
                if (files[i].isDirectory()) {
                    scanDirectory(files[i], "", loader);
                } else if (files[i].isFile()) {
                    JarFile jar = new JarFile(files[i]);
                    try {
                        for (Enumeration entries = jar.entries(); entries.hasMoreElements(); ) {
                            JarEntry entry = (JarEntry) entries.nextElement();
                            String name = entry.getName();
                            if (name.endsWith(".class") && !name.startsWith("META-INF/") && !name.endsWith("module-info.class")) {
                                loadModule(jar.getInputStream(entry), name.substring(0, name.length() - 6).replace('/', '.'), loader);
                            }
                        }
                    } finally {
                        jar.close();
                    }
                }
            } catch (IOException e) {
                Logger.error("Cannot scan for modules " + files[i], e);
            }
        }
    }

    private static void scanDirectory(File directory, String packagePrefix, ClassLoader loader) throws IOException {
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory()) {
                scanDirectory(files[i], packagePrefix + name + '.', loader);
            } else if (name.endsWith(".class")) {
                loadModule(new FileInputStream(files[i]), packagePrefix + name.substring(0, name.length() - 6), loader);
            }
        }
    }

    private static void loadModule(InputStream in, String className, ClassLoader loader) throws IOException {
        byte[] bytes;
        try {
            bytes = in.readAllBytes();
        } finally {
            in.close();
        }
        if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(MODULE_CLASS_NAME)) {
            return;
        }
        try {
            Class c = Class.forName(className, false, loader);
            if (Module.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                Class.forName(className, true, loader);
            }
        } catch (Throwable e) {
            Logger.warn("Cannot load module class " + className + ": " + e);
        }
    }
}

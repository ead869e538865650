/*
 * Reads version strings once, when the class is first loaded, from the manifests of two JARs in
 * the lib folder under the configured base directory, and serves them through static getters. The
 * main jar supplies its own implementation and specification versions plus the required Designer
 * and database versions. The modules jar supplies the module versions. Any value may stay null
 * when a manifest or one of its attributes is missing.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import palio.config.PalioConfig;

/**
 * Klasa przechowuje wersje kodu serwerowego.
 * Dodatkowo przechowuje wymagane wersje DATABASE oraz Designera.
 */
public class Version {
    private static String PALIO_IMPLEMENTATION_VERSION = null;
    private static String PALIO_SPECIFICATION_VERSION = null;
    private static String MODULES_IMPLEMENTATION_VERSION = null;
    private static String MODULES_SPECIFICATION_VERSION = null;

    private static String REQUIRED_DESIGNER_VERSION = null;
    private static String REQUIRED_DATABASE_VERSION = null;

    static {
        try {
            // If this read throws, the modules jar is never read, so all six values stay null.
            Properties properties = Utils.readJARManifest(new File(PalioConfig.getBaseDir(), "lib/jPalio.jar"));
            if (properties != null){
                PALIO_IMPLEMENTATION_VERSION = properties.getProperty("Implementation-Version");
                PALIO_SPECIFICATION_VERSION = properties.getProperty("Specification-Version");
                REQUIRED_DESIGNER_VERSION = properties.getProperty("Required-Designer-Version");
                REQUIRED_DATABASE_VERSION = properties.getProperty("Required-Database-Version");
            }

            // A null result here makes the module versions copy the main jar's values, which can
            // themselves be null.
            properties = Utils.readJARManifest(new File(PalioConfig.getBaseDir(), "lib/jPalioModules.jar"));
            if (properties != null){
                MODULES_IMPLEMENTATION_VERSION = properties.getProperty("Implementation-Version");
                MODULES_SPECIFICATION_VERSION = properties.getProperty("Specification-Version");
            }else {
                MODULES_IMPLEMENTATION_VERSION = PALIO_IMPLEMENTATION_VERSION;
                MODULES_SPECIFICATION_VERSION = PALIO_SPECIFICATION_VERSION;
            }

        } catch (IOException e) {
            // The exception is only printed, so class loading still succeeds and the getters
            // return whatever was set before the failure.
            e.printStackTrace();
        }
    }

    public static String getSpecificationVersion(){
        return PALIO_SPECIFICATION_VERSION;
    }

    public static String getImplementationVersion(){
        return PALIO_IMPLEMENTATION_VERSION;
    }

    public static String getModulesImplementationVersion() {
        return MODULES_IMPLEMENTATION_VERSION;
    }

    public static String getModulesSpecificationVersion() {
        return MODULES_SPECIFICATION_VERSION;
    }

    public static String getRequiredDesignerVersion(){
        return REQUIRED_DESIGNER_VERSION;
    }

    public static String getRequiredDatabaseVersion(){
        return REQUIRED_DATABASE_VERSION;
    }
}

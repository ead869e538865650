/*
 * Ties the server's lifetime to the web application's. On startup it keeps the servlet context,
 * passes it to Logger, loads the configuration and starts the global listeners, then starts every
 * server instance from that configuration. On shutdown it stops the global listeners and then all
 * instances. Each phase is reported both on standard output and in the servlet context log.
 */
package palio.config;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.w3c.dom.Element;

import palio.Logger;
import palio.PalioServer;

/**
 * Listener kontekstu, który wczytuje konfigurację i uruchamia serwer, oraz zatrzymuje serwer
 */
public final class ContextListener implements ServletContextListener{
	/**
	 * Static so that getServletConext can hand it out anywhere; it stays null until
	 * contextInitialized runs, and contextDestroyed depends on it being set.
	 */
	private static ServletContext context;

	public void contextDestroyed(ServletContextEvent event){
        String version = PalioServer.getSpecificationVersion();
        System.out.println("jPALIO stopping " + version);
        context.log("jPALIO stopping " + version);

        // Global listeners stop before the instances, the reverse of the startup order.
        PalioServer.shutdownGlobalListeners();
        PalioServer.shutdownAllInstances();

        System.out.println("jPALIO stopped " + version);
        context.log("jPALIO stopped " + version);
	}

    public void contextInitialized(ServletContextEvent event){
        context = event.getServletContext();

        Logger.setContext(context);

        String version = PalioServer.getSpecificationVersion();
        System.out.println("jPALIO startting... " + version);
        context.log("jPALIO startting... " + version);

        // The configuration element returned here is the input for starting the instances, so this
        // call must come first.
        Element configuration = PalioConfig.initializeAndStartGlobalListeners();
        PalioServer.startAllInstances(configuration);

        System.out.println("jPALIO started " + version);
        context.log("jPALIO started " + version);

        String directory = Logger.getLogsDirectory().toString();
        System.out.println("Logs are located in " + directory);
        context.log("Logs are located in " + directory);
    }

    /**
     * Zwraca kontekst serwletów
     * @return kontekst
     */
    public static ServletContext getServletConext(){
        return context;
    }

}

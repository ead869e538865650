package solvitix.modules.functions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import solvitix.project.Session;

import palio.services.modules.PalioFunctionEntry;
import palio.services.modules.PalioModuleEntry;

import torn.omea.framework.errors.OmeaException;

/** The server's modules and their functions (service palio.modules), read once per session. */
public class FunctionManager {
	/**
	 * Session keys are weak, so an entry goes once its session is unreachable.
	 */
	private static final WeakHashMap<Session, FunctionManager> managers = new WeakHashMap<Session, FunctionManager>();

	private final WeakReference<Session> session; // weak: managers would never drop a key that its value holds
	private LinkedHashMap<String, LinkedHashMap<String, FunctionInfo>> modules;

	private FunctionManager(Session session) {
		this.session = new WeakReference<Session>(session);
	}

	public static synchronized FunctionManager getFunctionManager(Session session) {
		FunctionManager manager = managers.get(session);
		if (manager == null) managers.put(session, manager = new FunctionManager(session));
		return manager;
	}

	/** Module name -> function name -> function; empty when the server cannot tell. */
	public synchronized Map<String, LinkedHashMap<String, FunctionInfo>> getModules() {
		// Read once: after an error the partial map is kept and never read again.
		if (modules == null) {
			modules = new LinkedHashMap<String, LinkedHashMap<String, FunctionInfo>>();
			Session session = this.session.get();
			try {
				for (PalioModuleEntry module : session.getAllModules()) {
					// Functions of one name are gathered as overloads in the order the server
					// lists them.
					LinkedHashMap<String, ArrayList<PalioFunctionEntry>> overloads = new LinkedHashMap<String, ArrayList<PalioFunctionEntry>>();
					for (PalioFunctionEntry entry : session.getFunctions(module.name))
						overloads.computeIfAbsent(entry.name, name -> new ArrayList<PalioFunctionEntry>()).add(entry);
					LinkedHashMap<String, FunctionInfo> functions = new LinkedHashMap<String, FunctionInfo>();
					for (Map.Entry<String, ArrayList<PalioFunctionEntry>> each : overloads.entrySet())
						functions.put(each.getKey(), new FunctionInfo(module.name, each.getValue().toArray(new PalioFunctionEntry[0])));
					modules.put(module.name, functions);
				}
			} catch (OmeaException e) {
				e.printStackTrace();
			}
		}
		return modules;
	}

	/** The function named module.name (or module:name; a bare name is of module palio), or null. */
	public FunctionInfo getFunctionInfo(String name) {
		// The later of '.' and ':' splits the name: "a.b" is function b of module a, "f" is f of
		// palio, "a.b:c" is c of module "a.b".
		int dot = Math.max(name.indexOf('.'), name.indexOf(':'));
		Map<String, FunctionInfo> functions = getModules().get(dot < 0 ? "palio" : name.substring(0, dot));
		return functions == null ? null : functions.get(name.substring(dot + 1));
	}
}

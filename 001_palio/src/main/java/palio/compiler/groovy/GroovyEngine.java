package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.groovy.control.CompilationFailedException;

import palio.Instance;
import palio.PalioException;
import palio.pelements.PObject;

/**
 * Klasa GroovyEngine jest własnym {@link GroovyClassLoader}, który pozwala kompilować kod klas bez potrzeby istnienia
 * plików.<br>
 * Klasa korzysta z tzw. Tracerów, które śledzą zależności między skompilowanymi klasami. Algorytm:<br>
 * kompilator sprawdza, które już skompilowane klasy zostały załadowane w czasie kompilacji. Każda z nich jest dodawana
 * do zbioru dependencies nowo skompilowanej klasy, a identyfikator kompilowanego obiektu do jej usages.<br>
 * przy usuwaniu obiektu usuwane są również kompilaty, które z niego korzystały.
 */
public class GroovyEngine extends GroovyClassLoader {
	public GroovyEngine(Instance instance) {
		this.instance = instance;
	}

	private final Instance instance;

	/**
	 * Klasa przechowująca informację o jednej skompilowanej klasie (jednym compilu)
	 */
	private static class TracerEntry {
		private Class compiledClass;
		private LinkedList<Long> usages = null; // identyfikatory obiektów, których kompilaty korzystają z tej klasy
		private LinkedList<TracerEntry> dependencies = null; // lista elementów compila wykorzystanych przy kompilacji
	}

	/**
	 * Kod klasy na jej wpis
	 */
	private Map<String, TracerEntry> codeToClass = new HashMap<String, TracerEntry>();

	/**
	 * Identyfikator obiektu na klasę utworzoną w czasie compila ze źródła obiektu
	 */
	private Map<Long, TracerEntry> idToClass = new HashMap<Long, TracerEntry>();

	/**
	 * Metoda usuwa compile konkretnych elementów podanych w zbiorze oraz elementów od nich zależnych
	 * 
	 * @param objectsToCheck
	 *            identyfikatory obiektów do sprawdzenia
	 * @return identyfikatory wszystkich sprawdzonych obiektów
	 */
	public synchronized Set<Long> clearUsages(Set<Long> objectsToCheck) {
		TreeSet<Long> objectsChecked = new TreeSet<Long>();

		// The passed set is drained and ends empty. The result also holds IDs that had no compiled
		// entry.
		while (!objectsToCheck.isEmpty()) {
			Iterator<Long> iterator = objectsToCheck.iterator();
			final Long ID = iterator.next();
			iterator.remove();
			objectsChecked.add(ID);

			TracerEntry entry = idToClass.remove(ID);
			if (entry == null)
				continue;

			// The entry was stored under its code, so this removal only matches if the compiled
			// class name equals that code.
			codeToClass.remove(entry.compiledClass.getName());

			// usuwanie użycia z klas wykorzystywanych przez tę
			for (TracerEntry dependenced : entry.dependencies)
				dependenced.usages.remove(ID);

			// usuwanie użycia z innych klas
			for (Long usage : entry.usages) {
				// Each remaining usage is still registered here, because removing an object also
				// takes its ID out of every dependency's usages. Queuing it makes the clearing
				// transitive.
				idToClass.get(usage).dependencies.remove(entry);
				objectsToCheck.add(usage); // jeśli klasa jest usuwana, to i jej użycia
			}
		}

		return objectsChecked;
	}

	/**
	 * Caching is left out here so that only codeToClass serves compiled classes. An entry removed
	 * by clearUsages is then never returned from the cache again.
	 */
	protected void setClassCacheEntry(Class cls) {
		// do nothing
	}

	protected synchronized Class getClassCacheEntry(String name) {
		TracerEntry entry = codeToClass.get(name);
		return entry != null ? entry.compiledClass : null;
	}

	private LinkedList<String> loadedClasses = null;

	/**
	 * Nadpisanie metody klasy bazowej, które zapamiętuje załadowane skompilowane klasy i w razie braku klasy próbuje
	 * pobrać ją z obiektów instancji
	 */
	@Override
	public Class loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript, boolean resolve)
			throws ClassNotFoundException {
		try {
			Class aClass = super.loadClass(name, lookupScriptFiles, preferClassOverScript, resolve);

			synchronized (this) {
				// Names are recorded only while a compileToPalioClass call is running, that is,
				// while loadedClasses is not null.
				if (codeToClass.get(name) != null)
					if (loadedClasses != null)
						loadedClasses.add(name);
			}
			return aClass;
		} catch (ClassNotFoundException e) {
			synchronized (this) {
				if (codeToClass.get(name) != null) {
					if (loadedClasses != null)
						loadedClasses.add(name);
					return codeToClass.get(name).compiledClass;
				}
			}

			// sproboj z elementow
			final Long ID;
			try {
				ID = instance.getElementByCodeCache().getObject(name);
			} catch (PalioException e1) {
				throw new ClassNotFoundException("Can't check object of code " + name, e1);
			}
			PObject object;
			try {
				object = instance.getObject(ID);
			} catch (PalioException e1) {
				throw new ClassNotFoundException("Can't get object of ID " + ID, e1);
			}
			try {
				Class aClass = object.getGroovyClass();
				synchronized (this) {
					// The entry may exist only now, because fetching the class can register it, so
					// the check runs after the call.
					if (codeToClass.get(name) != null)
						if (loadedClasses != null)
							loadedClasses.add(name);
				}
				return aClass;
			} catch (PalioException e1) {
				throw new ClassNotFoundException("Object failed of ID " + ID, e1);
			}
		} catch (CompilationFailedException e) {
			throw e;
		}
	}

	/**
	 * Metoda kompiluje podany parametrem kod do klasy
	 */
	public synchronized Class compileToPalioClass(Long ID, String code, String body) throws ClassNotFoundException {
		// The list is saved and restored, so a compilation started inside loadClass does not mix
		// its dependencies into the outer one.
		LinkedList<String> oldLoadedClasses = loadedClasses;
		try {
			loadedClasses = new LinkedList<String>();

			// For example, code "a.b.C" gives "a/b/C.groovy" on a system using '/'.
			String filename = code.replace('.', File.separatorChar) + ".groovy";
			Class aClass;
			try {
				aClass = parseClass(body, filename);
			} catch (CompilationFailedException e2) {
				throw new ClassNotFoundException("Syntax error in " + code, e2);
			}
			if (aClass == null)
				return null;

			// dodanie do zależności nowo utworzonej klasy wykorzystanych wewnątrz klas
			TracerEntry entry = new TracerEntry();
			entry.compiledClass = aClass;
			entry.dependencies = new LinkedList<TracerEntry>();
			entry.usages = new LinkedList<Long>();

			for (String loadedClass : loadedClasses) {
				// This is never null here, because only names present in codeToClass are recorded.
				TracerEntry usedEntry = codeToClass.get(loadedClass);
				entry.dependencies.add(usedEntry);
				usedEntry.usages.add(ID);
			}
			// The class is stored under code, so getClassCacheEntry finds it only if code equals
			// the class name.
			codeToClass.put(code, entry);
			idToClass.put(ID, entry);

			return aClass;
		} finally {
			loadedClasses = oldLoadedClasses;
		}
	}

	/**
	 * Sprawdzenie kodu czy jest prawidłowy
	 * 
	 * @param code
	 * @param body
	 * @return jeśli null to poprawnie się skompilował - jeśli nie null, to tam błędy
	 */
	public synchronized CompilationFailedException getCompilationError(String code, String body) {
		LinkedList<String> oldLoadedClasses = loadedClasses;
		try {
			// Classes loaded during this check are not recorded, and the result is never
			// registered.
			loadedClasses = null;

			String filename = code.replace('.', File.separatorChar) + ".groovy";
			CompilationFailedException e2;
			try {
				parseClass(body, filename);
				return null;
			} catch (CompilationFailedException e) {
				e2 = e;
			}

			return e2;
		} finally {
			loadedClasses = oldLoadedClasses;
		}
	}
	
}

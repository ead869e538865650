package torn.omea.framework.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;

/**
 * Orders the objects changed in a transaction for storing so that references among them hold:
 * created objects (each after the created objects it references), then changed objects, then
 * deleted objects (each before the deleted objects it references). Objects created and deleted
 * in the same transaction are left out.
 */
public class ObjectsForUpdateSorter
{
	public static List getSortedObjectsToUpdate(Collection objects)
	{
		Map created = new LinkedHashMap();
		Map deleted = new LinkedHashMap();
		List changed = new ArrayList();
		for (Iterator i = objects.iterator(); i.hasNext();)
		{
			OmeaObject object = (OmeaObject) i.next();
			if (object.isPermanent() && object.wasPermanent())
				changed.add(object);
			else if (object.isPermanent())
				created.put(object.getId(), object);
			else if (object.wasPermanent())
				deleted.put(object.getId(), object);
		}

		List result = referencedFirst(created);
		result.addAll(changed);
		List deletions = referencedFirst(deleted);
		Collections.reverse(deletions);
		result.addAll(deletions);
		return result;
	}

	/** Returns the objects (of an id to object map) so that each follows those it references. */
	private static List referencedFirst(Map objects)
	{
		List result = new ArrayList(objects.size());
		Set visited = new HashSet();
		for (Iterator i = objects.values().iterator(); i.hasNext();)
			visit((OmeaObject) i.next(), objects, visited, result);
		return result;
	}

	private static void visit(OmeaObject object, Map objects, Set visited, List result)
	{
		if (!visited.add(object.getId()))
			return;
		OmeaPool pool = object.getPool();
		for (Iterator i = pool.getSlotCollection().iterator(); i.hasNext();)
		{
			String slot = (String) i.next();
			if (pool.isReference(slot))
			{
				OmeaObject target = (OmeaObject) objects.get(object.getReference(slot));
				if (target != null)
					visit(target, objects, visited, result);
			}
		}
		result.add(object);
	}
}

/*
 * Works out which designer objects to export from the DS_HISTORY change log, either for all
 * changes since a date or for a patch and every patch below it. Both entry points read pool, id
 * and operation rows in operation-date order and pass them to getExportDelegate. That method folds
 * each object's operations into one net state and turns large-object changes into updates of their
 * owning objects. It then splits the result per pool into changed and deleted sets, which the
 * returned delegate answers from.
 */
package palio.services;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import palio.Instance;
import palio.PalioException;
import palio.modules.Sql;
import palio.services.designer.PalioMetaData;
import palio.services.portal.FilteredExportDelegate;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.utils.QueryUtils;

public class DesignerHistory {
	/**
	 * Operation codes as stored in DS_HISTORY.operation_type, compared after upper-casing.
	 */
	private static final String CREATED = "C";
	private static final String UPDATED = "U";
	private static final String DELETED = "D";
	
	public static FilteredExportDelegate getModifiedElements(Instance instance,Date from) throws PalioException {
		LinkedList<Object[]> triples;
		// Selects rows from the given moment onward, inclusive; the date order matters because
		// states are folded in sequence.
		triples = instance.getPalioConnector().read(
			"select object_pool,object_id,operation_type from DS_HISTORY " 
				+"where operation_date >= ? order by operation_date",
			new Object[]{new Timestamp(from.getTime())});
			
		return getExportDelegate(triples);
	}
	
	public static FilteredExportDelegate getPatchedElements(Instance instance,Long patchId) throws PalioException {
		// starting from the given patch, collect all of its
		// descendant patches
		ArrayList allPatches=new ArrayList(7);
		allPatches.add(patchId);
		Object[] newPatchesToCheck={patchId};
		
		// Walks the patch tree one level at a time: each pass fetches the children of the previous
		// level and stops when a level has none. For example, patch 1 with child 2 and grandchild
		// 3 collects 1, 2 and 3 after three queries.
		while(newPatchesToCheck!=null) {
			LinkedList<Object[]> result=instance.getPalioConnector().read(
				"select id from DS_PATCHES where parent_id in "+Sql.toInQuery(newPatchesToCheck));
			if(result.isEmpty()) {
				newPatchesToCheck=null; continue;
			}
			
			// The children found become the next level to query and are also added to the full
			// list.
			newPatchesToCheck=new Object[result.size()];
			int i=0;
			for (Object[] row : result) {
				newPatchesToCheck[i++]=row[0];
				allPatches.add(row[0]);
			}
		}
		
		// having all the patches it is possible to get modified
		// objects from history ordered by operation date
		
		LinkedList<Object[]> triples=instance.getPalioConnector().read(
			"select object_pool,object_id,operation_type from DS_HISTORY "
				+"where patch_id in "+Sql.toInQuery(allPatches.toArray())
				+" order by operation_date");
		
		return getExportDelegate(triples);
	}
	
	private static FilteredExportDelegate getExportDelegate(LinkedList<Object[]> triples) throws PalioException {
		// Holds one map per pool from object id to its net operation, ordered by the pool's own
		// comparator.
		Map<OmeaPool,TreeMap<OmeaObjectId,String>> pools=new HashMap<OmeaPool,TreeMap<OmeaObjectId,String>>(17);
		
		for (Object[] row : triples) {
			OmeaPool pool=PalioMetaData.getInstance().getPool((String)row[0]);
			TreeMap<OmeaObjectId,String> mapping=pools.get(pool);
			if(mapping==null) {
				mapping=new TreeMap<OmeaObjectId,String>(pool.getDefaultComparator());
				pools.put(pool,mapping);
			}
			
			OmeaObjectId object;
			try {
				object=QueryUtils.parseId(pool,(String)row[1]);
			} catch (ParseException e) {
				throw new PalioException("Cannot parse OmeaObjectId from DS_HISTORY.object_id: "
					+row[1],e);
			}
			
			String state=mapping.get(object);
			String operationType=((String)row[2]).toUpperCase();
			
			// On its first sighting an object takes the operation. After C, a D removes the object
			// entirely and anything else keeps C. After U or D, a D gives D and anything else
			// gives U. So D then C yields U, and C, U, D yields no entry.
			if(state==null) {
				state=operationType;
			} else if(state.equals(CREATED)) {
				state=operationType.equals(DELETED) ? null : CREATED;
			} else {
				state=operationType.equals(DELETED) ? DELETED : UPDATED;
			}
			
			if(state!=null) {
				mapping.put(object,state);
			} else {
				// An object created and deleted within the range is thus neither exported nor
				// deleted.
				mapping.remove(object);
			}
		}
		
		// This must run after folding and before the split, so LOB pools are merged into their
		// owners and never appear in the result.
		applyLobUpdates(pools,"objects","object tags");
		applyLobUpdates(pools,"media","media contents");
		
		final Map changePools=new HashMap(17);
		final Map deletePools=new HashMap(17);
		
		for (Iterator i = pools.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			OmeaPool pool=(OmeaPool)entry.getKey();
			Map mapping=(Map)entry.getValue();
			
			Set deletes=null;
			Set changes=null;
			Map.Entry objectState;
			for (Iterator l = mapping.entrySet().iterator();l.hasNext();) {
				objectState = (Map.Entry) l.next();
				OmeaObjectId object=(OmeaObjectId)objectState.getKey();
				Object state=objectState.getValue();
				assert state!=null;
				// C and U both land in the changed set; only D goes to the deleted set.
				if(state.equals(DELETED)) {
					if(deletes==null) {
						deletes=new TreeSet(pool.getDefaultComparator());
						// The unmodifiable view is stored as soon as the set is made, and later
						// adds to the same set show through it.
						deletePools.put(pool,Collections.unmodifiableSet(deletes));
					}
					deletes.add(object);
				} else {
					if(changes==null) {
						changes=new TreeSet(pool.getDefaultComparator());
						changePools.put(pool,Collections.unmodifiableSet(changes));
					}
					changes.add(object);
				}
			}
		}
		
		return new FilteredExportDelegate() {
			public Set getCreatedOrUpdatedObjects(OmeaPool pool) {
				Set changes=(Set)changePools.get(pool);
				// Pools without entries give an empty set rather than null.
				return changes!=null ? changes : Collections.EMPTY_SET;
			}
			public Set getDeletedObjects(OmeaPool pool) {
				Set deletes=(Set)deletePools.get(pool);
				return deletes!=null ? deletes : Collections.EMPTY_SET;
			}
		};
	}
	
	/**
	 * Marks the owner of each changed LOB as UPDATED, whatever the LOB's own operation, unless the
	 * owner already has a state. The owner is found in the owning pool by the LOB's key, and the
	 * LOB pool is then dropped from the map.
	 */
	private static void applyLobUpdates(Map pools,String poolName,String lobPoolName) {
		SimplePool lobPool=(SimplePool)PalioMetaData.getInstance().getPool(lobPoolName);
		Map lobMapping=(Map)pools.get(lobPool);
		if(lobMapping==null) return;
		
		SimplePool pool=(SimplePool)PalioMetaData.getInstance().getPool(poolName);
		Map mapping=(Map)pools.get(pool);
		if(mapping==null) {
			// The owning pool may have no history rows of its own, so its map is created here.
			mapping=new TreeMap(pool.getDefaultComparator());
			pools.put(pool,mapping);
		}
		
		for (Iterator i = lobMapping.keySet().iterator();i.hasNext();) {
			SimplePool.Id lob = (SimplePool.Id) i.next();
			SimplePool.Id object = pool.getObjectId(lob.getKey());
			// An owner already marked C or D keeps that state; only owners with no entry become U.
			if(mapping.get(object)==null) mapping.put(object,UPDATED);
		}
		
		pools.remove(lobPool);
	}
}

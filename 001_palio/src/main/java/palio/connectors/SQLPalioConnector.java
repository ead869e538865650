/*
 * Maps the P_* tables of a SQL database to Palio system objects and writes changes back, using the
 * row helpers readLine, read, write and getSequence. Single-item getters fetch one row by ID or by
 * name and build a PPage, PObject, PUser or similar object. When no row is found they throw
 * PalioException; getSession alone returns null instead. The getAll methods read whole tables, and
 * for pages and roles they attach privilege links in a second pass. Session reads and writes add
 * optional HTTP header columns, whose names come from instance.getHTTPHeadersQuery and whose
 * values are matched by position. The remaining methods are single insert, update or delete
 * statements for users, roles, privileges, regions, media and objects.
 */
package palio.connectors;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import palio.Constants;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.Utils;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

/**
 * Abstract class providing common implementations of some methods for accessing Palio
 * system objects.
 */
abstract class SQLPalioConnector
		extends SQLConnector
		implements PalioConnectable, Constants {

	/**
	 * Hands the database path and connection properties to SQLConnector unchanged.
	 */
	public SQLPalioConnector(String path, Properties p) {
		super(path, p);
	}

	public PTreeType getTreeType(Long ID)
	throws PalioException {
		// readLine gives the matching row's columns in select order, or null when nothing matches,
		// so here line[0..2] are PARENT_ID, NAME and CODE.
		Object[] line = readLine("select PARENT_ID, NAME, CODE from P_TREE_TYPES where id=" + ID);
		if (line != null)
			return new PTreeType(
					instance,
					ID,
					(Long)line[0],
					(String)line[1],
					(String)line[2]);
		else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoTreeType"), ID);
	}

	/**
	 * Builds every page in two passes: first one PPage per P_PAGES row keyed by ID, then each
	 * P_PAGES_PRIVS row adds its privilege to the page it names. The result is the values view of
	 * a HashMap, so its order is unspecified.
	 */
	public Collection getAllPages()
	throws PalioException {
		List pages = read("select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, NAME, CODE, IS_PROTECTED, IS_NO_REFRESH, IS_BINARY, NO_CHECKSUM from P_PAGES");
		Map pgs = new HashMap(pages.size());
		// Passed as the privilege-list argument when each page is built; the privileges themselves
		// arrive afterwards through addAccessPriv.
		LinkedList emptyL = new LinkedList();
		for(Iterator iter = pages.iterator(); iter.hasNext(); ) {
			Object line[] = (Object[])iter.next();
			// ID is column 0 here, so every other field sits one index higher than in getPage: for
			// example, NAME is line[5] here but line[4] there.
			Long ID = (Long)line[0];
			pgs.put(
					ID,
					new PPage(
							instance,
							ID,
							(Long)line[1],
							(Long)line[2],
							(Long)line[3],
							(Long)line[4],
							null,
							null,
							null,
							LONG_ZERO,
							(String)line[5],
							(String)line[6],
							Utils.getBoolean((String)line[7]),
							Utils.getBoolean((String)line[8]),
							Utils.getBoolean((String)line[9]),
							Utils.getBoolean((String)line[10]),
							emptyL));
		}
		pages.clear();
		pages = read("select P_PAGE_ID, P_PRIV_ID from P_PAGES_PRIVS");
		for(Iterator iter = pages.iterator(); iter.hasNext(); ) {
			Object line[] = (Object[])iter.next();
			PPage p = (PPage) pgs.get(line[0]);
			// A link row naming a page that is absent from P_PAGES aborts the whole load with
			// PalioException rather than being skipped.
			if (p == null)
				throw new PalioException(nameForLog + ' ' + "Niespójność stron i przywileji");
			p.addAccessPriv((Long)line[1]);
		}
		pages.clear();
		return pgs.values();
	}

	public PPage getPage(Long ID)
	throws PalioException {
		Object line[] = readLine("select P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, NAME, CODE, IS_PROTECTED, IS_NO_REFRESH, IS_BINARY, NO_CHECKSUM from P_PAGES where id=" + ID);
		if (line != null) {
			LinkedList rps = read("select P_PRIV_ID from P_PAGES_PRIVS where P_PAGE_ID=" + ID);
			return new PPage(
					instance,
					ID,
					(Long)line[0],
					(Long)line[1],
					(Long)line[2],
					(Long)line[3],
					null,
					null,
					null,
					LONG_ZERO,
					(String)line[4],
					(String)line[5],
					Utils.getBoolean((String)line[6]),
					Utils.getBoolean((String)line[7]),
					Utils.getBoolean((String)line[8]),
					Utils.getBoolean((String)line[9]),
					rps);
		} else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoPage"), ID);
	}

	/**
	 * Loads every P_OBJECTS row into a HashSet; objects need no second link pass.
	 */
	public Collection getAllObjects()
	throws PalioException {
		List objs = read("select ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, COMPRESSION, CODE, TYPE_ID from P_OBJECTS");
		Collection result = new HashSet(objs.size());
		for(Iterator iter = objs.iterator(); iter.hasNext(); ) {
			Object line[] = (Object[])iter.next();
			// The constructor takes CODE (line[6]) before the COMPRESSION flag (line[5]), so those
			// two indices are swapped against the select list; getObject keeps the same swap with
			// indices 5 and 4.
			result.add(
					new PObject(
							instance,
							(Long)line[0],
							(Long)line[1],
							null,
							null,
							(String)line[2],
							(String)line[3],
							(String)line[4],
							(String)line[6],
							Utils.getBoolean((String)line[5]),
							(Long)line[7]));
		}
		objs.clear();
		return result;
	}

	public PObject getObject(Long ID)
	throws PalioException {
		Object line[] = readLine("select P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, COMPRESSION, CODE, TYPE_ID from P_OBJECTS where ID=" + ID);
		if (line != null)
			return new PObject(
					instance,
					ID,
					(Long)line[0],
					null,
					null,
					(String)line[1],
					(String)line[2],
					(String)line[3],
					(String)line[5],
					Utils.getBoolean((String)line[4]),
					(Long)line[6]);
		else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoObject"), ID);
	}

	/**
	 * Each row includes the CONTENT bytes, so the body of every media item is held in memory at
	 * once.
	 */
	public Collection getAllMedia()
	throws PalioException {
		List docs = read("select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, FILE_NAME, LAST_UPDATED, DOC_SIZE, CONTENT, DESCRIPTION from P_MEDIA");
		Collection result = new HashSet(docs.size());
		for(Iterator iter = docs.iterator(); iter.hasNext(); ) {
			Object line[] = (Object[])iter.next();
			result.add(
					new PMedia(
							instance,
							(Long)line[0],
							(Long)line[1],
							(Long)line[2],
							(String)line[3],
							(String)line[4],
							(Date)line[5],
							(Long)line[6],
							(byte[]) line[7],
							(String) line[8]));
		}
		docs.clear();
		return result;
	}

	public PMedia getMedia(Long ID)
	throws PalioException {
		Object line[] = readLine("select P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, FILE_NAME, LAST_UPDATED, DOC_SIZE, CONTENT, DESCRIPTION from P_MEDIA where ID=" + ID);
		if (line != null)
			return new PMedia(
					instance,
					ID,
					(Long)line[0],
					(Long)line[1],
					(String)line[2],
					(String)line[3],
					(Date)line[4],
					(Long)line[5],
					(byte[]) line[6],
					(String) line[7]);
		else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoMedia"), ID);
	}

	public PMimeType getMimeType(Long ID)
	throws PalioException {
		Object line[] = readLine("select NAME, VALUE from P_MIME_TYPES where ID=" + ID);
		if (line != null)
			return new PMimeType(ID, (String) line[0], (String) line[1]);
		else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoMimeType"), ID);
	}

	public Collection getAllPrivs()
	throws PalioException {
		List priv = read("select ID, NAME, DESCRIPTION from P_PRIVS");
		Collection result = new HashSet(priv.size());
		for(Iterator iter = priv.iterator(); iter.hasNext(); ) {
			Object line[] = (Object[])iter.next();
			result.add(new PPriv((Long)line[0], (String)line[1], (String)line[2]));
		}
		priv.clear();
		return result;
	}

	public PPriv getPriv(Long ID)
	throws PalioException {
		Object line[] = readLine("select NAME, DESCRIPTION from P_PRIVS where ID=" + ID);
		if (line != null)
			return new PPriv(ID, (String) line[0], (String)line[1]);
		else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoPriv"), ID);
	}

	/**
	 * Looks up by NAME with a bound parameter; if several rows share the name, only the first row
	 * read is used. The same holds for getRole, getRegion and getUser by name.
	 */
	public PPriv getPriv(String name)
	throws PalioException {
		LinkedList rows = read("select ID, DESCRIPTION from P_PRIVS where NAME=?", new Object[]{name});
		// An empty result is turned into null so that the same not-found branch as the ID lookups
		// applies.
		Object line[] = rows.isEmpty() ? null : (Object[]) rows.getFirst();
		if (line != null)
			return new PPriv((Long) line[0], name, (String)line[1]);
		else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoPrivName"), name);
	}

	/**
	 * Uses the same two-pass scheme as getAllPages. Roles are keyed by ID first, then each
	 * P_PRIVS_ROLES row adds a privilege through addPriv, and a link to an unknown role fails the
	 * load.
	 */
	public Collection getAllRoles()
	throws PalioException {
		List roles = read("select ID, PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION from P_ROLES");
		Map lr = new HashMap(roles.size());
		LinkedList emptyL = new LinkedList();
		for(Iterator iter = roles.iterator(); iter.hasNext(); ) {
			Object line[] = (Object[])iter.next();
			lr.put(
					line[0],
					new PRole(
							(Long)line[0],
							(Long)line[1],
							(String)line[2],
							(String)line[3],
							(String)line[4],
							emptyL));
		}
		roles.clear();
		roles = read("select P_ROLE_ID, P_PRIV_ID from P_PRIVS_ROLES");
		for(Iterator iter = roles.iterator(); iter.hasNext(); ) {
			Object line[] = (Object[])iter.next();
			PRole r = (PRole) lr.get(line[0]);
			if (r == null)
				throw new PalioException(nameForLog + ' ' + "Niespójność ról i przywileji");
			r.addPriv((Long)line[1]);
		}
		roles.clear();
		return lr.values();
	}

	public PRole getRole(Long ID)
	throws PalioException {
		Object line[] = readLine("select PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION from P_ROLES where ID=" + ID);
		if (line != null) {
			LinkedList rps = read("select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID=" + ID);
			return new PRole(
					ID,
					(Long)line[0],
					(String)line[1],
					(String)line[2],
					(String)line[3],
					rps);
		} else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoRole"), ID);
	}

	public PRole getRole(String name)
	throws PalioException {
		LinkedList rows = read("select ID, PARENT_ID, DISPLAY_NAME, DESCRIPTION from P_ROLES where NAME=?", new Object[]{name});
		Object line[] = rows.isEmpty() ? null : (Object[]) rows.getFirst();
		if (line != null) {
			// Only the name was given, so the privilege links are fetched by the ID that the first
			// query returned in line[0].
			LinkedList rps = read("select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID=" + line[0]);
			return new PRole(
					(Long)line[0],
					(Long)line[1],
					name,
					(String)line[2],
					(String)line[3],
					rps);
		} else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoRoleName"), name);
	}

	public PRegion getRegion(Long ID)
	throws PalioException {
		Object line[] = readLine("select PARENT_ID, NAME, DISPLAY_NAME from P_REGIONS where ID=" + ID);
		if (line != null)
			return new PRegion(
					ID,
					(Long)line[0],
					(String)line[1],
					(String)line[2]);
		else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoRegion"), ID);
	}

	public PRegion getRegion(String name)
	throws PalioException {
		LinkedList rows = read("select ID, PARENT_ID, DISPLAY_NAME from P_REGIONS where NAME=?", new Object[]{name});
		Object line[] = rows.isEmpty() ? null : (Object[]) rows.getFirst();
		if (line != null)
			return new PRegion(
					(Long)line[0],
					(Long)line[1],
					name,
					(String)line[2]);
		else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoRegionName"), name);
	}

	/**
	 * Returns the open sessions of one user, meaning those with a null LOGOUT_DATE. Each
	 * one-column row is replaced in place through ListIterator.set by its single value, so the
	 * list ends up holding bare IDs rather than Object[] rows.
	 */
	private LinkedList getUserSessions(Long userID)
	throws PalioException {
		LinkedList sessions = read("select ID from P_SESSIONS where LOGOUT_DATE is null and P_USER_ID="+userID);
		for(ListIterator iter = sessions.listIterator(); iter.hasNext(); ) {
			Object line[] = (Object[])iter.next();
			iter.set(line[0]);
		}
		return sessions;
	}

	public PUser getUser(Long ID)
	throws PalioException {
		// PASSWORD is cast to byte[], the same type that addUser writes.
		Object line[] = readLine("select LOGIN, PASSWORD, EXPIRE_DATE, EXPIRE_SESSIONS, MAX_SESSIONS, SESSION_TIMEOUT, LAST_LOGIN, LAST_WRONG_LOGIN, STATUS  from P_USERS where ID=" + ID);
		if (line != null) {
			// Each row pairs a role ID with the region it applies in; the rows are passed to PUser
			// as read returns them.
			LinkedList rolRegs = read("select P_ROLE_ID, P_REGION_ID from P_USERS_ROLES_REGIONS where P_USER_ID="+ID);
			return new PUser(
					instance,
					ID,
					(String)line[0],
					(byte[])line[1],
					(Date)line[2],
					(Long)line[3],
					(Long)line[4],
					(Long)line[5],
					(Date)line[6],
					(Date)line[7],
					(String)line[8],
					rolRegs);
		} else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoUser"), ID);
	}

	/**
	 * Matches on LOGIN, so ID replaces LOGIN at index 0 and the other columns keep the same
	 * positions as in getUser(Long).
	 */
	public PUser getUser(String name)
	throws PalioException {
		LinkedList rows = read("select ID, PASSWORD, EXPIRE_DATE, EXPIRE_SESSIONS, MAX_SESSIONS, SESSION_TIMEOUT, LAST_LOGIN, LAST_WRONG_LOGIN, STATUS from P_USERS where LOGIN=?", new Object[]{name});
		Object line[] = rows.isEmpty() ? null : (Object[]) rows.getFirst();
		if (line != null) {
			LinkedList rolRegs = read("select P_ROLE_ID, P_REGION_ID from P_USERS_ROLES_REGIONS where P_USER_ID="+line[0]);
			return new PUser(
					instance,
					(Long)line[0],
					name,
					(byte[])line[1],
					(Date)line[2],
					(Long)line[3],
					(Long)line[4],
					(Long)line[5],
					(Date)line[6],
					(Date)line[7],
					(String)line[8],
					rolRegs);
		} else
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoUser"), name);
	}

	/**
	 * New users start with status 'N', the same value unlockUser sets; MAX_SESSIONS, LAST_LOGIN
	 * and LAST_WRONG_LOGIN are not part of this insert.
	 */
	public void addUser(Long ID, String name, byte[] password, Date expireDate, Long expireSession, Long sessionTimeout)
	throws PalioException {
		write(
			"insert into p_users (id, status, login, password, expire_date, expire_sessions, session_timeout) values (?, 'N', ?, ?, ?, ?, ?)",
			new Object[] {ID, name, password, expireDate, expireSession, sessionTimeout});
	}

	/**
	 * The column name is joined into the statement text while only the value and ID are bound, so
	 * field must name a real P_USERS column. For example, field "EXPIRE_DATE" gives "update
	 * p_users set EXPIRE_DATE=? where id=?".
	 */
	public void updateUser(Long ID, String field, Object newValue)
	throws PalioException {
		write(new StringBuffer(64).append("update p_users set ").append(field).append("=? where id=?").toString(),
				new Object[]{newValue, ID});
	}
	
	public void addRoleToUser(Long userID, Long roleID, Long regionID)
	throws PalioException {
		write("insert into p_users_roles_regions (p_user_id, p_role_id, p_region_id) values (?, ?, ?)",
				new Object[]{userID, roleID, regionID});
	}

	public void removeRoleFromUser(Long userID, Long roleID, Long regionID)
	throws PalioException {
		write("delete from p_users_roles_regions where p_user_id=? and p_role_id=? and p_region_id=?",
				new Object[]{userID, roleID, regionID});
	}

	/**
	 * Removal only sets status 'D'; the user row and its role links stay in place.
	 */
	public void removeUser(Long userID)
	throws PalioException {
		write("update p_users set status='D' where ID=" + userID);
	}

	public void lockUser(Long userID)
	throws PalioException {
		write("update p_users set status='L' where ID=" + userID);
	}

	public void unlockUser(Long userID)
	throws PalioException {
		write("update p_users set status='N' where ID=" + userID);
	}

	/**
	 * Builds the shared select prefix for session reads: seven fixed columns at indices 0..6, then
	 * any header columns, ending in "where " so callers append their own condition. The header
	 * text is appended as is, so it must start with its own separating comma.
	 */
	private StringBuffer sessionQuery() {
		StringBuffer querySB = new StringBuffer(512).append("select ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED, LOGOUT_DATE, SESSION_KEY, CLIENT_IP");
		String queryHeaders = instance.getHTTPHeadersQuery();
		if (queryHeaders != null)
			querySB.append(queryHeaders);
		querySB.append(" from P_SESSIONS where ");
		return querySB;
	}

	/**
	 * Copies the instance's request header map and overwrites its values, in iteration order, with
	 * line[7], line[8] and so on. Values are placed by position only, so the map must have as many
	 * entries, in the same order, as the columns getHTTPHeadersQuery adds. With two headers,
	 * line[7] and line[8] are used. Returns null when the instance has no header map.
	 */
	private HashMap headersQuery(Object line[]) {
		HashMap headers = instance.getRequestHeaders();
		if (headers != null) {
			// Working on a copy leaves the instance's own map untouched while its values are
			// replaced by this row's data.
			headers = new HashMap(headers);
			Iterator iter = headers.entrySet().iterator();
			// header columns follow the seven fixed session columns
			int i = 7;
			while(iter.hasNext())
				((Map.Entry)iter.next()).setValue(line[i++]);
		}
		return headers;
	}

	/**
	 * Unlike the other getters, a missing session yields null rather than an exception.
	 */
	public PSession getSession(Long ID)
	throws PalioException {
		// For example, ID 42 produces the shared prefix followed by "ID=42".
		StringBuffer querySB = sessionQuery().append("ID=").append(ID);
		Object line[] = readLine(querySB.toString());
		if (line != null) {
			HashMap headers = headersQuery(line);
			return new PSession(
				instance,
				ID,
				(Long)line[1],
				(Date)line[2],
				(Date)line[3],
				(Date)line[4],
				(String)line[5],
				(String)line[6],
				headers);
		} else
			return null;
	}

	/**
	 * LOGOUT_DATE is not inserted, so the fixed values fill data[0..5] and any header values start
	 * at data[6]. With three headers the statement gets nine placeholders and data has length
	 * nine.
	 */
	public void putSession(PSession s)
	throws PalioException {
		StringBuffer querySB = new StringBuffer(512).append("insert into P_SESSIONS (ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED, SESSION_KEY, CLIENT_IP");
		HashMap headers = s.getHTTPHeaders();
		// Header column names come from the instance while the values come from the session's own
		// map, so the two must agree in count and order.
		if (headers != null) querySB.append(instance.getHTTPHeadersQuery());
		querySB.append(") values (?, ?, ?, ?, ?, ?");
		if (headers != null)
			for(int i=0; i<headers.size(); i++)
				querySB.append(", ?");
		querySB.append(')');
		Object data[] = new Object[headers != null ? 6+headers.size() : 6];
		data[0] = s.getID();
		data[1] = s.getUserID();
		data[2] = s.getLoginDate();
		data[3] = s.getLastActivated();
		data[4] = s.getKey();
		data[5] = s.getClientIP();
		if (headers != null) {
			Iterator iter = headers.values().iterator();
			for(int i=6; i<data.length; i++)
				data[i] = iter.next();
		}
		write(querySB.toString(), data);
	}

	/**
	 * Loads every open session into the instance cache. The query is built here but run through
	 * the connector returned by instance.getPalioConnector(); fastRead passes each row to the read
	 * callback, and the int it returns is passed back unchanged.
	 */
	public int loadSessions()
	throws PalioException {
		return(
			instance.getPalioConnector().fastRead(
				new SQLConnectable.QueryReader() {
					public void read(Object row[])
					throws PalioException {
						// Header values are read from the same positions as in getSession, because
						// both queries use the sessionQuery prefix.
						HashMap headers = headersQuery(row);
						PSession pse = new PSession(
							instance,
							(Long)row[0],
							(Long)row[1],
							(Date)row[2],
							(Date)row[3],
							(Date)row[4],
							(String)row[5],
							(String)row[6],
							headers);
		
						// Stored under Instance.SESSION with the session ID as the key.
						instance.addToCache(Instance.SESSION, pse, pse.getID());
					}
				},
				sessionQuery().append("LOGOUT_DATE is null").toString()
			)
		);
	}

	/**
	 * Each of these three updates writes one column taken from the session object, so that field
	 * must be set on s before the call. For example, closeSession stores s.getLogoutDate().
	 */
	public void activateSession(PSession s)
	throws PalioException {
		write(
			"update P_SESSIONS SET LAST_ACTIVATED=? where ID=?",
			new Object[] {s.getLastActivated(), s.getID()});
	}

	public void setUserSession(PSession s)
	throws PalioException {
		write(
			"update P_SESSIONS SET P_USER_ID=? where ID=?",
			new Object[] {s.getUserID(), s.getID()});
	}

	public void closeSession(PSession s)
	throws PalioException {
		write(
			"update P_SESSIONS SET LOGOUT_DATE=? where ID=?",
			new Object[] {s.getLogoutDate(), s.getID()});
	}

	/**
	 * Asks getSequence for the next value of a named sequence; sessions, users, roles, privileges
	 * and regions each have their own sequence.
	 */
	public Long getFreeSessionID()
	throws PalioException {
		return getSequence("P_SESSIONS_S");
	}

	public Long getFreeUserID()
	throws PalioException {
		return getSequence("P_USERS_S");
	}

	/**
	 * Stores the count and date exactly as given, so any increment of the count happens in the
	 * caller.
	 */
	public void visitingPage(Long pageID, Long visitedCount, Date lastVisited)
	throws PalioException {
		write(
			"update P_PAGES set VISITED_COUNT=?,LAST_VISITED=? where ID=?",
			new Object[] {visitedCount, lastVisited, pageID});
	}

	// metody administracyjne
	public LinkedList getRolesList()
	throws PalioException {
		// Returns raw rows rather than PRole objects. Each Object[] holds ID, NAME, DISPLAY_NAME,
		// DESCRIPTION and PARENT_ID in that order, which differs from the column order used by
		// getAllRoles.
		return read("select ID, NAME, DISPLAY_NAME, DESCRIPTION, PARENT_ID from P_ROLES order by NAME");
	}

	public Long getFreeRoleID()
	throws PalioException {
		return getSequence("P_ROLES_S");
	}

	/**
	 * A role created through this overload gets a null PARENT_ID.
	 */
	public void createRole(Long ID, String roleName, String guiName, String desc)
	throws PalioException {
		createRole(ID, roleName, guiName, desc, null);
	}

	public void createRole(Long ID, String roleName, String guiName, String desc, Long parentID)
	throws PalioException {
		write(
			"insert into P_ROLES(ID, PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION) values(?,?,?,?,?)",
			new Object[] {ID, parentID, roleName, guiName, desc});
	}

	/**
	 * Deletes only the P_ROLES row; its P_PRIVS_ROLES and user links are not touched here.
	 */
	public void deleteRole(Long ID)
	throws PalioException {
		write(
			"delete from P_ROLES where id=?",
			new Object[] {ID});
	}

	public LinkedList getPrivsList()
	throws PalioException {
		return read("select id, name, description from P_PRIVS order by name");
	}

	/**
	 * Returns the same three columns as getPrivsList, limited by the subquery to privileges linked
	 * to roleID.
	 */
	public LinkedList getRolePrivs(Long roleID)
	throws PalioException {
		return read(
			"select id, name, description from P_PRIVS where id in (select p_priv_id from P_PRIVS_ROLES where p_role_id=?) order by name",
			new Object[] {roleID});
	}

	public Long getFreePrivID()
	throws PalioException {
		return getSequence("P_PRIVS_S");
	}

	public void createPriv(Long ID, String name, String desc)
	throws PalioException {
		write(
			"insert into P_PRIVS(id, name, description) values (?,?,?)",
			new Object[] {ID, name, desc});
	}

	public void deletePriv(Long ID)
	throws PalioException {
		write(
			"delete from P_PRIVS where id=?",
			new Object[] {ID});
	}

	public void addPrivToRole(Long roleID, Long privID)
	throws PalioException {
		write(
			"insert into P_PRIVS_ROLES(p_role_id, p_priv_id) values(?,?)",
			new Object[] {roleID, privID});
	}

	public void remPrivFromRole(Long roleID, Long privID)
	throws PalioException {
		write(
			"delete from P_PRIVS_ROLES where p_role_id=? and p_priv_id=?",
			new Object[] {roleID, privID});
	}

	public void createRegion(Long ID, String name, String guiname, Long parent)
	throws PalioException {
		write(
			"insert into P_REGIONS(id, name, display_name, parent_id) values (?,?,?,?)",
			new Object[] {ID, name, guiname, parent});
	}

	public void deleteRegion(Long ID)
	throws PalioException {
		write("delete from P_REGIONS where id="+ID);
	}

	public Long getFreeRegionID()
	throws PalioException {
		return getSequence("P_REGIONS_S");
	}

	/**
	 * The placeholder order differs from the select order in getAllMedia, so the column list and
	 * the array must be kept aligned when either changes. The size is boxed as a Long to fill
	 * DOC_SIZE.
	 */
	public void putMedia(PMedia media)
	throws PalioException {
		write(
			"insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, "+
			"DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
			new Object[] {
				media.getID(),
				media.getTypeID(),
				media.getMimeTypeID(),
				media.getLastUpdated(),
				new Long(media.getSize()),
				media.getName(),
				media.getFileName(),
				media.getContent(),
				media.getDescription()});
	}

	/**
	 * CODE and COMPRESSION are not written by this insert, and TYPE_ID is filled from
	 * getLanguageTypeId.
	 */
	public void putObject(PObject object)
	throws PalioException {
		write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, "+
			" DESCRIPTION, TYPE_ID) values "+
			"(?, ?, ?, ?, ?, ?)",
			new Object[] {
				object.getID(),
				object.getTypeID(),
				object.getName(),
				object.getTag(),
				object.getDescription(),
				object.getLanguageTypeId()});
	}

	public void updateDatabase() throws PalioException {
		//bez zmian
	}

}

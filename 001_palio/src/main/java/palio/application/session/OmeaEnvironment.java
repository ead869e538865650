/*
 * On connect, builds a caching context over the client's named service, then lazily and under the
 * object's lock hands out a transaction context over it and one set model per pool id. disconnect
 * drops all three, and until the next connect, context() and sharedLocalContext() throw
 * IllegalStateException.
 */
package palio.application.session;

import java.util.HashMap;

import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.net.Client;

/**
 * The objects of one omea service of a session's connection: its context (cached), a shared editing
 * context over it, and the sets of all objects of each pool.
 */
public class OmeaEnvironment {
	protected CommonsSession session;
	private final ContextMetaData metaData;
	private final String service;
	private OmeaContext context;
	private EditableContext sharedLocalContext;
	private final HashMap<String, OmeaObjectSetModel> all = new HashMap<String, OmeaObjectSetModel>();

	public OmeaEnvironment(ContextMetaData metaData, String service, CommonsSession session) {
		this.metaData = metaData;
		this.service = service;
		this.session = session;
	}

	public CommonsSession getSession() {
		return session;
	}

	public synchronized void connect(Client client) {
		// Only the context is replaced here; a shared context or pool sets made earlier stay until
		// disconnect clears them.
		context = new ObjectCacheContext(new OmeaServiceClient(client, service, metaData));
	}

	public synchronized void disconnect() {
		context = null;
		sharedLocalContext = null;
		all.clear();
	}

	public synchronized OmeaContext context() {
		if (context == null) throw new IllegalStateException(OmeaErrors.contextNotConnected());
		return context;
	}

	public synchronized EditableContext sharedLocalContext() {
		// Created on first use from the current context, then the same instance is returned to
		// every caller until disconnect.
		if (sharedLocalContext == null) sharedLocalContext = new TransactionContext(context());
		return sharedLocalContext;
	}

	public OmeaPool pool(String id) {
		return metaData.getPool(id);
	}

	/** The set of all objects of the pool, one per pool while connected. */
	public synchronized OmeaObjectSetModel all(String pool) {
		OmeaObjectSetModel set = all.get(pool);
		// The pool id is both the map key and what metaData.getPool looks up; a new set's query
		// covers all objects of that pool.
		if (set == null) all.put(pool, set = new SimpleSetModel(context(), Queries.all(pool(pool))));
		return set;
	}
}

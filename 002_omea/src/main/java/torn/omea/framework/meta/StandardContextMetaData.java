package torn.omea.framework.meta;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

/**
 * <p>
 * To deklaracja layoutu bazy.
 * </p>
 * <p>
 * Aplikacje moga tworzyc potrzebne sobie MetaDateContext'y i trzymac je sobie jako stale,
 * ewentualnie mozna trzymac je w statycznym polu odpowiedniej klasy.
 * </p>
 */

public class StandardContextMetaData
 implements ContextMetaData, Serializable {

    static final long serialVersionUID = 2757979236569243727L;

    /**
     * Identyfikator musi byc inny dla kazdego metakontekstu. Uzywamy go zeby
     * rozpoznac czy dwa wystapienia tego samego metakontekstu (to samo ID)
     * to na pewno ten sam metakontekst.
     */
    private final String id;

    /**
     * Tworzy nowy metakontekst o podanym ID. Kazde kolejne metakonteksty musza
     * miec rozne identyfikatory.
     */
    protected StandardContextMetaData(String id) {
        this.id = id;
        registerMetaData(id);
    }

    public boolean equals(Object o) {
        return (o instanceof StandardContextMetaData) && id.equals(((StandardContextMetaData) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    private final transient HashMap pools = new HashMap();

    public Collection getPoolIds() {
        return pools.keySet();
    }

    public OmeaPool getPool(String poolId) {
        if (!pools.containsKey(poolId)) {
            throw new RuntimeException("Unknown pool: " + poolId);
        }
        return (OmeaPool) pools.get(poolId);
    }

    private void insertPool(OmeaPool pool) {
        pools.put(pool.getId(), pool);
    }

    public SimplePool createSimplePool(String name, Class key) {
        SimplePool pool = new SimplePool(this, name, key);
        insertPool(pool);
        return pool;
    }

    public SimplePool createSimplePool(String name, Class key, OmeaObjectFactory customFactory) {
        SimplePool pool = new SimplePool(this, name, customFactory, key);
        insertPool(pool);
        return pool;
    }

    public PairPool createPairPool(String name, OmeaPool left, OmeaPool right, String leftSlot, String rightSlot) {
        PairPool pool = new PairPool(this, name, left, right);
        insertPool(pool);
        pool.addInternalLeftReference(leftSlot);
        pool.addInternalRightReference(rightSlot);
        return pool;
    }

    public SimplePool createDictionary(String name, Class key) {
        SimplePool pool = createSimplePool(name, key);
        pool.addAttribute("name", String.class);
        pool.addAttribute("value", String.class);
        return pool;
    }

    /* Zapamietywanie i odtwarzanie deserializowanych kontekstow. */

    private static final HashMap metaDatas = new HashMap(1);

    private void registerMetaData(String id) {
        synchronized (metaDatas) {
            assert !metaDatas.containsKey(id);
            metaDatas.put(id, this);
        }
    }

    private static ContextMetaData getMetaData(String id) {
        ContextMetaData data;
        synchronized (metaDatas) {
            data = (ContextMetaData) metaDatas.get(id);
        }
        return data;
    }

    protected Object readResolve() {
        return getMetaData(this.id);
    }

}

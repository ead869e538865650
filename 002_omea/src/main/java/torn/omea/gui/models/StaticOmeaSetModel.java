/*
 * Static set of a pool's ids that listens to a context: after each committed transaction it
 * removes the objects that transaction deleted.
 */
package torn.omea.gui.models;

import java.util.Iterator;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * A given set of ids of one pool; an object deleted in the context leaves it.
 */
public class StaticOmeaSetModel extends StaticSetModel<OmeaObjectId> implements ContextListener {

    public StaticOmeaSetModel(OmeaContext listenContext, OmeaPool pool) {
        super(Spaces.omeaPool(pool));
        listenContext.addContextListener(this);
    }

    public void transactionCommited(final TransactionNotice notice) {
        // Removal runs later on the Swing event thread, so the set and its listeners change only
        // there; removeObject skips ids not in the set without firing.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            for (Iterator i = notice.getDeletedObjects().iterator(); i.hasNext();)
                removeObject((OmeaObjectId) i.next());
        }});
    }

    public void contextOpened() {}
    public void contextClosed() {}
}

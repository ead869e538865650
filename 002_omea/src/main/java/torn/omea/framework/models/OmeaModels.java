/*
 * Static helpers that build and combine GUI set and transfer models. They join two object-set
 * models, merge several transfer models into one, and fill static sets from a pool name or an
 * array of ids. They also run callbacks once a transfer finishes and collect every node of a tree
 * below a given root. The methods share no state.
 */
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.CompoundSetModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.SingletonPresentation;
import torn.omea.gui.models.StaticOmeaSetModel;
import torn.omea.gui.models.UnionSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;

/**
 * Fabryka pozwalająca tworzyć często wykorzystywane modele.
 */
public class OmeaModels {

    public static <E> ObjectSetModel<E> union(ObjectSetModel<? extends E> first, ObjectSetModel<? extends E> second,
            boolean mayBeNull, boolean mayIntersect) {

        // With mayBeNull true, a null side is tolerated. If both models are non-null they are
        // joined; otherwise the non-null one is returned cast as it is, and null is returned when
        // both are null.
        if ( !mayBeNull )
            return union(first, second, mayIntersect);
        else
            return first != null && second != null ? union(first, second, mayIntersect) : (first != null ? (ObjectSetModel<E>) first : (ObjectSetModel<E>) second);

    }

    public static <E> ObjectSetModel<E> union(ObjectSetModel<? extends E> first, ObjectSetModel<? extends E> second,
            boolean mayIntersect) {

        // The caller's mayIntersect flag alone decides the implementation; the actual contents of
        // the two sets are never checked.
        return mayIntersect ? new UnionSetModel<E>(first, second) : new CompoundSetModel<E>(first, second);

    }

    public static ObjectTransferModel compoundTransferModels(ObjectTransferModel... transfers) {
        // Each given model is registered through useAnotherTransfers in argument order; with no
        // arguments the support is returned with nothing registered.
        ObjectTransferSupport transferSupport = new ObjectTransferSupport();

        for (ObjectTransferModel transferModel : transfers) {
            transferSupport.useAnotherTransfers(transferModel);
        }

        return transferSupport;
    }

    public static StaticOmeaSetModel createStaticSet(OmeaContext listenContext, 
                                                     String pool,
                                                     Collection initialSet) {
        
        // The pool name is resolved through the context's metadata, and the same context is the
        // one the new model listens to.
        StaticOmeaSetModel model = new StaticOmeaSetModel(listenContext, listenContext.getMetaData().getPool(pool));
        model.setContent(initialSet);
        return model;
        
    }

    public static void invokeWhenReady(final ObjectTransferModel transfer, final Runnable whenReady, final Runnable whenFailed) {

        ObjectTransferState state = transfer.getObjectTransferState();

        // A transfer that has already finished runs its callback at once on the calling thread;
        // any other state defers the callback to a listener.
        if ( state == ObjectTransferState.READY ) {
            if ( whenReady != null ) whenReady.run();
        }
        else if ( state == ObjectTransferState.FAILED ) {
            if ( whenFailed != null ) whenFailed.run();
        }
        else {
            // The listener removes itself before running a callback, so later events from the
            // transfer no longer reach it; start and error events are ignored.
            class Listener implements ObjectTransferListener {

                public void objectTransferStarted() {}public void objectTransferError(OmeaException ex) {}

                public void objectTransferCompleted() {
                    transfer.removeObjectTransferListener(this);
                    if ( whenReady != null ) whenReady.run();
                }

                public void objectTransferFailed() {
                    transfer.removeObjectTransferListener(this);
                    if ( whenFailed != null ) whenFailed.run();
                }
            }
            transfer.addObjectTransferListener(new Listener());
        }
    }

    /**
     * Zwraca wszystkich potomków (w tym pośrednich), nie tylko dzieci, czyli obiekty naleksce do "poddrzew"
     * danego korzenia drzewa.
     */
    public static Collection getAllDescendants(ObjectTreeModel tree, Object root) {
        // The root itself is included as the first element of the result.
        ArrayList all = new ArrayList();
        readDescendants(tree, root, all);
        return all;
    }

    private static void readDescendants(ObjectTreeModel tree, Object root, ArrayList read) {

        // The traversal is a depth-first preorder: a node comes first, then each child's subtree
        // in child index order. Example: root A with children B (which has child D) and C yields
        // A, B, D, C.
        read.add(root);
        int count = tree.getChildCount(root);

        for (int i = 0; i < count; i++) {
            // Recursion depth equals the depth of the subtree.
            readDescendants(tree, tree.getChild(root, i), read);
        }
    }

    /**
     * Nadpisuje zawartość danego zbioru obiektów prezentowanych.
     */
    public static void setContent(StaticOmeaSetModel items, Object[] values) {

        // A null or empty array clears the model through setEmptyContent instead of passing an
        // empty list.
        if ( values == null || values.length == 0 )
            items.setEmptyContent();
        else {
            // An array already typed OmeaObjectId[] is wrapped directly; Arrays.asList gives a
            // view backed by that array, not a copy.
            if ( values instanceof OmeaObjectId[] ) {
                items.setContent(Arrays.asList((OmeaObjectId[]) values));
            }
            else {
                // Otherwise each element is cast into a new array. An element of another type
                // throws ClassCastException, while nulls pass the cast unchanged.
                OmeaObjectId[] dst = new OmeaObjectId[values.length];
                for (int i = 0; i < values.length; i++)
                    dst[i] = (OmeaObjectId) values[i];
                items.setContent(Arrays.asList(dst));
            }
        }
    }

    public static ObjectContentModel createRootPresentation(String rootName) {
        // The single presented object is the tree's ROOT constant, with the given name stored
        // under the "title" key.
        SingletonPresentation presentation = new SingletonPresentation(ObjectTreeModel.ROOT);
        presentation.add("title", rootName);
        return presentation;
    }
}

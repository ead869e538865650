/*
 * Keeps the set of objects of one pool that match a filter query, loading it from the context on a
 * background thread and keeping it current from committed transaction notices. Loading starts
 * lazily and hands found ids to the Swing event thread in growing batches, reporting transfer
 * start, completion and failure there. Transaction changes are applied on the event thread, either
 * by testing the filter on cached data or by re-querying the affected ids in the background.
 * resetAll empties the set and makes any running loader or pending recheck give up, since both
 * compare themselves with the current loader or task before touching the set.
 */
package torn.omea.gui.models;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.utils.Threads;
import torn.omea.utils.TimeoutExecutor;

public class SimpleSetModel extends OmeaObjectSetModel implements ContextListener {
    private final int maxAllowed;
    private final boolean useLocalFitting;
    private final boolean instantLoading;

    /**
     * Uses 0 for maxAllowed, which goes straight to the context's select, with local fitting on
     * and instant loading off.
     */
    public SimpleSetModel(OmeaContext context,Query initialFilter) {   this(context,initialFilter,0,true,false); }

    public SimpleSetModel(OmeaContext context,
                          Query initialFilter,
                          int maxAllowed,boolean useLocalFitting,
                          boolean instantLoading) {
        super(context, initialFilter.getPool());
        this.maxAllowed = maxAllowed;
        this.useLocalFitting = useLocalFitting;
        this.instantLoading = instantLoading;
        context.addContextListener(this);
        setFilter(initialFilter);
    }

    public void setEmptyFilter() {  setFilter( Queries.none(getPool()));  }
    public void setFilter(Query filter) {
        // Only filters over this model's pool are accepted; any filter change empties the set and
        // needs a new lazy load.
        assert getPool().equals(filter.getPool());
        this.filter= filter;
        resetAll();
    }

    private Query filter;
    private final HashSet objects=new HashSet();
    private Thread loader;

    protected Set createObjects() {
        return objects;
    }

    public void resetAll() {
        loaded=false;
        // Nulling loader and updaterTask makes a running loader stop at its next hand-off and a
        // pending recheck drop its results, as both check their identity against these fields.
        loader=null;
        updaterTask=null;
        objects.clear();
        super.resetAll();
    }

    private void handleObject(OmeaObjectId object,boolean shouldBe) {
        // Already in the requested state: no change and no event.
        if(objects.contains(object)==shouldBe) return;
        if(shouldBe) {
            objects.add(object);
            fireObjectInserted(object);
        } else {
            objects.remove(object);
            fireObjectRemoved(object);
        }
    }

    public void startLazyLoading() {
        // At most one loader per reset; resetAll nulls the field to allow another.
        if(loader!=null) return;
        // The thread runs loaderTask through a reflective invocation by name, which is why that
        // method is public.
        loader=Threads.startAsynchronous("DynamicSet asynchronous loader",true,Dynamic.runnable(new MethodInvocation(this, "loaderTask")));
    }

    /**
     * Runs on the loader thread; each listener notification is posted to the event thread.
     */
    public void loaderTask() {
        SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(this,"transferStarted")));
        boolean stopped;
        try {
            stopped=!loadDataUntilStoped();
        } catch (OmeaException e) {
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                transferFailed();
                transferError(e);
            }});
            return;
        }
        // Completion is posted whether or not the loader was stopped, so a started transfer ends
        // as completed or failed.
        SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(this,"transferCompleted")));


        if(stopped) return;

        final Thread thisLoader=Thread.currentThread();
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            // loaded is set only if no reset replaced this loader meanwhile, and it is written on
            // the event thread with the rest of the model state.
            if(thisLoader==loader)  SimpleSetModel.this.loaded=true;
        }});
    }

    private boolean loadDataUntilStoped() throws OmeaException{
        QueryResult result=context.select(filter,maxAllowed);
        final Thread thisLoader=Thread.currentThread();
        final ArrayList<OmeaObjectId> awaitingToSendToGUI=new ArrayList<OmeaObjectId>(18);
        // With instant loading no batch is sent inside the loop, so all results go in the single
        // hand-off after it.
        int addAtOnce=1;
        while(result.hasNext()) {
            awaitingToSendToGUI.add(result.next().getId());
            if(!instantLoading && awaitingToSendToGUI.size()>=addAtOnce) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                        // a newer loader has taken over; abort this one
                        if(thisLoader!=loader) throw new RuntimeException("Stop the thread");
                        while(!awaitingToSendToGUI.isEmpty()) {
                            // Taking from the end empties the list cheaply; objects.add returns
                            // false for ids already present, so duplicates fire no event.
                            OmeaObjectId object=awaitingToSendToGUI.remove(awaitingToSendToGUI.size()-1);
                            if(objects.add(object)) fireObjectInserted(object);
                        }
                    }});
                } catch (InterruptedException e) {
                } catch (InvocationTargetException e) {
                    // The stop exception thrown on the event thread comes back here wrapped, and
                    // false tells loaderTask not to mark the set loaded.
                    return false;
                }
                // batches sent to the GUI grow geometrically
                addAtOnce=(int)Math.ceil(1.5*addAtOnce);
            }
        }

        // Sends what is left after the last full batch, or every result when instant loading is
        // on.
        if(!awaitingToSendToGUI.isEmpty())
            try {
                SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                    if(thisLoader!=loader) throw new RuntimeException("Stop the thread");
                    while(!awaitingToSendToGUI.isEmpty()) {
                        OmeaObjectId object=awaitingToSendToGUI.remove(awaitingToSendToGUI.size()-1);
                        if(objects.add(object)) fireObjectInserted(object);
                    }
                }});
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) { return false; }

        // True means this loader was never told to stop.
        return true;
    }

    private TimeoutExecutor updater=null;
    private BackgroundUpdaterTask updaterTask=null;

    private void fitObjectInBackground(OmeaObjectId id) {
        // The executor and task are made again after each reset, which nulls updaterTask; the new
        // task identity is what lets older results be discarded.
        if(updaterTask==null) updater=new TimeoutExecutor(50,
                updaterTask=new BackgroundUpdaterTask());
        updater.addObject(id);
    }

    class BackgroundUpdaterTask implements TimeoutExecutor.Task {
        /**
         * objects here is the batch of ids queued for recheck, shadowing the model's set.
         */
        public void performObjects(final Collection objects) throws Throwable {
            SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(SimpleSetModel.this,"transferStarted")));
            final HashSet output;

            try {
                // Only batch ids that still match the filter come back, so any batch id missing
                // from output is removed below.
                QueryResult result=context.select(Queries.and(filter, Queries.oneOf(objects)));
                output=new HashSet();
                while(result.hasNext()) {
                    output.add(result.next().getId());
                }
            } catch (OmeaException e) {
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    transferFailed();
                    transferError(e);
                    // After a failed recheck the set is emptied so a fresh load can rebuild it.
                    resetAll();                                 
                }});
                return;
            }

            SwingUtilities.invokeLater(new Runnable() { public void run() {
                transferCompleted();
                for(Iterator i=objects.iterator();i.hasNext();) {
                    OmeaObjectId id=(OmeaObjectId) i.next();
                    boolean containts=output.contains(id);
                    // Stops applying results once a reset has replaced this task.
                    if(BackgroundUpdaterTask.this!=SimpleSetModel.this.updaterTask) return;
                    handleObject(id,containts);
                }
            }});
        }
    }

    public void contextStarted() {}

    public void contextStoped() {}

    public void transactionCommited(final TransactionNotice notice) {
        // Set changes are posted to the event thread; ids from other pools are skipped.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
        for(Iterator i=notice.getDeletedObjects().iterator(); i.hasNext();) {
            OmeaObjectId object=(OmeaObjectId)i.next();
            if(!getPool().equals(object.getPool())) continue;
            handleObject(object,false);
        }

        for(Iterator i=notice.getCreatedObjects().iterator(); i.hasNext();) {
            OmeaObjectId object=(OmeaObjectId)i.next();
            if(!getPool().equals(object.getPool())) continue;
            // A created object that does not fit is simply not added; one whose data is not cached
            // is rechecked by query.
            if(useLocalFitting) {
                try {
                    if(filter.fitsCached(context,object))
                        handleObject(object, true);
                } catch (OmeaObjectUnavailableException e) {
                    fitObjectInBackground(object);
                }
            } else fitObjectInBackground(object);
        }
        for(Iterator i=notice.getChangedObjects().iterator(); i.hasNext();) {
                OmeaObjectId object=(OmeaObjectId)i.next();
            if(!getPool().equals(object.getPool())) continue;
            if(useLocalFitting) {
                try {
                    // For a changed object the cached test can both add and remove it.
                    handleObject(object,filter.fitsCached(context,object));
                } catch (OmeaObjectUnavailableException e) {
                    fitObjectInBackground(object);
                }
            } else fitObjectInBackground(object);
        }
        }});
    }

    /**
     * Opening a context invalidates the set, so it is emptied on the event thread and needs a new
     * lazy load.
     */
    public void contextOpened() { SwingUtilities.invokeLater(new Runnable() { public void run() {  resetAll(); }});   }
    public void contextClosed() { }
}

/*
 * Builds a filterable, sortable table of designer-history records for one session. createSelector
 * puts timestamp, user, patch and object filters into a FilterPane. Every filter change rebuilds
 * the query of one shared SimpleSetModel, and that query is always ANDed with a fixed clause that
 * drops records whose objectPool is "object tags" or "media contents". The table's "object" column
 * turns each record's stored pool name and id text back into an object id. showObjectHistory works
 * on the filter pane kept by the latest createSelector call, so it has no effect until that has
 * run.
 */
package solvitix.modules.projects;

import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import solvitix.gui.MenuFactory;
import solvitix.project.Session;
import solvitix.types.DesignerUsers;
import solvitix.util.Language;

import palio.application.filters.Filter;
import palio.application.filters.FilterPane;
import palio.application.filters.ReferenceFilter;
import palio.application.filters.TimestampFilter;
import palio.application.gui.CommonList;
import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SwingModels;

public class DesignerHistory
	{
	public static final String TYPE= "designer-history";
	private final Session session;


	public DesignerHistory(Session session)
		{ this.session= session; }

	public OmeaContext context()
		{ return session.palio().context(); }

	/**
	 * The cast assumes the session's pool for TYPE is a SimplePool; any other pool type fails here
	 * with a ClassCastException.
	 */
	public SimplePool pool()
		{ return (SimplePool) session.palio().pool(TYPE); }

	/**
	 * Makes a list of designer users that allows several selections, with auto-selection turned
	 * off, and wraps it in a ReferenceFilter on the record's "user" attribute.
	 */
	private Filter createUserFilter()
		{
		final DesignerUsers users= session.palio().designerUsers();
		final CommonList jList= new CommonList(SwingModels.createList(users.getList(), users.getContent()));
		jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel [] { users.getContent() }));
		ObjectTransferModel allTransfers= OmeaModels.compoundTransferModels(new ObjectTransferModel [] { users.getList(), users.getContent() });
		final ListSelector selector= new ListSelector(jList, new ObjectTransferBorder(new JScrollPane(jList), allTransfers), users.getList(), (ObjectSetModel) session.palio().all("designer-users"));
		// Errors from either the list model or the content model are shown on the selector pane.
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(false);
		selector.setMultipleSelectionEnabled(true);
		return new ReferenceFilter(pool(), "user", Language.getText("designer-history.user"), Language.getText("designer-history.only-users"), selector);
		}

	/**
	 * Both fields are set by createSelector and replaced on each call, so showObjectHistory always
	 * acts on the most recently created selector.
	 */
	private FilterPane allFilters= null;
	private ObjectHistoryFilter objectSelectionFilter= null;

	/**
	 * Clears every filter before pointing the object filter at id and making it the active one, so
	 * no filter left from earlier use narrows the result.
	 */
	public void showObjectHistory(OmeaObjectId id)
		{
		if (allFilters != null)
			allFilters.clear();
		if (objectSelectionFilter != null)
			objectSelectionFilter.setObject(id);
		if (allFilters != null)
			{
			allFilters.setActiveFilter(objectSelectionFilter);
			allFilters.flush();
			}
		}

	public Selector createSelector()
		{
		// The same attribute feeds the static exclusion query and RedirectedObject's lookup of the
		// pool a record refers to.
		final Attribute objectPoolAttribute= OmeaFunctions.attribute(pool(), "objectPool");
		// The assignment inside the array also keeps the object filter in a field, where
		// showObjectHistory can reach it.
		allFilters= new FilterPane(new Filter [] {
			new TimestampFilter(pool(), "operationDate", null, Language.getText("designer-history.operationDate")),
			createUserFilter(),
			new ReferenceFilter(pool(), "patch", Language.getText("designer-history.patch"), Language.getText("designer-history.only-patches"), session.palio().patches().createSelector(false)),
			(objectSelectionFilter= new ObjectHistoryFilter(session.palio(), Language.getText("designer-history.object")))
		});
		allFilters.getLeftPane().setBorder(new TitledBorder(CommonsLanguage.getText("filters")));
		final Query staticPartOfQuery= Queries.and(Queries.not(Queries.isEqual(objectPoolAttribute, OmeaFunctions.fixed("object tags"))), Queries.not(Queries.isEqual(objectPoolAttribute, OmeaFunctions.fixed("media contents"))));
		// The set starts with Queries.none, so it holds no rows until the first change event
		// installs a filter.
		final SimpleSetModel items= new SimpleSetModel(context(), Queries.none(pool()), 500, true, false);
		allFilters.addChangeListener(new ChangeListener()
			{
			public void stateChanged(ChangeEvent e)
				{
				// getQuery is null when no filter constrains anything; then only the static clause
				// applies, and every record except those two pools is listed.
				Query query= allFilters.getQuery();
				items.setFilter(query != null ? Queries.and(staticPartOfQuery, query) : staticPartOfQuery);
				}
			});
		final DefaultContentModel content= new DefaultContentModel(Spaces.omeaPool(pool()));
		final OmeaToObjectFunctionConverter converter= Functions.converter(items, context());
		OmeaFunctionModel objectIdAttribute= OmeaFunctions.attribute(pool(), "objectID");
		content.add("operationDate", converter.attribute("operationDate"));
		// The raw operation type is appended to a message key prefix, so a raw value v is shown as
		// the text for "designer-history.operationType-v".
		final ObjectFunctionModel operationTypeFunction= converter.attribute("operationType");
		content.add("operationType", new StaticFunction(Spaces.omeaPool(pool()), Spaces.string())
			{
			public Object getResult(Object object) throws ResultUnavailableException
				{ return Language.getText("designer-history.operationType-" + operationTypeFunction.getResult(object)); }
			});
		// Maps a history record to the id of the object it describes. Only the three-argument
		// getCachedResult is implemented; the other accessors throw UnsupportedOperationException,
		// and canBeUpdated reports false.
		class RedirectedObject implements OmeaIdFunction
			{
			public Class getResultClass()
				{ return OmeaObjectId.class; }

			/**
			 * Creates a key by reflection through the pool key class's constructor that takes a
			 * String, then asks the pool for the matching id; any reflection error propagates as
			 * Throwable.
			 */
			private OmeaObjectId idForPool(SimplePool pool, String id) throws Throwable
				{ return pool.getObjectId(pool.getKeyClass().getConstructor(String.class).newInstance(id)); }

			public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
				{
				// Pool name and id text are both read from the record's cached attributes through
				// the same tracer.
				final String poolName= (String) objectPoolAttribute.getCachedResult(context, id, tracer);
				final String idText= (String) objectIdAttribute.getCachedResult(context, id, tracer);
				OmeaPool omeaPool= PalioMetaData.getInstance().getPool(poolName);
				// In a SimplePool the whole id text is the key. Any other pool is cast to PairPool
				// and the text is split on ':', so "12:34" gives left key "12" and right key "34".
				// A failure shows an error message and returns null.
				if (omeaPool instanceof SimplePool)
					try
						{ return idForPool((SimplePool) omeaPool, idText); }
					catch(Throwable e)
						{ Messages.showErrorMessage(e); return null; }
				else
					{
					String[] idParts= idText.split(":");
					try
						{
						return ((PairPool) omeaPool).getObjectId(
							idForPool((SimplePool) ((PairPool) omeaPool).getLeftPool(), idParts[0]),
							idForPool((SimplePool) ((PairPool) omeaPool).getRightPool(), idParts[1]));
						}
					catch(Throwable e)
						{ Messages.showErrorMessage(e); return null; }
					}
				}

			public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
				{ throw new UnsupportedOperationException(); }

			public boolean canBeUpdated()
				{ return false; }

			public Object getCachedResult(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException
				{ throw new UnsupportedOperationException(); }

			public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException
				{ throw new UnsupportedOperationException(); }

			public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException
				{ throw new UnsupportedOperationException(); }

			public String toString()
				{ throw new UnsupportedOperationException(); }

			/**
			 * Names the designer-history pool as the source this function reads records from.
			 */
			public OmeaPool getPool()
				{ return PalioMetaData.designerHistory(); }

			public OmeaPool getResultPool()
				{ throw new UnsupportedOperationException(); }
			}
		content.add("object", converter.convert(new RedirectedObject()));
		content.add("patch", converter.reference("patch"));
		content.add("user", converter.reference("user"));
		// "object" is configured twice; the second column, under the "view" header, shows the same
		// content entry again.
		ColumnsConfiguration columns= new ColumnsConfiguration(new ColumnsConfiguration.Column [] {
			new ColumnsConfiguration.Column("operationDate", Language.getText("designer-history.operationDate")),
			new ColumnsConfiguration.Column("operationType", Language.getText("designer-history.operationType")),
			new ColumnsConfiguration.Column("object", Language.getText("designer-history.object")),
			new ColumnsConfiguration.Column("object", Language.getText("designer-history.view")),
			new ColumnsConfiguration.Column("patch", Language.getText("designer-history.patch")),
			new ColumnsConfiguration.Column("user", Language.getText("designer-history.user"))
			});
		// Rows are ordered by record key with the default descending comparator.
		SetBasedListModel list= new SetBasedListModel(items, converter.key(), Comparators.default_descending);
		final CommonTable table= new CommonTable(SwingModels.createSortableTable(list, content, columns), false)
			{
			@Override
			public void createDefaultColumnsFromModel()
				{
				super.createDefaultColumnsFromModel();
				// Column models can be built before all six configured columns exist; the guard
				// keeps getColumn(5) from being called out of range.
				if (getColumnCount() < 6)
					return;
				// By the configured order, columns 3 to 5 are view, patch and user, and they get
				// the session's shared cell renderer.
				getColumnModel().getColumn(3).setCellRenderer(session.palio().tableCellRenderer());
				getColumnModel().getColumn(4).setCellRenderer(session.palio().tableCellRenderer());
				getColumnModel().getColumn(5).setCellRenderer(session.palio().tableCellRenderer());
				}
			};
		// Transfer errors from both the content model and the list model are shown on the table
		// pane.
		ObjectTransferModel allTransfers= OmeaModels.compoundTransferModels(new ObjectTransferModel [] { content, list });
		ObjectTransferBorder pane= new ObjectTransferBorder(new JScrollPane(table), allTransfers);
		TableSelector selector= new TableSelector(table, pane, list, items);
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		// The small top menu carries a refresh action that reloads items.
		Selector menuSelector= MenuFactory.appendSmallTopMenu(selector, Language.getText("designer-history.title"), null, new Object [] {
				ActionBuilder.defaultRefreshAction(items) });
		// The returned selector uses a split pane that puts the filter pane together with the
		// menu-wrapped table.
		return ComponentFactory.replaceSelectorPane(menuSelector, Swing.splitVertical(allFilters.getPane(), menuSelector.getPane()));
		}
	}

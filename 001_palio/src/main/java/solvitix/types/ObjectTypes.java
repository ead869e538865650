/*
 * Supplies display models for the session's "object-types": a cached content model whose "title"
 * is the "name" attribute, and a cached list of all object types sorted by that title.
 * addChoiceField uses both models to add a form field that offers the object types as choices,
 * drawn with the session's list renderer.
 */
package solvitix.types;

import javax.swing.ListModel;

import solvitix.project.Session;
import solvitix.util.PalioType;

import palio.application.gui.FormUtils;

import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.swing.SwingModels;

public class ObjectTypes extends PalioType
{
	@Override
	public String type() { return "object-types"; }

	public ObjectTypes(Session session) { super(session); }

	private ObjectContentModel<OmeaObjectId> createContent()
	{
		DefaultContentModel<OmeaObjectId> content=new DefaultContentModel<OmeaObjectId>(space());
		OmeaToObjectFunctionConverter2 builder=Functions.converter(space(),context());

		content.add("title",builder.attribute("name"));
		return content;
	}


	private ObjectContentModel<OmeaObjectId> content=null;
	public ObjectContentModel<OmeaObjectId> content()
	{
		if (content==null)
		{
			content=createContent();
		}

		return content;
	}


	private ObjectListModel listModel=null;
	public ObjectListModel listModel()
	{
		if (listModel==null)
		{
			// The list covers every object type, sorted in ascending order by "title"; it is built
			// once and shared by every choice field made from this instance.
			OmeaObjectSetModel items=session.palio().all("object-types");
			ObjectContentModel<OmeaObjectId> content=content();
			//noinspection unchecked
			listModel=(ObjectListModel)new SetBasedListModel<OmeaObjectId>
			(
				(ObjectSetModel)items,(torn.omea.gui.models.ObjectFunctionModel)content.extractSlot("title"), Comparators.default_ascending
			);
		}

		return listModel;
	}

	public void addChoiceField(StandardForm form, String fieldId, String description)
	{
		// Each call wraps the cached list and content models in a new Swing ListModel, so several
		// forms can show the same choices without rebuilding the underlying list.
		ListModel listModel=SwingModels.createList(listModel(),content());
		FormUtils.addChoiceField(form,fieldId,description,true,listModel,null);
		form.setRendererForField(fieldId,session.palio().listCellRenderer());
	}
}

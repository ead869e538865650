/*
 * Provides lazily built display models for "designer-users" objects: a content model, and a list
 * model over all such objects from the environment. The content model shows the "login" attribute
 * as "title" and a derived full name as "hint", and that name follows changes to the first-name
 * and last-name attributes. getList takes its sort key from getContent, so both models use the
 * same cached content instance.
 */
package solvitix.types;

import solvitix.project.PalioEnvironment;
import solvitix.util.OmeaType;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.DynamicFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.utils.JavaUtils;

public class DesignerUsers extends OmeaType
{
	private final PalioEnvironment environment;

	public DesignerUsers(PalioEnvironment environment)
	{
		this.environment=environment;
	}

	@Override
	public String type()
	{
		return "designer-users";
	}

	@Override
	public OmeaContext context()
	{
		return environment.context();
	}

	@Override
	public SimplePool pool()
	{
		// Looks up the pool under this type's key; the cast throws ClassCastException if the
		// environment returns a different pool class.
		return (SimplePool)environment.pool(type());
	}

	private ObjectContentModel<OmeaObjectId> createContent()
	{
		DefaultContentModel<OmeaObjectId> content=new DefaultContentModel<OmeaObjectId>(space());
		OmeaToObjectFunctionConverter2 builder=Functions.converter(space(),context());

		final ObjectFunctionModel<OmeaObjectId,Object> firstName
			=builder.convert(OmeaFunctions.attribute(pool(),"firstName"));
		final ObjectFunctionModel<OmeaObjectId,Object> lastName
			=builder.convert(OmeaFunctions.attribute(pool(),"lastName"));

		content.add("title",builder.convert(OmeaFunctions.attribute(pool(),"login")));

		// full name built from the first and last name attributes
		class NameFunction extends DynamicFunction<OmeaObjectId,String>
		{
			public NameFunction()
			{
				// Listens to both attribute functions, so a change to either name reaches the
				// listeners of the derived full name.
				useAnotherTransfers(firstName);
				useAnotherTransfers(lastName);
				firstName.addObjectChangesListener(this);
				lastName.addObjectChangesListener(this);
			}

			public ObjectSpace getParameterSpace()
			{
				return DesignerUsers.this.space();
			}

			public ObjectSpace getResultSpace()
			{
				return Spaces.string();
			}

			public String getResult(OmeaObjectId object) throws ResultUnavailableException
			{
				String firstName_=(String)firstName.getResult(object);
				String lastName_=(String)lastName.getResult(object);

				// Empty parts are left out, so no stray space appears: ("Ann","Lee") gives "Ann
				// Lee", ("","Lee") gives "Lee", ("Ann",null) gives "Ann", and two empty parts give
				// null.
				if (JavaUtils.isEmpty(firstName_) && JavaUtils.isEmpty(lastName_)) return null;
				if (JavaUtils.isEmpty(firstName_)) return lastName_;
				if (JavaUtils.isEmpty(lastName_)) return firstName_;
				return firstName_+' '+lastName_;
			}
		}

		content.add("hint",new NameFunction());

		return content;
	}

	private ObjectContentModel<OmeaObjectId> content=null;
	public ObjectContentModel<OmeaObjectId> getContent()
	{
		// Built on the first call and cached, so the title and hint functions and their listeners
		// are created only once per instance.
		if (content==null)
		{
			content=createContent();
		}

		return content;
	}

	private ObjectListModel<OmeaObjectId> list=null;
	public ObjectListModel<OmeaObjectId> getList()
	{
		if (list==null)
		{
			// Lists every designer user from the environment, sorted in ascending order by the
			// "title" slot, which is the login.
			list=(ObjectListModel<OmeaObjectId>)new SetBasedListModel<OmeaObjectId>
			(
				(ObjectSetModel)environment.all("designer-users"),(ObjectFunctionModel)getContent().extractSlot("title"), Comparators.default_ascending
			);
		}

		return list;
	}
}

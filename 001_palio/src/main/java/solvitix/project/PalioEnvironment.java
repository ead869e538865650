/*
 * Acts as a per-session hub for the designer's shared set models, Swing renderers and domain
 * helpers, each built on the first call to its accessor and reused afterwards. Converters over the
 * "pages" and "objects" pools feed the page-body set and the code index. That set and the
 * task-object set drive the flag column of the objects table. The content models that the tree,
 * list and table renderers are built from come from the domain helpers plus createDefaultContent,
 * whose columns are chosen by putTableColumns from the pool id and the attributes the pool has.
 */
package solvitix.project;

import javax.swing.Icon;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import solvitix.modules.projects.DesignerHistory;
import solvitix.modules.projects.Patches;
import solvitix.modules.tasks.Tasks;
import solvitix.types.DesignerUserRoles;
import solvitix.types.DesignerUsers;
import solvitix.types.Globals;
import solvitix.types.Media;
import solvitix.types.ObjectTypes;
import solvitix.types.Pages;
import solvitix.types.Privs;
import solvitix.types.Roles;
import solvitix.types.TaskGroups;
import solvitix.types.Types;

import palio.application.session.OmeaEnvironment;
import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.models.AccessedSetModel;
import torn.omea.gui.models.AccessedSetModel2;
import torn.omea.gui.models.AffinityFeature;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.UniqueIndex;
import torn.omea.gui.swing.SwingModels;
import torn.util.ResourceManager;

/**
 * Hands the shared PalioMetaData instance to the superclass together with the service name and
 * session, so every pool looked up through all(...) or context() comes from that metadata.
 */
public class PalioEnvironment extends OmeaEnvironment
{	public PalioEnvironment( String service, Session session)
	{	super( PalioMetaData.getInstance(), service, session);
	}
	
	// Modele musi mit jednu instanci - vytvari se line pri prvnim pouziti
	
	private OmeaToObjectFunctionConverter allPagesConverter = null;
	
	/**
	 * Private because only pageBodies uses it, to follow each page link's "body" reference.
	 */
	private OmeaToObjectFunctionConverter allPagesConverter()
	{ if( allPagesConverter == null)
		allPagesConverter = Functions.converter( all( "pages"), context());
	  return allPagesConverter;
	}
	
	private OmeaToObjectFunctionConverter allObjectsConverter = null;
	
	/**
	 * Used by codeToObject to read the "code" attribute of every object; other classes can call it
	 * too, so they share the same converter.
	 */
	public OmeaToObjectFunctionConverter allObjectsConverter()	// publikovano pro ostatni
	{ if( allObjectsConverter == null)
		allObjectsConverter = Functions.converter( all( "objects"), context());
	  return allObjectsConverter;
	}
	
	// Poznamka: mnozina "vsechny stranky" je o pouhe linky na stranky, samotna stranka ma dalsi atributy (typ atp.)
	//			pokud pouzijeme accessedSetModel skrze predpis z converteru, 
	//			tak ziskame primo stranky (s atributy apod.)
	
	private ObjectSetModel<OmeaObjectId> pageBodies = null;	// obsahuje kolonku "body"
	
	/**
	 * Each element is the body reached through a page link's "body" reference, not the link
	 * itself. putTableColumns tests objects against this set for the page flag.
	 */
	public ObjectSetModel pageBodies()
	{ if( pageBodies == null)
		pageBodies = new AccessedSetModel( all( "pages"), allPagesConverter().reference( "body"));
	  return pageBodies;
	}
	
	private UniqueIndex<OmeaObjectId, Object> codeToObject = null;
	
	/**
	 * Keys every object of the "objects" pool by its "code" attribute, so a code can be resolved
	 * back to its object.
	 */
	public UniqueIndex<OmeaObjectId, Object> codeToObject()
	{ if( codeToObject == null)
		codeToObject = new UniqueIndex( all( "objects"), allObjectsConverter().attribute( "code"));
	  return codeToObject;
	}
	
	private OmeaObjectSetModel taskObjects = null;	// obsahuje kolonku "object"
	
	/**
	 * Gathers the values of the "object" slot of every task, i.e. the objects some task points at;
	 * the objects flag column uses it to show the task icon.
	 */
	public OmeaObjectSetModel taskObjects()
	{ if( taskObjects == null)
		taskObjects = new AccessedSetModel2( all( "tasks"), "object");
	  return taskObjects;
	}
	
	//.......................................................................
	
	private ObjectContentModel[] getContentsForTree()
	{	return new ObjectContentModel[]{ types().contentForTree(), pages().getContent(), roles().getContent(), media().getContent(), privs().getContent(), tasks().getContent(), patches().getContent(), designerUsers().getContent(), createDefaultContent( all( "objects")), objectTypes().content()};
	}

	/**
	 * Same array as for the tree except the first entry, which takes the types content prepared
	 * for lists. Calling either method creates every domain helper it lists, plus a fresh default
	 * content for "objects".
	 */
	private ObjectContentModel[] getContentsForList()
	{ return new ObjectContentModel[]{types().contentForList(), pages().getContent(), roles().getContent(), media().getContent(), privs().getContent(), tasks().getContent(), patches().getContent(), designerUsers().getContent(), createDefaultContent( all( "objects")), objectTypes().content()};
	}
	
	// Renderery pro komponenty...

	private TreeCellRenderer treeCellRenderer = null;
	
	/**
	 * Caching matters because getContentsForTree builds new content models on every call; repeated
	 * calls return the one renderer built on the first call.
	 */
	public TreeCellRenderer treeCellRenderer()	// publikovano pro ostatni
	{ if( treeCellRenderer == null)
	  	treeCellRenderer = SwingModels.createTreeRenderer( getContentsForTree());
	  return treeCellRenderer;
	}
	
	private ListCellRenderer listCellRenderer = null;
	
	public ListCellRenderer listCellRenderer()	// publikovano pro ostatni
	{ if( listCellRenderer == null)
		listCellRenderer = SwingModels.createListRenderer( getContentsForList());
	  return listCellRenderer;
	}
	
	private TableCellRenderer tableCellRenderer = null;
	
	/**
	 * Built from the list contents, so types show in tables the same way as in lists, not as in
	 * the tree.
	 */
	public TableCellRenderer tableCellRenderer()	// publikovano pro ostatni
	{ if( tableCellRenderer == null)
		tableCellRenderer = SwingModels.createTableRenderer( getContentsForList());
	  return tableCellRenderer;
	}
	
	//.........................................................................
	
	public static final ObjectFunctionModel<Object, Icon> icon_objects = Functions.fixed( ResourceManager.getIcon( "cool/objects.gif"));
	public static final ObjectFunctionModel<Object, Icon> icon_folder = Functions.fixed(ResourceManager.getIcon( "small/folder.gif"));
	public static final ObjectFunctionModel<Object, Icon> icon_folder_teal = Functions.fixed(ResourceManager.getIcon( "small/folder-teal.gif"));
	public static final ObjectFunctionModel<Object, Icon> icon_task = Functions.fixed(ResourceManager.getIcon( "cool/tasks.gif"));
	public static final ObjectFunctionModel<Object, Icon> icon_key = Functions.fixed(ResourceManager.getIcon( "cool/key.gif"));
	private static final ObjectFunctionModel<Object, Icon> icon_page = Functions.fixed(ResourceManager.getIcon( "cool/page.gif"));
	/**
	 * Yields null in the Icon space; it is the "no icon" branch of the choice functions below.
	 */
	private static final ObjectFunctionModel<Object, Icon> icon_empty = new FixedFunction<Icon>( null, Spaces.javaClass( Icon.class));
	
	/**
	 * Adds columns by pool id; the checks are not exclusive, so the final "code" check can add a
	 * column to any of the named pools.
	 */
	public void putTableColumns( OmeaContentModel content, String type)
	{	if( type.equals( "objects"))
		{	content.add( "icon", icon_objects);
		
			// Nested choice: an object found in pageBodies gets the page icon, otherwise one found
			// in taskObjects gets the task icon, otherwise none. An object in both sets therefore
			// shows only the page icon.
			content.add( "flag", new ChoiceFunction( new AffinityFeature( pageBodies()), icon_page, new ChoiceFunction( new AffinityFeature( taskObjects()), icon_task, icon_empty)));
		}
	
		if( type.equals( "pages"))
		{	OmeaFunctionModel _protected = OmeaFunctions.attribute( context().getMetaData().getPool( "pages"), "protected");
			
			// Must be added before the icon, because extractSlot reads the "isProtected" slot back
			// by name to choose between the key icon and no icon.
			content.add( "isProtected", _protected);
			content.add( "icon", new ChoiceFunction( content.extractSlot( "isProtected"), icon_key, icon_empty));
		}
		
		if( type.equals( "privs"))
			content.add( "icon", icon_key);
			
		// Any pool with a "code" attribute, "objects" included, gets a code column whatever its
		// id.
		if( pool( type).isAttribute( "code"))
			content.add( "code", OmeaFunctions.attribute( pool( type), "code"));
	}
	
	/**
	 * Builds the content used to render plain objects in the tree and list. The title, info and
	 * hint columns depend on which attributes the pool has, on top of the per-type columns.
	 */
	public OmeaContentModel createDefaultContent( ObjectSetModel<OmeaObjectId> items)	// Dulezite (viz. treeCellRenderer())
	{	OmeaContentModel content = new OmeaContentModel( items, context());
		
		// The item set's space must be an OmeaPoolSpace; its pool id selects the columns in
		// putTableColumns and the name checks below.
		OmeaPool pool = ((OmeaPoolSpace)items.getSpace()).getPool();

		putTableColumns( content, pool.getId());
		
		// Pools with a code show the code as title and the name as info. "mime types" shows name
		// and value. Any other pool shows only the name, with no info column.
		if( pool.isAttribute( "code"))
		{	content.add( "title", OmeaFunctions.attribute( pool, "code"));
			content.add( "info", OmeaFunctions.attribute( pool, "name"));
		}
		else if( pool.getId().equals( "mime types"))
		{	content.add( "title", OmeaFunctions.attribute( pool, "name"));
			content.add( "info", OmeaFunctions.attribute( pool, "value"));
		}
		else
			content.add( "title", OmeaFunctions.attribute( pool, "name"));
			
		// The hint column appears only when the pool has a "description" attribute, independent of
		// the title branch above.
		if( pool.isAttribute( "description"))
			content.add( "hint", OmeaFunctions.attribute( pool, "description"));
		
		return content;
	}
	
	//.........................................................................
	
	private Pages pages = null;
	
	public Pages pages()
	{ if( pages == null)
		pages = new Pages( this);
	  return pages;
	}
	
	private Media media = null;
	
	public Media media()
	{ if( media == null)
	    media = new Media( this);
	  return media;
	}
	
	private Types types = null;
	
	/**
	 * Types, ObjectTypes, Patches and DesignerHistory are built from the session cast to Session,
	 * while the other helpers receive this environment.
	 */
	public Types types()
	{ if( types == null)
	  	types = new Types( (Session) session);
	  return types;
	}
	
	private ObjectTypes objectTypes = null;
	
	public ObjectTypes objectTypes()
	{ if( objectTypes == null)
		  objectTypes = new ObjectTypes( (Session) session);
	  return objectTypes;
	}
	
	private TaskGroups taskGroups = null;
	
	public TaskGroups taskGroups()
	{ if( taskGroups == null)
	  	taskGroups = new TaskGroups( this);
	  return taskGroups;
	}
	
	private Tasks tasks = null;
	
	public Tasks tasks()
	{ if( tasks == null)
	  	tasks = new Tasks( this);
	  return tasks;
	}
	
	private Privs privs = null;
	
	public Privs privs()
	{ if( privs == null)
	  	privs = new Privs( this);
	  return privs;
	}
	
	private Roles roles = null;
	
	public Roles roles()
	{ if( roles == null)
	  	roles = new Roles( this);
	  return roles;
	}
	
	private Globals globals = null;
	
	public Globals globals()
	{ if( globals == null)
		  globals = new Globals( this);
	  return globals;
	}
	
	private Patches patches = null;
	
	public Patches patches()
	{ if( patches == null)
	  	patches = new Patches( (Session) session);
	  return patches;
	}
	
	//............................. USERS ............................
	
	private DesignerUsers designerUsers = null;
	
	public DesignerUsers designerUsers()
	{ if( designerUsers == null)
	    designerUsers = new DesignerUsers( this);
	  return designerUsers;
	}

	private DesignerUserRoles designerRoles = null;
	
	public DesignerUserRoles designerRoles()
	{ if( designerRoles == null)
		designerRoles = new DesignerUserRoles( this);
	  return designerRoles;
	}
	
	//............................ HISTORY ...........................
	
	private DesignerHistory history = null;
	  
	/**
	 * Built from the session like Types and Patches; created on the first call and returned
	 * unchanged after that, like the other helpers.
	 */
	public DesignerHistory history()
	{ if( history == null)
		  history = new DesignerHistory( (Session) session);
	  return history;
	}

}

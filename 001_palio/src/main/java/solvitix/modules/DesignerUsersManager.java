/*
 * Builds the designer-users module: a table of users on the left, and on the right a details
 * editor, the role pane and a designer-users types selector, all following the selected user. The
 * constructor builds the user selector first because the role pane and the editor are built from
 * it. Two modal dialogs, one to change a password and one to create a user, are built lazily
 * through WindowPopupManager.reuseOneWindow proxies and share the password fields and validator
 * from insertPasswordParts. Creating a user calls the session and then selects the new user.
 * Changing a password reads the login from the details form, so it acts on the user the editor
 * shows.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JViewport;

import solvitix.gui.GenericComponents;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.editors.Editors;
import palio.application.gui.StandardFormFrame;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.services.designer.PalioMetaData;

import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.form.FieldValidationException;
import torn.gui.form.FieldValidator;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.FormAdapter;
import torn.gui.form.FormEvent;
import torn.gui.form.FormField;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.utils.JavaUtils;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

public class DesignerUsersManager extends Module
{
	private final Selector userSelector;
	private final Selector roleSelector;
  private final Editor userEditor;
	
	/**
	 * Kept as a field so PasswordChangeFrame can read the login of the user currently loaded into
	 * the details form.
	 */
	private StandardForm viewForm;
	
	/**
	 * Field initializers such as action_changePassword run after super(...) and before this body,
	 * so the action already exists when createViewForm uses it.
	 */
	public DesignerUsersManager(Session project)
	{
		super(project, "DS_USERS_MANAGER", Language.getText("users.module-title"));
		
		// Must come first: roleSelector and createViewForm both take userSelector.
		userSelector = createUserSelector();
		roleSelector = project.palio().designerRoles().createSelectionPane(userSelector);
    userEditor = createViewForm();
	}
	
	// component creating methods
	//////////////////////////////
	
	public Container createContentPane()
	{
		JPanel pane = GUIUtils.createVerticalPanel();
    Editors.connectSelectorToEditor(userEditor, userSelector);
    pane.add(userEditor.getPane());	        
	  pane.add(roleSelector.getPane());
		// The types pane is also driven by userSelector, so all three right-hand panes follow the
		// same table selection.
		pane.add(session.palio().types().createSelectorForDesignerUsers(userSelector).getPane());

		// The table goes on the left and the stacked editor panes on the right.
		return new JSplitPane(
		  JSplitPane.HORIZONTAL_SPLIT, userSelector.getPane(), pane);
	}
  
  public void requestFocus()
  {
    userSelector.getControl().requestFocus();
  }
	
	private Selector createUserSelector()
	{
		// The set of all designer users feeds both the content model and the selection pane, so
		// they list the same rows.
		OmeaObjectSetModel items = session.palio().all("designer-users");
		
		OmeaContentModel content = new OmeaContentModel(
		  (ObjectSetModel)items, session.palio().context());
		
		OmeaPool users = session.palio().pool("designer-users");
		
		// Each key added here must match a column id in the ColumnsConfiguration below, or that
		// column has no value to show.
		content.add("login", OmeaFunctions.attribute(users, "login"));
		content.add("firstName", OmeaFunctions.attribute(users, "firstName"));
		content.add("lastName", OmeaFunctions.attribute(users, "lastName"));
		content.add("createDate", OmeaFunctions.attribute(users, "createDate"));
		content.add("locked", OmeaFunctions.attribute(users, "locked"));
		
		ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
		  new ColumnsConfiguration.Column("login", Language.getText("users.login")),
			new ColumnsConfiguration.Column("firstName", Language.getText("users.first-name")),
			new ColumnsConfiguration.Column("lastName", Language.getText("users.last-name")),
			new ColumnsConfiguration.Column("createDate", CommonsLanguage.getText("generics.creation-date")),
			new ColumnsConfiguration.Column("locked", Language.getText("users.locked"))
		});
		
		// The login attribute is passed again, separately from the columns. createItem is named by
		// a string, so renaming that method means updating this string too.
		return GenericComponents.createGenericTableSelectionPane(
			session, session.palio(),
		  Language.getText("users.module-title"),
		  items, content, columns,
		  OmeaFunctions.attribute(users, "login"),
			new MethodInvocation(this, "createItem"));
	}
	
  private Editor createViewForm()
  {
		// Assigned to the field before the editor is built around it, because the password dialog
		// reads "login" from this same form.
		viewForm = new StandardForm();
	  viewForm.addStringField("login", Language.getText("users.login"), 32);
	  viewForm.addStringField("firstName", Language.getText("users.first-name"));
	  viewForm.addStringField("lastName", Language.getText("users.last-name"));
		viewForm.addYesNoField("locked", Language.getText("users.locked"));
		viewForm.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 3, 1024);

		// The action is enabled only while a user is selected, so the dialog opens only when the
		// form shows a user whose login can be read.
		ActionBuilder.enableWhenItemSelected(userSelector, action_changePassword);
		return Editors.createDefaultEntityEditor(
		  session.palio().sharedLocalContext(), userSelector,
			Editors.createFormEditorModule(Language.getText("users.details"),
			  session.palio().sharedLocalContext(), viewForm),
			new Action[] { action_changePassword });
  }
	
	private final Action action_changePassword = new GenericAction(
	  Language.getText("users.change-password"),
		new Property(Action.SMALL_ICON,
    ResourceManager.getIcon("cool/key.gif")),
		new MethodInvocation(this, "changePassword"));

	// password changing
	/////////////////////
	
	// static methods
	
	private static void insertPasswordParts(final StandardForm form)
	{
		// Static and shared by both dialogs. It adds the new-password and repetition fields and
		// one validator comparing them.
		form.addStringField("password", CommonsLanguage.getText("password.new"), 1);
		form.addStringField(
		  "password_repeat", CommonsLanguage.getText("password.repetition"), 1);
		
		// The validator is attached only to "password" but reads both fields from the enclosing
		// form. It fails whenever JavaUtils.comparePasswords reports that the two differ.
		form.addFieldValidator("password", new FieldValidator()
	  {
			public void validate(final FormField field)
			throws FieldValidationException
			{
				String first = (String)form.getField("password");
				String second = (String)form.getField("password_repeat");
				
				if(!JavaUtils.comparePasswords(first, second))
					throw new FieldValidationException(
					  CommonsLanguage.getText("password.wrong-repetition"));
			};
		});
	}

	private class PasswordChangeFrame extends StandardFormFrame
	{
		public PasswordChangeFrame(Component parent)
		{
			super(Language.getText("users.change-password-for-user"), 75);
			
			// The dialog is modal. After pack() it is centered on the parent, or on the parent's
			// JViewport when the parent sits inside one, so it centers on the visible area rather
			// than the whole scrolled component.
			setModal(true);
			setParentFrameFromComponent(parent);
			setupFrame();
			
			pack();
			if(parent.getParent() instanceof JViewport)
				parent = parent.getParent();
			GUIUtils.centerOn(this, parent);
		}
		
		protected Form createForm()
		{
			StandardForm form = new StandardForm();
			insertPasswordParts(form);
			return form;
		}
		
		/**
		 * Returns true only after the session call succeeds. A declined confirmation or an
		 * OmeaException, which is shown to the user, gives false.
		 */
		protected boolean performAction()
		{
			try
			{
				String login = (String)viewForm.getField("login");
				String password = (String)getForm().getField("password");
				
				// When the new password compares equal to null, the user must confirm that no
				// password is intended. Declining returns false and nothing changes.
				if(JavaUtils.comparePasswords(password, null)
				&& !Messages.confirm(getForm().getPane(), Language.getText("users.no-password-confirm")))
					return false;
			
				session.changeUserPassword(login, null, password);
				return true;
			}
			catch(OmeaException ex)
			{
				Messages.showErrorMessage(ex);
				return false;
			}
		}
	};

	private final WindowPopupProxy passwordChangeFrameProxy = WindowPopupManager.reuseOneWindow(
		new Factory()
		{
			public Object createObject()
			{
				// The frame is built on the first popup, by which time userEditor is set. Its pane
				// is the parent used for the frame's owner and centering.
				return new PasswordChangeFrame(userEditor.getPane());
			}
		});
	
	public void changePassword()
	{
		passwordChangeFrameProxy.popupWindow();
	}
	
	// user creation
	////////////////
	
	private class CreateUserFrame extends StandardFormFrame
	{
		public CreateUserFrame(Component parent)
		{
			super(Language.getText("users.creation"), 75);
			// Same modal setup and viewport-aware centering as the password dialog, anchored on
			// the user table.
			setModal(true);
			setParentFrameFromComponent(parent);
			setupFrame();
			pack();
			if(parent.getParent() instanceof JViewport)
				parent = parent.getParent();
			GUIUtils.centerOn(this, parent);
		}
		
		protected Form createForm()
		{
			final StandardForm form = new StandardForm();
			form.addStringField("firstName", Language.getText("users.first-name"));
			form.addStringField("lastName", Language.getText("users.last-name"));
			form.addStringField("login", Language.getText("users.login"));
			form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 3);
			// Fills in login from the names as they are typed, until the user edits login by hand.
			form.addFormListener(new FormAdapter()
			{
				// Turned on whenever all fields are loaded at once, and off for the rest of that
				// fill once the user edits login.
				private boolean autocompletion;
				
				private boolean isFilled(final String fieldId)
				{
					Object v = form.getField(fieldId);
					return v instanceof String && ((String)v).length() > 0;
				}
				
				public void dataChanged(final FormEvent e)
				{
					Object changedField = e.getFieldId();
					if(FormEvent.ALL_FIELDS.equals(changedField))
					{
						autocompletion = true;
						return;
					}
					// Only user edits count, so a change made in code does not turn autocompletion
					// off or start a rebuild.
					if(!e.isUserAction()) return;
					
					if("login".equals(changedField))
						autocompletion = false;
					if(!autocompletion) return;
					if(!"firstName".equals(changedField)
					&& !"lastName".equals(changedField)) return;
					
					// Example: firstName "Anna" and lastName "Smith" give "asmith". Only "Smith"
					// gives "smith", and two empty names give "".
					StringBuffer buffer = new StringBuffer(16);
					if(isFilled("firstName"))
						buffer.append(
						  Character.toLowerCase(((String)form.getField("firstName")).charAt(0)));
					if(isFilled("lastName"))
						buffer.append(
						  ((String)form.getField("lastName")).toLowerCase());
					form.setField("login", buffer.toString());
				}
			});

			// Password fields and their match check are added after the listener. Login and both
			// names must be non-null before the action runs.
			insertPasswordParts(form);
			form.addFieldValidator("login", FieldValidators.notNull());
			form.addFieldValidator("firstName", FieldValidators.notNull());
			form.addFieldValidator("lastName", FieldValidators.notNull());
			return form;
		}
	
		protected boolean performAction()
		{
			try
			{
				Form form = getForm();
				
				String login = (String)form.getField("login");
				String firstName = (String)form.getField("firstName");
				String lastName = (String)form.getField("lastName");
				String password = (String)form.getField("password");
				String description = (String)form.getField("description");
				
				if(JavaUtils.comparePasswords(password, null)
			  && !Messages.confirm(form.getPane(), Language.getText("users.no-password-confirm")))
					return false;
			
				// The returned id is turned into an object id and selected in the table. A
				// VetoException is ignored so that a refused selection does not report failure for
				// a user that was already created.
				Long id = session.createDesignerUser(login, firstName, lastName, password, description);
				try
				{ userSelector.setSelectedItem(PalioMetaData.designerUsers().getObjectId(id)); } catch(VetoException ex) {};
				return true;
			}
			catch(OmeaException ex)
			{
				Messages.showErrorMessage(ex);
				return false;
			}
		}			
	}
	
	private final WindowPopupProxy createUserFrameProxy
	  = WindowPopupManager.reuseOneWindow(
		new Factory()
		{
			public Object createObject()
			{
				return new CreateUserFrame(userSelector.getPane());
			}
		});
		
	/**
	 * Called through the selection pane's create action. It returns null, and the dialog itself
	 * selects the new user after creation.
	 */
	public Object createItem()
	{
		createUserFrameProxy.popupWindow();
		return null;
	}
}

/*
 * Builds the roles module: a table of roles beside an editor given the ratio 0.4. The editor holds
 * a properties form and one pair editor for the privileges held by the selected role. The same
 * form builder serves creation, without the ID field, and editing, with it. showItem lets other
 * modules navigate here by selecting a role.
 */
package solvitix.modules;

import java.awt.Container;

import javax.swing.JPanel;

import solvitix.gui.GenericComponents;
import solvitix.gui.editor.DefaultPairEditor;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.util.CommonsLanguage;
import palio.application.util.Navigable;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class RolesManager extends Module implements Navigable
{
	private final Selector roleSelector;
	private final Editor roleEditor;

	public RolesManager(Session context)
	{
		super(context, "ROLES_MANAGER", Language.getText("roles.module-title"));
		
		// The selector is built before the editor, because the pair editor and the entity editor
		// both take it.
		roleSelector = createRoleSelector();
		roleEditor = createRoleEditor();
	}
	
	public Container createContentPane()
	{
		return GenericComponents.createSelectorEditorPane(
		  roleSelector, roleEditor, 0.4f);
	}
	
  public void requestFocus()
  {
    roleSelector.getControl().requestFocus();
  }
  
	private Selector createRoleSelector()
	{
		return GenericComponents.createPalioTableSelectionPane(
				session.palio(), Language.getText("roles.module-title"),
			  session.palio().all("roles"),
				Dynamic.factory(
					new MethodInvocation(this, "createRoleForm"),
					new Object[] { Boolean.FALSE }),
			  null, null, null);
	}
	
	private Editor createRoleEditor()
	{
		JPanel pane = GUIUtils.createVerticalPanel();
		// The same "privs roles" relation as the privileges module, with the sides swapped: the
		// selected role is the "role" side and the privileges are listed.
		pane.add(new DefaultPairEditor(
			Language.getText("roles.has-privs"),
			session.palio(), "privs roles", "priv", "role",
			roleSelector).getPane());
		pane.setBorder(Borders.empty4Pixels);

		return Editors.createDefaultEntityEditor(
			session.palio().sharedLocalContext(), roleSelector,
			Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"),
				session.palio().sharedLocalContext(), createRoleForm(true), pane));
	}
	
	/**
	 * Unlike the privilege form, it also has a displayName field, which has no length validator
	 * here.
	 */
	public Form createRoleForm(boolean addIdField)
	{
		StandardForm form = new StandardForm();
		if(addIdField)
			form.addStringField("ID", "ID", 32);
		form.addStringField("name", CommonsLanguage.getText("generics.name"));
		form.addStringField("displayName", Language.getText("roles.displayName"));
		form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1168);
		form.addBevelSeparator();
		form.addFieldValidator("name", FieldValidators.maxChars(100));
		form.addFieldValidator("description", FieldValidators.maxChars(1000));
		return form;
	}

	// navigation
	
	public void showItem(final Object item)
	{
		// Items that are not OmeaObjectId are ignored, and a vetoed selection is silently dropped.
		if(item instanceof OmeaObjectId)
      try { roleSelector.setSelectedItem(item); } catch(VetoException ex) {};
	}
}

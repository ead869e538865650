/*
 * Builds the privileges module: a table of privileges beside an editor given the ratio 0.4. The
 * editor combines a properties form with two pair editors linking the selected privilege to pages
 * and to roles. One public method builds the form both for creating a privilege, without the ID
 * field, and for editing one, with it. showItem lets other modules navigate here by selecting a
 * privilege.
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

public class PriviledgesManager extends Module implements Navigable
{
	private final Selector privSelector;
	private final Editor privEditor;

	public PriviledgesManager(Session context)
	{
		super(context, "PRIVILEDGES_MANAGER", Language.getText("privs.module-title"));
		
		// The selector must exist first, because the pair editors and the entity editor are built
		// from it.
		privSelector = createPriviledgeSelector();
		privEditor = createPriviledgeEditor();
	}
	
	public Container createContentPane()
	{
		return GenericComponents.createSelectorEditorPane(
		  privSelector, privEditor, 0.4f);
	}
  
  public void requestFocus()
  {
    privSelector.getControl().requestFocus();
  }
	
	private Selector createPriviledgeSelector()
	{
		return GenericComponents.createPalioTableSelectionPane(
				session.palio(), Language.getText("privs.module-title"),
			  session.palio().all("privs"),
				Dynamic.factory(
					new MethodInvocation(this, "createPriviledgeForm"),
					new Object[] { Boolean.FALSE }),
			  null, null, null);
	}

  private Editor createPriviledgeEditor()
  {
		JPanel pane = GUIUtils.createVerticalPanel();
		// Each pair editor follows privSelector and edits one relation, "pages privs" or "privs
		// roles", with the privilege as the "priv" side.
		pane.add(new DefaultPairEditor(
			Language.getText("privs.accessible-pages"),
			session.palio(), "pages privs", "page", "priv",
			privSelector).getPane());
		pane.add(new DefaultPairEditor(
			Language.getText("privs.supported-roles"),
			session.palio(), "privs roles", "role", "priv",
			privSelector).getPane());
		pane.setBorder(Borders.empty4Pixels);

		return Editors.createDefaultEntityEditor(
			session.palio().sharedLocalContext(), privSelector,
			Editors.createFormEditorModule(
				CommonsLanguage.getText("generics.properties"),
				session.palio().sharedLocalContext(),
				createPriviledgeForm(true), pane));
	}
	
	/**
	 * True only for the edit form, where the ID field is shown.
	 */
	public Form createPriviledgeForm(final boolean addIdField)
	{
		StandardForm form = new StandardForm();
		if(addIdField)
	    form.addStringField("ID", "ID", 32);
		form.addStringField("name", CommonsLanguage.getText("generics.name"));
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
      try { privSelector.setSelectedItem(item); } catch(VetoException ex) {};
	}
}

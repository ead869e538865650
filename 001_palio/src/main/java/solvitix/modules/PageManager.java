/*
 * Builds the page-management module: a horizontal split with a cascade selector on the left, where
 * the chosen page type filters a table of pages, and an editor on the right. The editor shows the
 * selected page's property form and a pair editor linking the page to privileges. New pages get a
 * form with a hidden type field, and a form setup fills in that type and a dotted code built from
 * the type's parent chain. The pages model starts empty and is handed to both the table pane and
 * the cascade handler.
 */
package solvitix.modules;

import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import solvitix.gui.GenericComponents;
import solvitix.gui.editor.DefaultPairEditor;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.editors.Editors;
import palio.application.util.CommonsLanguage;
import palio.application.util.FormSetup;
import palio.application.util.Navigable;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class PageManager extends Module implements Navigable
{
  private final Selector pageTypeSelector;
  private final CascadeSelector pageSelector;
	
	public PageManager(Session context)
	{
		super(context, "PAGE_MANAGER", Language.getText("pages.module-title"));
    
    // The type selector must exist before createPageSelector runs, because both the cascade
    // selector and the form setup read it.
    pageTypeSelector = context.palio().types().createSelector();		
	  pageSelector = createPageSelector();
	}
	
	public Container createContentPane()
	{
		JPanel pane = GUIUtils.createVerticalPanel();

		Editor editor = Editors.createDefaultEntityEditor(
      session.palio().sharedLocalContext(), pageSelector,
			Editors.createFormEditorModule(
				CommonsLanguage.getText("generics.properties"),
			  session.palio().sharedLocalContext(), createPageForm(false)));
		// Links the editor to the page selector so the editor follows the current page.
		Editors.connectSelectorToEditor(editor, pageSelector);
	  pane.add(editor.getPane());
		
		pane.add(new DefaultPairEditor(
			Language.getText("pages.accessible-with-privs"),
		  session.palio(), "pages privs", "priv", "page",
			pageSelector).getPane());		
	
		return new JSplitPane(
      JSplitPane.HORIZONTAL_SPLIT, pageSelector.getPane(), pane);
	}
	
  public void requestFocus()
  {
    // Focus goes to the detail (page) part of the cascade, not the type part.
    pageSelector.getDetailtSelector().getControl().requestFocus();
  }
	
	private CascadeSelector createPageSelector()
	{
	  // The model begins with an empty query over the pages pool; the same instance goes to the
	  // table pane and the cascade handler.
	  SimpleSetModel visiblePages = new SimpleSetModel(
		  session.palio().context(),
		  Queries.none(session.palio().pool("pages")));
	  
		FormSetup formSetup = new FormSetup()
		{
			public void setupForm(Form form) throws OmeaException
			{
				// set page type
				OmeaObjectId type = (OmeaObjectId)pageTypeSelector.getSelectedItem();
				form.setField("type", type);
				
				// create and set page code
				StringBuffer buffer = new StringBuffer(256);
				// Walks from the selected type up through each parent, prepending its code and a
				// dot, so child "news" under "site" gives "site.news."; with no type selected the
				// code is "".
				while(type != null)
				{
					OmeaObject object = session.palio().context().get(type);
					buffer.insert(0, '.').insert(0, object.getAttribute("code"));
					type = object.getReference("parent");
				}
				form.setField("code", buffer.toString());
			}
		};
		
	  return GenericComponents.createVerticallySplitCascadeSelector(
			pageTypeSelector,
      GenericComponents.createPalioTableSelectionPane(
        session.palio(), Language.getText("pages.module-title"),
			  visiblePages,
				Dynamic.factory(
					new MethodInvocation(this, "createPageForm"),
					new Object[] { Boolean.TRUE }),
				formSetup, pageTypeSelector, null),
				GenericComponents.genericCascadeHandler(
          session.palio(), visiblePages, disposables));
	}
	
	public Form createPageForm(final boolean createUsage)
	{
		// With createUsage true, the type field is invisible because the form setup supplies it;
		// otherwise the type can be chosen in the form.
		StandardForm form = new StandardForm();
		
		// name form fields
		if(createUsage)
      form.addInvisibleField("type");      
    else      
		  session.palio().types().addChoiceField(form, "type",
			  Language.getText("types.single"), true);
			
		form.addStringField("name", CommonsLanguage.getText("generics.name"), 2);
	  form.addStringField("code", CommonsLanguage.getText("generics.code"), 2);
		
		Shared.addChoiceField(
      session.palio(), form, "mimeType",
		  Language.getText("mime-type.title"),
		  "mime types", false);

		Shared.addChoiceField(
      session.palio(), form, "header",
			Language.getText("pages.header"),
      "objects", false);
			
		Shared.addChoiceField(
      session.palio(), form, "body",
			Language.getText("pages.body"),
      "objects", false);
	
		form.addYesNoField("protected", Language.getText("pages.protected"));
		form.addYesNoField("noChecksum", Language.getText("pages.noChecksum"));
		form.addYesNoField("binary", Language.getText("pages.binary"));
		form.addBevelSeparator();
				
		// add mandatory field settings
		form.addFieldValidator("name", FieldValidators.notNull());
		form.addFieldValidator("code", FieldValidators.notNull());
		form.addFieldValidator("name", FieldValidators.maxChars(100));
		form.addFieldValidator("code", FieldValidators.maxChars(256));
		form.addFieldValidator("type", FieldValidators.notNull());
		return form;
	}
	
	// navigation
	
	public void showItem(final Object item)
	{
		// Only object ids are selected. A vetoed selection is ignored, and the current page stays
		// selected.
		if(item instanceof OmeaObjectId)
      try { pageSelector.setSelectedItem(item); } catch(VetoException ex) {};
	}
}

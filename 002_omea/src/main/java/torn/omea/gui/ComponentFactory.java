/*
 * Wraps an existing editor or selector in a new anonymous instance whose getPane returns a
 * component supplied by the caller, while every other call goes straight to the wrapped object.
 * The edited object, the selection and all listener lists therefore stay in the wrapped instance.
 * The wrapper keeps only two final references, the delegate and the replacement pane. Nothing here
 * reads or changes the wrapped object's own pane.
 */
package torn.omea.gui;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JComponent;

import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.SelectionListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.selectors.VetoableSelectedObjectListener;
import torn.util.VetoException;

public class ComponentFactory
{
    /**
     * startEditing, stopEditing and cancelEditing act on the wrapped editor, and a VetoException
     * from cancelEditing reaches the caller unchanged. Neither argument is checked, so a null pane
     * simply makes getPane return null.
     */
    public static Editor replaceEditorPane(final Editor editor, final Component pane)
    {
        return new Editor()
        {
            public void startEditing(Object object)
            {
                editor.startEditing(object);
            }
            
            public void stopEditing()
            {
                editor.stopEditing();
            }
            
            public void cancelEditing() throws VetoException
            {
                editor.cancelEditing();
            }
            
            public Component getPane()
            {
                // Always the replacement given to replaceEditorPane, whatever the wrapped editor
                // would return.
                return pane;
            }
        };
    }
    
    /**
     * Selection reads and writes and all three kinds of listener registration go to the wrapped
     * selector. Listeners added through the wrapper are therefore stored by that selector and fire
     * on its selection events. A listener added through the wrapper can also be removed directly
     * on the wrapped selector, and the reverse.
     */
    public static Selector replaceSelectorPane(final Selector selector, final JComponent pane)
    {
        return new Selector()
        {
            public Object getSelectedItem()
            {
                return selector.getSelectedItem();
            }
            
            public void setSelectedItem(Object object) throws VetoException
            {
                // A veto raised by the wrapped selector propagates unchanged; setSelectedItems
                // declares no VetoException and passes on whatever the delegate does.
                selector.setSelectedItem(object);
            }
            
            public int getSelectedItemCount()
            {
                return selector.getSelectedItemCount();
            }
            
            public Collection getSelectedItems()
            {
                return selector.getSelectedItems();
            }
            
            public void setSelectedItems(Collection objects)
            {
                selector.setSelectedItems(objects);
            }
            
            public JComponent getPane()
            {
                // Only the pane is swapped; getControl below still returns the wrapped selector's
                // control, so pane and control can be different components.
                return pane;
            }

            public void addSelectionListener(SelectionListener listener)
            {
                selector.addSelectionListener(listener);
            }
            
            public void removeSelectionListener(SelectionListener listener)
            {
                selector.removeSelectionListener(listener);
            }

            public void addObjectSelectionListener(SelectedObjectListener listener)
            {
                selector.addObjectSelectionListener(listener);
            }
            
            public void removeObjectSelectionListener(SelectedObjectListener listener)
            {
                selector.removeObjectSelectionListener(listener);
            }
            
            public void addVetoableObjectSelectionListener(VetoableSelectedObjectListener listener)
            {
                selector.addVetoableObjectSelectionListener(listener);
            }
            
            public void removeVetoableObjectSelectionListener(VetoableSelectedObjectListener listener)
            {
                selector.removeVetoableObjectSelectionListener(listener);
            }
            
            public JComponent getControl()
            {
                return selector.getControl();
            }
            
            public void setPopupHandler(SelectorPopupHandler handler)
            {
                selector.setPopupHandler(handler);
            }
        };
    }
}

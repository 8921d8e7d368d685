/*
 * Customises the inherited file-list dialog for choosing OSGi bundle jars. It sets the title and
 * the top label text, lays out the sidebar buttons and replaces the add action with a multi-select
 * file chooser filtered to .jar files. Chosen files go into the inherited files collection and,
 * when accepted there, into the visible list under their file key.
 */
package com.soltator.monterey.studio.launcher;

import java.io.File;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class BundleJarSelectionDialog extends FileListSelectionDialog {

    
    protected BundleJarSelectionDialog(Shell parentShell, LinkedHashMap<String, String> files) {
        super(parentShell, files);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Select OSGi Bundles");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The label text is set only after the superclass has built the dialog area.
        Control localParent = super.createDialogArea(parent);
        
        topLabel.setText("Select the OSGi bundles (.jar files) containing the application to be deployed. These bundles will be automatically deployed to Monterey middleware nodes.");

        return localParent;
    }
    
    @Override
    protected void addButtonsToSidebar(final Composite localParent, final List list, Composite sideButtonBar) {
        // The call order is the top-to-bottom button order: add, remove, a spacer, then the move
        // buttons.
        addAddButton(sideButtonBar, list, localParent);
        addRemoveButton(sideButtonBar, list);
        // need to add some space between the add/remove group of buttons and the move group
        new Label(sideButtonBar, SWT.NONE);
        addMoveButtons(sideButtonBar, list);
    }
    
    @Override
    protected void addAddButton(Composite sideButtonBar, final List list, final Composite localParent) {
        super.addAddButton(sideButtonBar, list, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                //open location dialog
                FileDialog fileDialog = new FileDialog(localParent.getShell(), SWT.MULTI);
                String[] fileExtensions = {"*.jar"};
                fileDialog.setFilterExtensions(fileExtensions);
                fileDialog.open();
                
                //create correct file objects and add to list
                for(String selectedFile : fileDialog.getFileNames()){
                    if(selectedFile != null){
                        File file = new File(fileDialog.getFilterPath()+File.separator+selectedFile);
                        // The list widget gets an entry only when addToCollection returns true for
                        // the file.
                        if (addToCollection(file, files, true)) {
                            list.add(getFileKey(file));
                        }
                    }
                }
            }
        });
    }
}

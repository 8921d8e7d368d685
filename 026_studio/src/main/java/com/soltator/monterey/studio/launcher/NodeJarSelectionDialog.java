/*
 * Specialises the file list dialog for picking the JAR files that nodes need. Its side bar holds
 * Add, Add Inferred, Remove, a spacer and the Move buttons. Add takes JARs from a native
 * multi-select file dialog. Add Inferred asks ProjectDependenciesHelper for the classpath of the
 * extension passed in. Both add a list row only when addToCollection accepts the file, so the
 * shared map and list stay matched.
 */
package com.soltator.monterey.studio.launcher;

import com.soltator.monterey.management.api.CloudsoftUnifiedExtension;

import java.io.File;
import java.util.LinkedHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class NodeJarSelectionDialog extends FileListSelectionDialog {

    /**
     * The extension whose project classpath Add Inferred reads.
     */
    private CloudsoftUnifiedExtension app;

    protected NodeJarSelectionDialog(Shell parentShell, LinkedHashMap<String, String> files, CloudsoftUnifiedExtension cloudsoftUnifiedExtension) {
        super(parentShell, files);
        this.app = cloudsoftUnifiedExtension;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Select JAR Files for Monterey Nodes");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The label exists only after the parent has built the area, so its text is set
        // afterwards.
        Control localParent = super.createDialogArea(parent);
        topLabel
                .setText("Select the JAR files which contain the classes needed at the nodes which will host this application. These JAR files will be shipped from this host to the infrastructure as needed.");
        return localParent;
    }

    @Override
    protected void addButtonsToSidebar(Composite localParent, List list, Composite sideButtonBar) {
        addAddButton(sideButtonBar, list, localParent);
        addAddInferredButton(sideButtonBar, list, localParent);
        addRemoveButton(sideButtonBar, list);
        // An empty label takes one grid cell and acts as a gap between the edit buttons and the
        // Move buttons.
        new Label(sideButtonBar, SWT.NONE);
        addMoveButtons(sideButtonBar, list);
    }

    @Override
    protected void addAddButton(Composite sideButtonBar, final List list,
            final Composite localParent) {
        super.addAddButton(sideButtonBar, list, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // MULTI lets several JARs be chosen at once; getFileNames then returns each of
                // them.
                FileDialog fileDialog = new FileDialog(localParent.getShell(), SWT.MULTI);
                String[] fileExtensions = new String[1];
                fileExtensions[0] = "*.jar";
                fileDialog.setFilterExtensions(fileExtensions);
                // The return value is not checked. The loop below uses whatever names the dialog
                // reports, and no names means nothing is added.
                fileDialog.open();
                for (String selectedFile : fileDialog.getFileNames()) {
                    if (selectedFile != null) {
                        // getFileNames gives bare names relative to the chosen folder, so each is
                        // joined to getFilterPath to form the full path.
                        File file = new File(fileDialog.getFilterPath() + File.separator
                                + selectedFile);
                        // Passing false allows entries that are not existing files; duplicates by
                        // key are still refused.
                        if (addToCollection(file, files, false)) {
                            list.add(getFileKey(file));
                        }
                    }
                }
            }
        });
    }

    private void addAddInferredButton(Composite sideButtonBar, final List list,
            final Composite parent) {
        Button addInferred = new Button(sideButtonBar, SWT.PUSH);
        addInferred.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        addInferred.setText("Add Inferred");
        addInferred.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    // The helper is asked to limit results to the workspace. Each returned path
                    // goes through the same duplicate check as manual adds.
                    for (File file : ProjectDependenciesHelper.getClasspathOfContributorAsFiles(
                            app, true)) {
                        if (addToCollection(file, files, false)) {
                            list.add(getFileKey(file));
                        }
                    }
                } catch (InvalidRegistryObjectException ex) {
                    MessageBox errorDialog = new MessageBox(parent.getShell(), SWT.ICON_ERROR
                            | SWT.OK);
                    errorDialog.setMessage("Error inferring classpaths: " + ex.getMessage());
                    errorDialog.open();
                } catch (CoreException ex) {
                    MessageBox errorDialog = new MessageBox(parent.getShell(), SWT.ICON_ERROR
                            | SWT.OK);
                    errorDialog.setMessage("Error inferring classpaths: " + ex.getMessage());
                    errorDialog.open();
                } catch (IllegalArgumentException ex) {
                    MessageBox errorDialog = new MessageBox(parent.getShell(), SWT.ICON_ERROR
                            | SWT.OK);
                    errorDialog.setMessage("Error inferring classpaths: " + ex.getMessage());
                    errorDialog.open();
                }
            }

            // Default selection, such as pressing Enter, is ignored for this button.
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }
}

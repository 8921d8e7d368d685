/*
 * Collects the two inputs for deploying an application: the path of an application descriptor and
 * a list of bundle jar files. The base dialog takes the descriptor as text that the user types or
 * fills from a file picker. The nested WithConfFiles subclass replaces that area with a combo over
 * a given set of .conf files by overriding makeApplicationDescriptorArea and
 * getSelectedDescriptor. When Deploy is pressed, okPressed reads the descriptor and the bundle
 * paths, turns the paths into a BundleSet, and closes only if that succeeds. Callers then read the
 * results through getDescriptorPath and getBundles.
 */
package com.soltator.monterey.management.swt.deployment;

import com.soltator.util.Loggers;
import com.soltator.util.osgi.BundleSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ApplicationSelectionDialog extends Dialog {
    private static final Logger LOG = Loggers.getLogger(ApplicationSelectionDialog.class);

    /**
     * Used only by the base descriptor area; it stays null in WithConfFiles, which overrides both
     * methods that touch it.
     */
    private Text appDescriptorTxt;
    private List bundleList;
    /**
     * Results set by okPressed. Both stay null until Deploy is pressed, and bundleSet also stays
     * null if the bundles fail to parse.
     */
    private String appDescriptor;
    private BundleSet bundleSet;
    /**
     * Jars listed when the dialog is built; after that the list widget holds the working set, and
     * this collection is only read.
     */
    private Collection<File> importedJarFiles;

    /**
     * Variant that offers a fixed set of .conf files by their base names instead of a free path
     * field.
     */
    public static class WithConfFiles extends ApplicationSelectionDialog {

        private File[] confFiles;
        private Combo appDescriptorCombo;

        /**
         * The implicit super() goes through the no-argument constructor, so the bundle list starts
         * empty.
         */
        public WithConfFiles(java.util.List<File> confFiles) {
            this.confFiles = confFiles.toArray(new File[0]); 
        }
        
        public WithConfFiles(java.util.List<File> jarFiles, java.util.List<File> confFiles) {
            super(jarFiles);
            this.confFiles = confFiles.toArray(new File[0]); 
        }

        @Override
        protected void makeApplicationDescriptorArea(Composite parent) {
            Composite descriptorSection = new Composite(parent, SWT.NONE);
            GridLayout descriptorLayout = new GridLayout(2, false);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);

            descriptorSection.setLayout(descriptorLayout);
            descriptorSection.setLayoutData(gd);

            Label label = new Label(descriptorSection, SWT.NONE);
            label.setText("Select Monterey application descriptor file:");
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 2;
            label.setLayoutData(gd);
            
            // Each label is the file name up to the first ".conf", so "shop.conf" becomes "shop";
            // a name without ".conf" makes indexOf return -1 and substring throw.
            String[] labels = new String[confFiles.length]; 
            for (int i = 0; i < confFiles.length; i++) {
                String name = confFiles[i].getName();
                labels[i] = name.substring(0, name.indexOf(".conf"));
            }

            appDescriptorCombo = new Combo(descriptorSection, SWT.BORDER);
            appDescriptorCombo.setItems(labels);
            // A single choice is preselected so Deploy works without touching the combo; with
            // several files nothing is selected and getSelectedDescriptor falls back to the typed
            // text.
            if (labels.length == 1) {
                appDescriptorCombo.select(0);
            }
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.widthHint = 400;
            appDescriptorCombo.setLayoutData(gd);
        }

        @Override
        protected String getSelectedDescriptor() {
            // Labels and confFiles share indexes, so the combo index maps straight back to the
            // file. With no selection the typed text is used, mapped to a file when it matches a label.
            String typed = appDescriptorCombo.getText().trim();
            int index = appDescriptorCombo.getSelectionIndex();
            if (index < 0) {
                index = appDescriptorCombo.indexOf(typed);
            }
            if (index < 0) {
                // Text that matches no label is returned as typed, so a full path can still be
                // entered by hand.
                return typed;
            }
            return confFiles[index].getAbsoluteFile().toString();
        }
    }
    
    public ApplicationSelectionDialog() {
        this(Collections.<File>emptyList());
    }

    public ApplicationSelectionDialog(Collection<File> jars) {
        // Parents the dialog on the active workbench window's shell, so construction needs an
        // active workbench window.
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        importedJarFiles = jars;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Deploy Monterey Application");
    }

    /**
     * Creates the dialog's contents
     * 
     * @param parent the parent composite
     * @return Control
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 12;
        layout.marginTop = 12;

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        container.setLayoutData(gd);

        // Calls the overridable hook, so a subclass decides which descriptor widgets appear above
        // the bundle section.
        makeApplicationDescriptorArea(parent);

        Composite bundleSection = new Composite(parent, SWT.NONE);
        GridLayout bundleLayout = new GridLayout(2, false);
        gd = new GridData(GridData.FILL_HORIZONTAL);

        bundleSection.setLayout(bundleLayout);
        bundleSection.setLayoutData(gd);

        Label bundlesLabel = new Label(bundleSection, SWT.NONE);
        bundlesLabel.setText("Application bundles to deploy:");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        bundlesLabel.setLayoutData(gd);

        // Items are absolute path strings, and okPressed turns each one back into a File, so this
        // widget is the only record of the chosen bundles.
        bundleList = new List(bundleSection, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        bundleList.setBounds(50, 50, 75, 75);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = 400;
        bundleList.setLayoutData(gd);
        for (File file : importedJarFiles) {
            bundleList.add(file.getAbsolutePath());
        }
        
        Composite bundleButtonSection = new Composite(bundleSection, SWT.NONE);
        GridLayout bundleButtonLayout = new GridLayout(1, false);
        gd = new GridData(GridData.FILL_HORIZONTAL);

        bundleButtonSection.setLayout(bundleButtonLayout);
        bundleButtonSection.setLayoutData(gd);

        Button addBundleButton = new Button(bundleButtonSection, SWT.PUSH);
        addBundleButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addBundleButton.setText("&Add bundle...");
        addBundleButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Allows several jars at once; the return value of open is not used because the
                // folder and names are read back from the dialog.
                FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
                fd.setText("Monterey Application Bundle");
                fd.setFilterExtensions(new String[] { "*.jar" });
                fd.open();
                String filterPath = fd.getFilterPath();
                // Adds a separator only when it is missing: "/tmp/jars" and "a.jar" give
                // "/tmp/jars/a.jar", and an empty filter path leaves the bare name.
                String filterPathWithSeparator = (filterPath.length() == 0 || filterPath.endsWith(File.separator)) 
                        ? filterPath 
                        : filterPath + File.separator;
                String[] selections = fd.getFileNames();
                // When no names come back, nothing is added.
                if (selections != null && selections.length > 0) {
                    for (String selection : selections) {
                        bundleList.add(filterPathWithSeparator + selection);
                    }
                }
            }
        });

        Button removeBundleButton = new Button(bundleButtonSection, SWT.PUSH | SWT.BORDER);
        removeBundleButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        removeBundleButton.setText("&Remove bundle");
        removeBundleButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Removes every selected item in one call; with no selection the index array is
                // empty and the list is unchanged.
                bundleList.remove(bundleList.getSelectionIndices());
            }
        });

        return container;
    }

    /**
     * Default descriptor area: a free text field plus a Browse button that fills it from a file
     * picker limited to *.conf.
     */
    protected void makeApplicationDescriptorArea(Composite parent) {
        Composite descriptorSection = new Composite(parent, SWT.NONE);
        GridLayout descriptorLayout = new GridLayout(2, false);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);

        descriptorSection.setLayout(descriptorLayout);
        descriptorSection.setLayoutData(gd);

        Label label = new Label(descriptorSection, SWT.NONE);
        label.setText("Absolute path to Monterey application descriptor file:");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        appDescriptorTxt = new Text(descriptorSection, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 400;
        appDescriptorTxt.setLayoutData(gd);
        Button browseButton = new Button(descriptorSection, SWT.PUSH);
        browseButton.setText("&Browse...");
        browseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
                fd.setText("Monterey Application Descriptor");
                fd.setFilterExtensions(new String[] { "*.conf" });
                String selectedApplicationDescriptor = fd.open();
                // A cancelled picker returns null and leaves the typed text as it was.
                if (selectedApplicationDescriptor != null) {
                    appDescriptorTxt.setText(selectedApplicationDescriptor);
                }
            }
        });
    }
    
    /**
     * Trimmed so whitespace around a pasted path is dropped; an empty field yields an empty
     * string, not null.
     */
    protected String getSelectedDescriptor() {
        return appDescriptorTxt.getText().trim();        
    }

    public String getDescriptorPath() {
        return appDescriptor;
    }

    public BundleSet getBundles() {
        return bundleSet;
    }

    @Override
    protected void okPressed() {
        // Read before the bundles are parsed, so it is set even when parsing fails and the dialog
        // stays open.
        appDescriptor = getSelectedDescriptor();
        String[] bundles = bundleList.getItems();
        Collection<File> bundleFiles = new ArrayList<File>(bundles.length);
        for (String bundle : bundles) {
            bundleFiles.add(new File(bundle));
        }
        try {
            // Any IOException while reading the jars is caught below instead of closing the
            // dialog.
            bundleSet = BundleSet.fromFiles(bundleFiles);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Error retrieving bundles", e);
            IStatus status = new Status(IStatus.ERROR, "com.soltator.monterey.mangement.tool.swt", "Error parsing bundles: " + e.getMessage(), e);
            ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Bundle Error", "Error parsing bundles: " + e.getMessage(), status);
            // keep the dialog open
            return;
        }
        // The dialog closes with OK only on this path, after fromFiles returned without throwing.
        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Replaces the OK label with "Deploy" but keeps OK_ID, so okPressed still handles the
        // button.
        createButton(parent, IDialogConstants.OK_ID, "Deploy", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
}

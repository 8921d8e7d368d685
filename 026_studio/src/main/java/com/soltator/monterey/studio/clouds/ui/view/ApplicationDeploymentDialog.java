/*
 * A modal JFace dialog that gathers deployment settings and writes them into the DeploymentAction
 * it is given: an application descriptor, workspace projects, pre-built jar bundles and a primary
 * management plane location. createDialogArea builds the four sections top to bottom and then
 * calls refresh, which needs every viewer to exist. The project and jar viewers display the very
 * list objects their add and remove buttons change, so calling refresh after a change is enough to
 * redraw them. okPressed checks every choice, joins all problems into one message, and closes the
 * dialog only when there are none.
 */
package com.soltator.monterey.studio.clouds.ui.view;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;
import com.soltator.util.Loggers;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.osgi.OsgiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class ApplicationDeploymentDialog extends Dialog {

    /**
     * Used to log a rejected OK press and any failure while reading a project's nature.
     */
    private static final Logger LOG = Loggers.getLogger(ApplicationDeploymentDialog.class);

    /**
     * Never null, because the constructor rejects null; every choice made in the dialog is pushed
     * into it.
     */
    private DeploymentAction action;
    private ComboViewer appDescriptorsComboViewer;
    private ListViewer projectsListViewer;
    private ListViewer externalJarsListViewer;
    /**
     * Kept as a field because okPressed checks its selection to require a management location.
     */
    private ComboViewer mgmtLocationComboViewer;

    public ApplicationDeploymentDialog(Shell shell, DeploymentAction action) {
	super(shell);
	if (action == null)
	    throw new NullPointerException("Must not be null: action=" + action);
	this.action = action;
    }

    /**
     * Sets the shell title when the dialog is opened.
     */
    @Override
    protected void configureShell(Shell newShell) {
	super.configureShell(newShell);
	newShell.setText("Deploy Monterey Application");
    }

    @Override
    protected int getShellStyle() {
	// Adds resizing to the default dialog style so the user can enlarge the lists.
	return super.getShellStyle() | SWT.RESIZE;
    }

    /**
     * Dependencies are checked before the viewers are refreshed so the redrawn content reflects
     * the result; it is called once the dialog area is built and again after each add or remove.
     */
    void refresh() {
	action.checkDependencies();
	appDescriptorsComboViewer.refresh();
	
	// getElementAt(0) is null when the combo has no entries. Combo.select does not fire the
	// viewer's selection listener, so the chosen descriptor is also handed to the action directly.
	if (appDescriptorsComboViewer.getSelection().isEmpty() && appDescriptorsComboViewer.getElementAt(0) != null) {
	    appDescriptorsComboViewer.getCombo().select(0);
	    StructuredSelection selection = (StructuredSelection) appDescriptorsComboViewer.getSelection();
	    action.setApplicationDescriptor((DeploymentAction.ApplicationDescriptorFile) selection.getFirstElement());
	}
	projectsListViewer.refresh();
	externalJarsListViewer.refresh();
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
	// Runs before any section is built so the projects list already holds the dependent projects
	// when it first appears.
	action.autoAddDependentProjectsRecursively();
	
	GridLayout layout = new GridLayout(1, false);
	Composite container = new Composite(parent, SWT.NONE);
	container.setLayout(layout);
	container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

	// The container has one column, so the sections stack in this call order.
	createSelectDescriptorSection(container);
	createProjectsSection(container);
	createExternalJarsSection(container);
	createMgmtLocationSection(container);
	
	// Must come last because it touches the combo and both list viewers.
	refresh();
	
	return container;
    }

    private Control createSelectDescriptorSection(Composite parent) {
	// Three columns hold the label, the combo and the Browse button.
	GridLayout layout = new GridLayout(3, false);
	Composite container = new Composite(parent, SWT.NONE);
	container.setLayout(layout);
	container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	Label label = new Label(container, SWT.NONE);
	label.setText("Monterey application descriptor file:");

	Combo appDescriptorsCombo = new Combo(container, SWT.READ_ONLY);
	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
	gd.widthHint = 400;
	appDescriptorsCombo.setLayoutData(gd);
	appDescriptorsComboViewer = new ComboViewer(appDescriptorsCombo);
	appDescriptorsComboViewer.setLabelProvider(new LabelProvider() {
	    @Override
	    public String getText(Object element) {
		DeploymentAction.ApplicationDescriptorFile file = (DeploymentAction.ApplicationDescriptorFile) element;
		return file.getLabel();
	    }
	});
	appDescriptorsComboViewer.setContentProvider(new ArrayContentProvider());
	appDescriptorsComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
	    @Override
	    public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		action.setApplicationDescriptor((DeploymentAction.ApplicationDescriptorFile) selection.getFirstElement());
	    }
	});
	// The listener is added before setInput, so later user selections reach the action; the first
	// entry is only chosen by refresh.
	appDescriptorsComboViewer.setInput(action.getLiveAvailableApplicationDescriptors());
	
	Button browseButton = new Button(container, SWT.PUSH);
	browseButton.setText("&Browse...");
	browseButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		fd.setText("Monterey Application Descriptor");
		fd.setFilterExtensions(new String[] { "*.conf" });
		String selectedApplicationDescriptor = fd.open();
		// open returns null when the user cancels, and nothing changes then. Otherwise the action
		// adds and selects the file, and refresh redraws the combo to show it.
		if (selectedApplicationDescriptor != null) {
		    action.addAndSetApplicationDescriptor(new File(selectedApplicationDescriptor));
		    refresh();
		}
	    }
	});
	return container;
    }

    private Control createProjectsSection(Composite parent) {
	// The label goes straight into the parent so it sits on its own row above the list and
	// buttons.
	SwtHelpers.makeLabelWithoutWidthHint(parent, "Application projects to deploy:");

	Composite container = new Composite(parent, SWT.NONE);
	container.setLayout(new GridLayout(2, false));
	container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	// Final so the button listeners below can change the same list that the viewer uses as input.
	final List<IProject> liveProjects = action.getLiveProjects();
	org.eclipse.swt.widgets.List projectsList = new org.eclipse.swt.widgets.List(container, SWT.MULTI|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	gd.widthHint = 500;
	projectsList.setLayoutData(gd);
	this.projectsListViewer = new ListViewer(projectsList);
	projectsListViewer.setLabelProvider(new LabelProvider() {
	    @Override
	    public String getText(Object element) {
		return ((IProject) element).getName();
	    }
	});
	projectsListViewer.setContentProvider(new ArrayContentProvider());
	projectsListViewer.setInput(liveProjects);

	GridLayout buttonLayout = new GridLayout(1, false);
	Composite bundleButtonSection = new Composite(container, SWT.NONE);
	bundleButtonSection.setLayout(buttonLayout);
	SwtHelpers.layoutFillHorizontalWithSpan(bundleButtonSection);

	Button addButton = new Button(bundleButtonSection, SWT.PUSH);
	addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	addButton.setText("&Add project...");
	addButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
		// This empty list is only the dialog's input. The content provider ignores it and asks the
		// action for candidate projects each time.
		List<IJavaProject> remainingProjects = new ArrayList<IJavaProject>();
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
		    public Object[] getElements(Object inputElement) {
		        return action.getPossibleProjectAdditions().toArray();
		    }
		    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
		    public void dispose() {}
		};
		ILabelProvider labelProvider = new LabelProvider() {
		    public String getText(Object element) {
		        // A null element is shown as an empty label instead of failing.
		        return (element != null) ? ((IProject) element).getProject().getName() : "";
		    }
		};
		String message = "Please select projects to be deployed:";
		ListSelectionDialog dialog = new ListSelectionDialog(getShell(), remainingProjects, contentProvider, labelProvider, message);
		dialog.setTitle("Monterey Application Projects");
		if (dialog.open() == ListSelectionDialog.OK) {
		    Object[] projects = dialog.getResult();
		    // Chosen projects are added as they are, without a duplicate check, and refresh runs
		    // only when at least one was picked.
		    if (projects.length > 0) {
		        for (Object rawProject : projects) {
		    	IProject project = (IProject) rawProject;
		    	liveProjects.add(project);
		        }
		        refresh();
		    }
		}
	    }
	});

	Button removeButton = new Button(bundleButtonSection, SWT.PUSH | SWT.BORDER);
	removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	removeButton.setText("&Remove project");
	removeButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
		boolean changed  = false;
		// Removes each selected project and notes whether any removal took effect, so refresh runs
		// only when something changed.
		for (Iterator<?> iter = ((StructuredSelection) projectsListViewer.getSelection()).iterator(); iter.hasNext();) {
		    IProject project = (IProject) iter.next();
		    changed |= liveProjects.remove(project);
		}
		if (changed) refresh();
	    }
	});
	return container;
    }

    private Control createExternalJarsSection(Composite parent) {
	SwtHelpers.makeLabelWithoutWidthHint(parent, "Pre-built application bundles to deploy:");

	Composite container = new Composite(parent, SWT.NONE);
	container.setLayout(new GridLayout(2, false));
	container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	org.eclipse.swt.widgets.List externalJarsList = new org.eclipse.swt.widgets.List(container, SWT.MULTI|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	gd.widthHint = 500;
	externalJarsList.setLayoutData(gd);

	// The same list object is the viewer input and the target of the add and remove buttons.
	final List<File> liveExternalJars = action.getLiveExternalJars();
	this.externalJarsListViewer = new ListViewer(externalJarsList);
	externalJarsListViewer.setLabelProvider(new LabelProvider() {
	    @Override
	    public String getText(Object element) {
		return ((File) element).getName();
	    }
	});
	externalJarsListViewer.setContentProvider(new ArrayContentProvider());
	externalJarsListViewer.setInput(liveExternalJars);

	GridLayout buttonLayout = new GridLayout(1, false);
	Composite bundleButtonSection = new Composite(container, SWT.NONE);
	bundleButtonSection.setLayout(buttonLayout);
	SwtHelpers.layoutFillHorizontalWithSpan(bundleButtonSection);

	Button addButton = new Button(bundleButtonSection, SWT.PUSH);
	addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	addButton.setText("&Add bundle...");
	addButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
		// MULTI lets the user pick several jars at once. The return value of open is not used; the
		// chosen names and folder are read from the dialog afterwards.
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
		fd.setText("Monterey Application Bundle");
		fd.setFilterExtensions(new String[] { "*.jar" });
		fd.open();
		String filterPath = fd.getFilterPath();
		// getFileNames returns bare names, so they are joined to the folder. For example, folder
		// /opt/lib and name a.jar give /opt/lib/a.jar, while /opt/lib/ already ends with the
		// separator and is not given a second one. An empty folder leaves the names relative.
		String filterPathWithSeparator = filterPath.length() == 0 || filterPath.endsWith(File.separator) ? filterPath : filterPath + File.separator;
		String[] selections = fd.getFileNames();
		if (selections!= null && selections.length > 0) {
		    for (String s : selections) {
		        liveExternalJars.add(new File(filterPathWithSeparator+s));
		    }
		    refresh();
		}
	    }
	});

	Button removeButton = new Button(bundleButtonSection, SWT.PUSH | SWT.BORDER);
	removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	removeButton.setText("&Remove bundle");
	removeButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
		boolean changed  = false;
		// Same removal pattern as for projects, but for the selected jar files.
		for (Iterator<?> iter = ((StructuredSelection) externalJarsListViewer.getSelection()).iterator(); iter.hasNext();) {
		    File externalJar = (File) iter.next();
		    changed |= liveExternalJars.remove(externalJar);
		}
		if (changed) refresh();
	    }
	});
	return container;
    }

    private Control createMgmtLocationSection(Composite parent) {
	// Three columns, matching the descriptor row's layout.
	GridLayout layout = new GridLayout(3, false);
	Composite container = new Composite(parent, SWT.NONE);
	container.setLayout(layout);
	container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	Label label = new Label(container, SWT.NONE);
	label.setText("Primary location of the management plane:");

	Combo mgmtLocationCombo = new Combo(container, SWT.READ_ONLY);
	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
	gd.widthHint = 400;
	mgmtLocationCombo.setLayoutData(gd);
	mgmtLocationComboViewer = new ComboViewer(mgmtLocationCombo);
	mgmtLocationComboViewer.setLabelProvider(new LabelProvider() {
	    @Override
	    public String getText(Object element) {
		@SuppressWarnings("unchecked")
		KeyValuePair<CloudAccount, MontereyLocation> locAcc = (KeyValuePair<CloudAccount, MontereyLocation>) element;
		// Shows the location name followed by the account name in brackets, for example a location
		// named East in an account named Prod appears as "East (Prod)".
		return locAcc.getValue().getDisplayName()+" ("+locAcc.getKey().getDisplayName()+")";
	    }
	});
	mgmtLocationComboViewer.setContentProvider(new ArrayContentProvider());
	mgmtLocationComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
	    @Override
	    public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		@SuppressWarnings("unchecked")
		KeyValuePair<CloudAccount, MontereyLocation> selected = (KeyValuePair<CloudAccount, MontereyLocation>)selection.getFirstElement();
		// The action is given the account id and location id, not the display objects.
		action.setManagementPlaneAccountAndLocation(new CloudProviderAccountAndLocationIdImpl(selected.getKey().getId(), selected.getValue().getId()));
	    }
	});
	List<KeyValuePair<CloudAccount, MontereyLocation>> locAccOptions = action.getManagementPlaneAccountAndLocationOptions();
	mgmtLocationComboViewer.setInput(locAccOptions);
	// The first option is preselected only when there is one. Combo.select does not notify the
	// listener above, so the same conversion is repeated to tell the action.
	if (locAccOptions.size() > 0) {
	    mgmtLocationCombo.select(0);
	    // FIXME Duplicate code from the above action
	    KeyValuePair<CloudAccount, MontereyLocation> selected = locAccOptions.iterator().next();
	    action.setManagementPlaneAccountAndLocation(new CloudProviderAccountAndLocationIdImpl(selected.getKey().getId(), selected.getValue().getId()));
	}
	return container;
    }

    @Override
    protected void okPressed() {
	// Stays null while every check passes. Each failing check adds its own line, so the user sees
	// all problems at once and not only the first.
	String error = null;
	// The descriptor check yields at most one message: either none is selected or the selected one
	// is not a file.
	if (action.getApplicationDescriptor() == null) {
	    error = "No application descriptor selected";
	} else if (!action.getApplicationDescriptor().isFile()) {
	    error = "Application descriptor is not a file";
	}
	for (File externalJar : action.getLiveExternalJars()) {
	    // Every jar is checked, and each one that is not a valid OSGi bundle adds its exception
	    // message as a new line.
	    try {
	        OsgiUtils.checkValidOsgiBundle(externalJar);
	    } catch (IOException e) {
	        // For example, with a missing descriptor and one bad jar, the text becomes "No
	        // application descriptor selected", a newline, then the jar's message.
	        error = ((error != null) ? error + "\n" : "") + e.getMessage();
	    }
	}
	for (IProject project : action.getLiveProjects()) {
	    try {
		// A closed project is reported as not open, and its nature is only checked when it is
		// open.
		if (!project.isOpen()) {
		    error = ((error != null) ? error + "\n" : "") + "Project is not open: "+project.getName();
		} else if (!project.hasNature("org.eclipse.pde.PluginNature")) {
		    error = ((error != null) ? error + "\n" : "") + "Project is not a plugin-project: "+project.getName();
		}
	    } catch (CoreException e) {
		// TODO Deal with error checking project nature
		LOG.log(Level.WARNING, "Error checking project nature for "+project.getName(), e);
		// The failure is both logged with its stack trace and shown to the user with the exception
		// message.
		error = ((error != null) ? error + "\n" : "") + "Error checking project nature for "+project.getName()+": "+e.getMessage();
	    }
	}
	// The combo selection is empty when the action offered no management location options.
	if (mgmtLocationComboViewer.getSelection().isEmpty())   {
	    error = ((error != null) ? error + "\n" : "") + "No primary location selected for management plane";
	}
	if (error != null) {
	    LOG.log(Level.WARNING, "Invalid application deployment selection: "+error);
	    Status status = new Status(Status.ERROR, "com.soltator.monterey.mangement.tool.swt", "Invalid application selection");
	    // super.okPressed is not called on this path, so the dialog stays open for the user to
	    // correct the choices.
	    ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Invalid application selection", error, status);
	} else {
	    // Only reached when no check failed, and it closes the dialog with the OK result.
	    super.okPressed();
	}
    }
}

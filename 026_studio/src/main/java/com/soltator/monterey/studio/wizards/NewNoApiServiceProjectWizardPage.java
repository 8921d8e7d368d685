/*
 * Builds the wizard page that collects the settings for generating a Monterey service project and
 * keeps them in a shared NoApiGeneratorProperties object. createControl lays out the fields, wires
 * two listeners and then loads each field from the spec. One listener pushes the project name, and
 * the package root once the user has typed in it, into the spec and refreshes the package root
 * field; the other reruns validatePage. validatePage checks the fields in a fixed order, shows the
 * first error found, and only when there is none copies every field into the spec through
 * updateProjectSpec.
 */
package com.soltator.monterey.studio.wizards;

import com.soltator.monterey.studio.codegen.EclipseUtils;
import com.soltator.monterey.studio.codegen.NoApiGeneratorProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class NewNoApiServiceProjectWizardPage extends AbstractPage {
	/**
	 * Page name handed to the superclass constructor; public so other code can refer to this page
	 * by it.
	 */
	public static final String PAGE_NAME = "com.soltator.monterey.studio.wizards.NewNoApiServiceProject.Page";
	
	/**
	 * Settings object received through the constructor and shared with its caller; the page reads
	 * its initial field values from it and writes edits back into it, so anyone holding the same
	 * object sees the page's latest accepted values.
	 */
	private final NoApiGeneratorProperties projectSpec;
	
	private Text pojoProjectText, pojoPackageRootText, classNamePrefixText;
	private Text interfaceText, classText;
	
	/**
	 * The selections given to these checkboxes while building the layout are replaced by the
	 * spec's values at the end of createControl.
	 */
	private Button createInterfaceCheckbox, createClassCheckbox, createSeparateInterfaceProjectCheckbox, supportProxyingLppCheckbox, createBotCheckbox;
	private Text segmentsText;
	
	/**
	 * Becomes true on the first key press in the package root field and is never reset. Until then
	 * the field's text is not written to the spec, so the field keeps following the spec's derived
	 * base package name as the project name changes. Calls to setText raise no key events and so
	 * never set it.
	 */
	private boolean pojoPackageRootModified = false;
	
	protected NewNoApiServiceProjectWizardPage(NoApiGeneratorProperties projectSpec) {
		super(PAGE_NAME, "Create a Monterey Service Project");
		setDescription("Create a new Monterey service project in the workspace");
		this.projectSpec = projectSpec;
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Two columns: each label sits in the first column and its text field fills the second;
		// the group and the checkboxes span both.
		container.setLayout(new GridLayout(2, false));

		Label lProjectName = new Label(container, SWT.NONE);
		lProjectName.setText("Project name:");
		
		pojoProjectText = new Text(container, SWT.BORDER);
		pojoProjectText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		pojoProjectText.setToolTipText("the name of the new project. If the option is selected to \"create api and implementation in separate projects\" " +
				"then two projects will be created with this project name prefix, with suffixes \".api\" and \".impl\".");

		Group appGroup = new Group(container, SWT.SHADOW_IN);
		appGroup.setText("Code generation");
		// The group spans both columns of the container and has a 10-pixel gap above it.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd.verticalIndent = 10;
		appGroup.setLayoutData(gd);
		appGroup.setLayout(new GridLayout(2, false));

		Label lPackage = new Label(appGroup, SWT.NONE);
		lPackage.setText("Java package root:");
		gd = new GridData();
		lPackage.setLayoutData(gd);

		pojoPackageRootText = new Text(appGroup, SWT.BORDER);
		pojoPackageRootText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		pojoPackageRootText.setToolTipText("the package name of the new classes and interfaces. This is normally the same as the project name " +
		"but can be changed if needed. The public interfaces and classes are created in this package, while the service implementation classes are " +
		"generated in a sub-package with suffix \".impl\".");

		Label lInterface = new Label(appGroup, SWT.NONE);
		lInterface.setText("Service interface:");
		gd = new GridData();
		lInterface.setLayoutData(gd);

		interfaceText = new Text(appGroup, SWT.BORDER);
		interfaceText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		interfaceText.setToolTipText("the name of a Java interface, which will be the externally-facing API of the Monterey network service. If \"create service interface\" " +
		"is selected then this name must be unqualified and the interface is generated in the \"java package root\"; otherwise the interface name should be " +
		"fully qualified.");

		Label lClass = new Label(appGroup, SWT.NONE);
		lClass.setText("Service class:");
		gd = new GridData();
		lClass.setLayoutData(gd);

		classText = new Text(appGroup, SWT.BORDER);
		classText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		classText.setToolTipText("the name of a class that will implement the interface, and thus contain the segment's business logic. This class's code will be executed " +
		"inside the Monterey network. If \"create service class\" is selected then this name must be unqualified and the class is generated in the \".impl\" sub package; " +
		"otherwise the class name should be fully qualified.");

		Label lPrefix = new Label(appGroup, SWT.NONE);
		lPrefix.setText("Other classes prefix:");
		gd = new GridData();
		lPrefix.setLayoutData(gd);

		classNamePrefixText = new Text(appGroup, SWT.BORDER);
		classNamePrefixText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		classNamePrefixText.setToolTipText("an optional prefix to be applied to the names of the supporting classes (it does not apply to the service interface nor the " +
		"service class names.)");

		createInterfaceCheckbox = new Button(appGroup, SWT.CHECK);
		// Spanning both columns gives each checkbox a row of its own, with no label beside it.
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		createInterfaceCheckbox.setLayoutData(gd);
		createInterfaceCheckbox.setText("Create service interface (uncheck to use pre-existing)");
		createInterfaceCheckbox.setSelection(true);

		createInterfaceCheckbox.setToolTipText("check this box to create an empty interface with the above name; uncheck if you do not require this " +
		"interface to be created (if, for example, you have a pre-written interface.)");

		createClassCheckbox = new Button(appGroup, SWT.CHECK);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		createClassCheckbox.setLayoutData(gd);
		createClassCheckbox.setText("Create service class (uncheck to use pre-existing)");
		createClassCheckbox.setSelection(true);

		createClassCheckbox.setToolTipText("check this box to create an empty implementation class with the above name; uncheck if you do not require this " +
		"class to be created (if, for example, you have a pre-written interface.)");

		createSeparateInterfaceProjectCheckbox = new Button(appGroup, SWT.CHECK);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		createSeparateInterfaceProjectCheckbox.setLayoutData(gd);
		createSeparateInterfaceProjectCheckbox.setText("Create api and implementation in separate projects (with suffixes .api and .impl)");
		createSeparateInterfaceProjectCheckbox.setSelection(true);

		createSeparateInterfaceProjectCheckbox.setToolTipText("check this box to create two projects - one project with the suffix \".api\" containing the interface, " +
		"and one with the suffix \".impl\" containing the implementation class. Unchecked, a single project is created and all types are placed in this project.");

		supportProxyingLppCheckbox = new Button(appGroup, SWT.CHECK);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		supportProxyingLppCheckbox.setLayoutData(gd);
		supportProxyingLppCheckbox.setText("Support external proxy LPP connections");
		supportProxyingLppCheckbox.setSelection(true);

		supportProxyingLppCheckbox.setToolTipText("Creates an LPP-client-gateway that supports proxy LPP connections. This is necessary for external clients " +
				"that are behind a firewall or that have a private IP. They require a proxy connection via an LPP in the monterey network.");

		createBotCheckbox = new Button(appGroup, SWT.CHECK);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		createBotCheckbox.setLayoutData(gd);
		createBotCheckbox.setText("Create and register a bot");
		createBotCheckbox.setSelection(false);

		createBotCheckbox.setToolTipText("creates an empty bot class; also creates an LPP-client-gateway that registers the bot.");

		Label lSegments = new Label(appGroup, SWT.NONE);
		gd = new GridData();
		lSegments.setLayoutData(gd);
		lSegments.setText("Initial segments:");

		segmentsText = new Text(appGroup, SWT.BORDER);
		segmentsText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		segmentsText.setToolTipText("this is the list of initial segments that is placed in the application descriptor configuration file, and will be started " +
		"when the service is deployed into a Monterey network.");

		// handle the flag pojoPackageRootModified
		pojoPackageRootText.addKeyListener(new KeyAdapter() {
			// Any key counts, including arrow or other navigation keys, so merely moving the
			// cursor in the field marks the package root as user-chosen.
			public void keyPressed(KeyEvent e) {
				pojoPackageRootModified = true;
			}
		});

		// listener to assign the default package name
		Listener nameUpdater = new Listener() {
			public void handleEvent(Event e) {
				// The project name is written on every edit, even when invalid, so
				// getBasePackageName and getBundleSymbolicName are derived from the current text.
				projectSpec.setPojoProjectName(pojoProjectText.getText());
				// Only a package root the user has typed overrides the value the spec derives.
				if (pojoPackageRootModified)
					projectSpec.setPojoPackageRoot(pojoPackageRootText.getText());
				// Reads the base package name after the writes above, so before any typing in the
				// package root the field is refreshed from the new project name.
				setTextIfNeeded(
					pojoPackageRootText,
					projectSpec.getBasePackageName());
			}
		};
		// Registered before pageValidator on the same fields; SWT calls listeners in the order
		// they were added, so the validation that follows reads a spec whose project name is
		// already updated.
		pojoProjectText.addListener(SWT.Modify, nameUpdater);
		pojoPackageRootText.addListener(SWT.Modify, nameUpdater);
		classText.addListener(SWT.Modify, nameUpdater);
		interfaceText.addListener(SWT.Modify, nameUpdater);

		// listener to update completion status
		Listener pageValidator = new Listener() {
			// Every text field and checkbox runs the full validation; the result becomes the
			// page-complete state the wizard uses to enable its buttons.
			public void handleEvent(Event e) {
				setPageComplete(validatePage());
			}
		};
		pojoProjectText.addListener(SWT.Modify, pageValidator);
		pojoPackageRootText.addListener(SWT.Modify, pageValidator);
		interfaceText.addListener(SWT.Modify, pageValidator);
		classText.addListener(SWT.Modify, pageValidator);
		createInterfaceCheckbox.addListener(SWT.Selection, pageValidator);
		createClassCheckbox.addListener(SWT.Selection, pageValidator);
		createSeparateInterfaceProjectCheckbox.addListener(SWT.Selection, pageValidator);
		supportProxyingLppCheckbox.addListener(SWT.Selection, pageValidator);
		createBotCheckbox.addListener(SWT.Selection, pageValidator);
		segmentsText.addListener(SWT.Modify, pageValidator);
		classNamePrefixText.addListener(SWT.Modify, pageValidator);

		// Listeners are attached before the fields are filled, so each setText below raises a
		// modify event and runs the listeners registered on that field.
		pojoProjectText.setText(projectSpec.getPojoProjectName());
		pojoPackageRootText.setText(projectSpec.getBasePackageName());
		classNamePrefixText.setText(projectSpec.getCdmClassnamePrefix());
		interfaceText.setText(projectSpec.getInterfaceName());
		classText.setText(projectSpec.getClassName());
		createInterfaceCheckbox.setSelection(projectSpec.isCreateInterface());
		createClassCheckbox.setSelection(projectSpec.isCreateClass());
		createSeparateInterfaceProjectCheckbox.setSelection(projectSpec.isCreateSeparateInterfaceProject());
		supportProxyingLppCheckbox.setSelection(projectSpec.isSupportProxyingLpp());
		createBotCheckbox.setSelection(projectSpec.isCreateBot());
		segmentsText.setText(projectSpec.getSegments());

		// Neither listener reads its event, so both are called directly with null to run once more
		// against the fully loaded fields.
		nameUpdater.handleEvent(null);
		pageValidator.handleEvent(null);
		// Hands the container to the page as its control; the wizard displays this control as the
		// page.
		setControl(container);
	
	}

	/**
	 * Validates the page's content. Updates the wizard's spec.
	 * Invoked when the fields are modified or the checkboxes are selected.
	 */
	private boolean validatePage() {
		// get parameters from GUI
		String pojoProject = pojoProjectText.getText();
		String pojoPackageRoot = pojoPackageRootText.getText();
		String interfaceName = interfaceText.getText();
		String className = classText.getText();
		String prefix = classNamePrefixText.getText();

		// validate the parameters, return error if one found
		String err = null;
		// Checks run in a fixed order and only the first failure is reported. For example, with an
		// empty project name and an empty interface name the message is "A name must be specified
		// for the new project"; the interface error shows only after the project name passes.
		if ("".equals(pojoProject)) {
			err = "A name must be specified for the new project";
		} else if (!EclipseUtils.isValidProjectName(pojoProject)) {
			err = "'" + pojoProject + "' is not a valid project name";
		} else if (EclipseUtils.projectExists(pojoProject)) {
			err = "A project called '" + pojoProject + "' already exists in the workspace";
		} else if (!"".equals(pojoPackageRoot) && !EclipseUtils.isValidPackageName(pojoPackageRoot)) {
			err = "'" + pojoPackageRoot + "' is not a valid Java package name";
		} else if ("".equals(interfaceName)) {
			err = "A name must be specified for the service interface";
		} else if (createInterfaceCheckbox.getSelection() && !EclipseUtils.isValidClassSimpleName(interfaceName)) {
			err = "'" + interfaceName + "' is not a valid simple interface name";
		} else if (!EclipseUtils.isValidClassName(interfaceName)) {
			err = "'" + interfaceName + "' is not a valid interface name";
		} else if ("".equals(className)) {
			err = "A name must be specified for the service class";
		} else if (createClassCheckbox.getSelection() && !EclipseUtils.isValidClassSimpleName(className)) {
			err = "'" + className + "' is not a valid simple class name";
		} else if (!EclipseUtils.isValidClassName(className)) {
			err = "'" + className + "' is not a valid class name";
		} else if (!"".equals(prefix) && !EclipseUtils.isValidClassNamePrefix(prefix)) {
			err = "'" + prefix + "' is not a valid class name prefix";
		} else if ("".equals(projectSpec.getBundleSymbolicName())) {
			err = "'" + pojoProject + "' does not give a valid bundle symbolic name";
		}
		// Passing null clears any message left from an earlier failed check.
		setErrorMessage(err);
		// if there are no errors, update the page spec
		if (err == null) {
			// The spec receives the full set of field values only when every check passes; while
			// the page shows an error it keeps the last accepted values apart from what
			// nameUpdater writes.
			updateProjectSpec();
			return true;
		}
		return false;
	}

	private void updateProjectSpec() {
		// Same rule as in nameUpdater: the field's package root is stored only after the user has
		// typed in it, otherwise the spec keeps deriving it.
		if (pojoPackageRootModified)
			projectSpec.setPojoPackageRoot(pojoPackageRootText.getText());
		projectSpec.setPojoProjectName(pojoProjectText.getText());
		projectSpec.setCdmClassnamePrefix(classNamePrefixText.getText());
		projectSpec.setInterfaceName(interfaceText.getText());
		projectSpec.setClassName(classText.getText());
		// Checkbox states are copied as they stand, so unchecking "create service interface" or
		// "create service class" is stored along with names that passed the qualified-name checks.
		projectSpec.setCreateInterface(createInterfaceCheckbox.getSelection());
		projectSpec.setCreateClass(createClassCheckbox.getSelection());
		projectSpec.setCreateSeparateInterfaceProject(createSeparateInterfaceProjectCheckbox.getSelection());
		projectSpec.setSupportProxyingLpp(supportProxyingLppCheckbox.getSelection());
		projectSpec.setCreateBot(createBotCheckbox.getSelection());
		// The segments text is stored as typed; validatePage applies no check to it.
		projectSpec.setSegments(segmentsText.getText());
	}
	

}

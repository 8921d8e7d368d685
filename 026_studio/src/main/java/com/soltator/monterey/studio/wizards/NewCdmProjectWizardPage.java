/*
 * Wizard page that collects settings for a generated project: project name, code template, package
 * root, class name prefix, bot and webserver options, and segments. The templates are read once
 * from an extension point, and a combo index equals a position in that list. nameUpdater pushes
 * names into the shared projectSpec and shows the package root it derives. pageValidator checks
 * the inputs and, on success, copies every field into projectSpec. Choosing a template
 * instantiates it, applies its defaults and enables only the options it allows. createControl
 * fills the fields from projectSpec, selects the default template, then runs each listener once.
 */
package com.soltator.monterey.studio.wizards;

import com.soltator.monterey.studio.codegen.CdmCodeGenTemplate;
import com.soltator.monterey.studio.codegen.CdmCodeGenerator;
import com.soltator.monterey.studio.codegen.EclipseUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class NewCdmProjectWizardPage extends AbstractPage {
	
	public static final String PAGE_NAME = "com.soltator.monterey.studio.wizards.NewCdmProject.Page";
	private static final String TEMPLATE_EXT_PT = "com.soltator.monterey.studio.codegen.template";
	private static final String DEFAULT_TEMPLATE_ID = "com.soltator.monterey.studio.codegen.stubs";

	/**
	 * Filled once, when the class loads. Its order sets the combo item order and the index used by
	 * getTemplateIndex and getTemplateClass.
	 */
	private static List<IExtension> templateExtensions = new LinkedList<IExtension>();
	
	static {
		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(TEMPLATE_EXT_PT);
		for (IExtension e : ep.getExtensions()) {
			templateExtensions.add(e);
		}
	}

	/**
	 * Set only by optionsInitialiser. It stays null when the template cannot be instantiated, and
	 * enabler then disables every option.
	 */
	private CdmCodeGenTemplate selectedTemplate;
	
	private final CdmCodeGenerator projectSpec;
	
	private Text pojoProjectText;
	private Combo templateCombo;
	private Text pojoPackageRootText;
	private Text classNamePrefixText;
	private Button botCheckbox;
	private Button webCheckbox;
	private Text segmentsText;

	/**
	 * Becomes true on the first key press in the package root field and never goes back to false.
	 * Until then the field shows whatever root projectSpec returns after the name is set.
	 */
	private boolean pojoPackageRootModified = false;
		
	
	protected NewCdmProjectWizardPage(CdmCodeGenerator projectSpec) {
		super(PAGE_NAME, "Create a Monterey Classic Project");
		super.setDescription("Create a new Monterey classic project in the workspace");
		this.projectSpec = projectSpec;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Two-column grid: labels on the left, inputs on the right. The group and the checkboxes
		// span both columns.
		container.setLayout(new GridLayout(2, false));
		
		Label lProjectName = new Label(container, SWT.NONE);
		lProjectName.setText("Project name:");
		
		pojoProjectText = new Text(container, SWT.BORDER);
		pojoProjectText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		Label lTemplate = new Label(container, SWT.NONE);
		lTemplate.setText("Code template:");
		
		templateCombo = new Combo(container, SWT.READ_ONLY);
		templateCombo.setItems(getAvailableTemplateLabels());
		templateCombo.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		Group appGroup = new Group(container, SWT.SHADOW_IN);
		appGroup.setText("Code generation");
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1);
		gd.verticalIndent = GROUP_SPACING;
		appGroup.setLayoutData(gd);
		appGroup.setLayout(new GridLayout(2, false));
		
		Label l1 = new Label(appGroup, SWT.NONE);
		l1.setText("Java package root:");
		gd = new GridData();
		l1.setLayoutData(gd);
		pojoPackageRootText = new Text(appGroup, SWT.BORDER);
		pojoPackageRootText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		Label l2 = new Label(appGroup, SWT.NONE);
		l2.setText("Monterey class name prefix:");
		gd = new GridData();
		l2.setLayoutData(gd);
		classNamePrefixText = new Text(appGroup, SWT.BORDER);
		classNamePrefixText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		botCheckbox = new Button(appGroup, SWT.CHECK);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1);
		botCheckbox.setLayoutData(gd);
		botCheckbox.setText("Create a bot class");
		
		webCheckbox = new Button(appGroup, SWT.CHECK);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1);
		webCheckbox.setLayoutData(gd);
		webCheckbox.setText("Create a webserver at gateway nodes");
		
		Label l3 = new Label(appGroup, SWT.NONE);
		gd = new GridData();
		l3.setLayoutData(gd);
		l3.setText("Initial segments:");
		segmentsText = new Text(appGroup, SWT.BORDER);
		segmentsText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		// Add key listener to see whether the pojo project package root gets edited. Once
		// it gets edited, if the project name changes, we won't overwrite it.
		pojoPackageRootText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Key presses, not Modify events, mark a user edit. setText from code also fires
				// Modify, so writing the derived root into the field never counts as an edit.
				pojoPackageRootModified = true;
			}
		});

		// For example, with the root untouched, typing a name stores it and then copies the root
		// derived by projectSpec into the field. Once the user has edited the root, the field's
		// value is stored instead and echoed back unchanged. setTextIfNeeded stops this listener
		// on pojoPackageRootText from firing itself again.
		Listener nameUpdater = new Listener() {
			public void handleEvent(Event e) {
				projectSpec.setPojoProjectName(pojoProjectText.getText());
				if (pojoPackageRootModified)
					projectSpec.setPojoPackageRoot(pojoPackageRootText.getText());
				setTextIfNeeded(pojoPackageRootText, projectSpec.getPojoPackageRoot());
			}
		};
		pojoProjectText.addListener(SWT.Modify, nameUpdater);
		classNamePrefixText.addListener(SWT.Modify, nameUpdater);
		pojoPackageRootText.addListener(SWT.Modify, nameUpdater);
		
		// Added after nameUpdater on the same fields, so on a Modify event projectSpec already
		// holds the new name when the bundle symbolic name is checked.
		Listener pageValidator = new Listener() {
			public void handleEvent(Event event) {
				setPageComplete(validatePage());
			}
		};
		pojoProjectText.addListener(SWT.Modify, pageValidator);
		pojoPackageRootText.addListener(SWT.Modify, pageValidator);
		classNamePrefixText.addListener(SWT.Modify, pageValidator);
		templateCombo.addListener(SWT.Selection, pageValidator);
		botCheckbox.addListener(SWT.Selection, pageValidator);
		webCheckbox.addListener(SWT.Selection, pageValidator);
		segmentsText.addListener(SWT.Modify, pageValidator);
		
		SelectionListener enabler = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// t guards every capability check, so with no template all options are disabled.
				// Labels are greyed together with their fields, while the checkboxes are only
				// enabled or disabled.
				boolean t = (selectedTemplate!=null);
				enableControls(t && selectedTemplate.canModifyPojoPackageRoot(), l1, pojoPackageRootText);
				enableControls(t && selectedTemplate.canModifyClassNamePrefix(), l2, classNamePrefixText);
				botCheckbox.setEnabled(t && selectedTemplate.canModifyBot());
				webCheckbox.setEnabled(t && selectedTemplate.canModifyWebserver());
				enableControls(t && selectedTemplate.canModifySegments(), l3, segmentsText);
				setPageComplete(validatePage());
			}
		};
		
		SelectionAdapter optionsInitialiser = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The template's defaults overwrite the checkbox states and the segments text on
				// every selection. nameUpdater then refreshes the names, and enabler updates the
				// controls and validates.
				selectedTemplate = getTemplateClass(templateCombo.getSelectionIndex());
				botCheckbox.setSelection(selectedTemplate.getDefaultBot());
				webCheckbox.setSelection(selectedTemplate.getDefaultWebserver());
				segmentsText.setText(selectedTemplate.getDefaultSegments());
				nameUpdater.handleEvent(null);
				enabler.widgetSelected(e);
			}
		};
		templateCombo.addSelectionListener(optionsInitialiser);
		
		// These setText calls fire the Modify listeners that are already attached, so names and
		// validation update during setup.
		pojoProjectText.setText(projectSpec.getPojoProjectName());
		pojoPackageRootText.setText(projectSpec.getPojoPackageRoot());
		classNamePrefixText.setText(projectSpec.getCdmClassnamePrefix());
		botCheckbox.setSelection(projectSpec.getIncludeBot());
		webCheckbox.setSelection(projectSpec.getIncludeWebserver());
		segmentsText.setText(projectSpec.getSegments());
		// If the default template id is not registered the index is -1, nothing is selected, and
		// validation asks for a template. A programmatic select does not send a Selection event,
		// which is why the listeners are invoked by hand below.
		templateCombo.select(getTemplateIndex(DEFAULT_TEMPLATE_ID));
		
		nameUpdater.handleEvent(null);
		// Called with a null event, so it must not read the event. It also calls enabler, which
		// then runs once more on the next line.
		optionsInitialiser.widgetSelected(null);
		enabler.widgetSelected(null);
		pageValidator.handleEvent(null);
		setControl(container);
	}

	private static boolean isValidPrefix(String prefix) {
		// A letter or underscore, then letters, digits or underscores: "Chat_1" passes, "1Chat"
		// fails.
		return prefix.matches("^[a-zA-Z_][a-zA-Z0-9_]*$");
	}
	
	/**
	 * Checks run in a fixed order and only the first failure is shown: an empty name reports the
	 * missing name before anything else. An empty package root or prefix is allowed. On success
	 * projectSpec is updated as a side effect.
	 */
	private boolean validatePage() {
		String prefix = classNamePrefixText.getText();
		String pojoProject = pojoProjectText.getText();
		String pojoPackageRoot = pojoPackageRootText.getText();

		// TODO better validation! And i18n
		String em = null;
		if ("".equals(pojoProject)) {
			em = "A name must be specified for the new Java project";
		} else if (!EclipseUtils.isValidProjectName(pojoProject)) {
			em = "'" + pojoProject + "' is not a valid project name";
		} else if (EclipseUtils.projectExists(pojoProject)) {
			em = "A project called '" + pojoProject + "' already exists in the workspace";
		} else if (templateCombo.getSelectionIndex()==-1) {
			em = "A code generation template must be selected";
		} else if (!"".equals(pojoPackageRoot) && !EclipseUtils.isValidPackageName(pojoPackageRoot)) {
			em = "'" + pojoPackageRoot + "' is not a valid Java package name";
		} else if (!"".equals(prefix) && !isValidPrefix(prefix)) {
			em = "'" + prefix + "' is not a valid class name prefix";
		} else if ("".equals(projectSpec.getBundleSymbolicName())) {
			em = "'" + pojoProject + "' does not give a valid bundle symbolic name";
		}

		setErrorMessage(em);
		if (em==null) {
			updateProjectSpec();
			return true;
		} else {
			return false;
		}
	}

	private void updateProjectSpec() {
		projectSpec.setTemplate(selectedTemplate);
		// The package root is written only after a user edit; otherwise projectSpec keeps the root
		// it derives.
		if (pojoPackageRootModified)
			projectSpec.setPojoPackageRoot(pojoPackageRootText.getText());
		projectSpec.setCreateBot(botCheckbox.getSelection());
		projectSpec.setCreateWebserver(webCheckbox.getSelection());
		projectSpec.setPojoProjectName(pojoProjectText.getText());
		projectSpec.setClassnamePrefix(classNamePrefixText.getText());
		projectSpec.setSegments(segmentsText.getText());
	}
	
	private static String[] getAvailableTemplateLabels() {
		// Labels are added in templateExtensions order, so a combo index maps straight to an
		// extension.
		List<String> labels = new ArrayList<String>(templateExtensions.size());
		for (IExtension e : templateExtensions) {
			labels.add(e.getLabel());
		}
		return labels.toArray(new String[labels.size()]);
	}
	
	/**
	 * Returns the position of the first extension with that unique id, or -1 for a null or unknown
	 * id.
	 */
	private static int getTemplateIndex(String id) {
		if (id!=null) {
			int i=0;
			for (IExtension e : templateExtensions) {
				if (id.equals(e.getUniqueIdentifier()))
					return i;
				i++;
			}
			return -1;
		} else {
			return -1;
		}
	}
	
	/**
	 * Instantiates the class attribute of the first "template" element. Any failure during
	 * instantiation returns null instead of being thrown.
	 */
	private static CdmCodeGenTemplate getTemplateClass(int index) {
		if (index<0 || index>templateExtensions.size())
			return null;
		IExtension e = templateExtensions.get(index);
		for (IConfigurationElement ce : e.getConfigurationElements()) {
			if ("template".equals(ce.getName())) {
				try {
					return (CdmCodeGenTemplate) ce.createExecutableExtension("class");
				} catch (Exception ex) {
					return null;
				}
			}
		}
		return null;
	}
}

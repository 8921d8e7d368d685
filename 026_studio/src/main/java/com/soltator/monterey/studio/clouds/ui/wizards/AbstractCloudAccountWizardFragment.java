/*
 * Base for provider-specific account fragments. setup records the wizard page, sets its title and
 * description, picks the starting properties and keeps the page validator, which every add*Field
 * helper wires into its text control. The helpers each fill one row of the three-column grid built
 * by createFragmentlayout. getAccountProperties then layers the subclass values, the custom
 * locations URL and advancedProps over initialProps, with later layers winning.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.studio.clouds.ui.PropertiesDialog;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener.TestFor;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractCloudAccountWizardFragment implements CloudAccountWizardFragment {
	
	public static final Logger LOG = Loggers.getLogger(CloudAccountWizardFragment.class);

	/**
	 * Column count of the fragment grid. Each field row must add up to it: label, text and button
	 * take one each, or label one and text two, while section labels span all three.
	 */
	protected static final int FRAGMENT_WIDTH = 3;
	
	protected IWizardPage page;
	
	protected Properties initialProps;
	protected SwtHelpers.ControlValidatingListener pageValidator;

	/**
	 * Listener base for an "advanced" button, giving subclasses a modal editor for the extra
	 * property set.
	 */
	protected abstract class AdvancedPropertiesListener implements Listener {
		/**
		 * When advanced is empty, it is first passed with initial to
		 * CollectionsUtils.putAllProperties before the dialog is shown. The dialog's result is
		 * returned only on OK; otherwise the passed-in set comes back, so callers must store the
		 * return value rather than rely on their argument.
		 */
		protected Properties showAdvancedPropertiesDialog(Properties initial, Properties advanced, Map<String, TestFor[]> constraints, Map<String, String> labels) {
			if (advanced.isEmpty()) {
				CollectionsUtils.putAllProperties(initial, advanced);
			}

			PropertiesDialog advancedDialog = new PropertiesDialog(getShell(), constraints, labels, advanced);
			advancedDialog.setBlockOnOpen(true);
			int result = advancedDialog.open();
			if (result == Dialog.OK) {
				advanced = advancedDialog.getResult();
			}
			return advanced;
		}
	}

	protected String providerId;
	
	protected Text publicKeyText;
	protected Text privateKeyText;
	protected Text customLocationsUrlText;
	
	protected Text sshPublicKeyText;
	protected Text sshPrivateKeyText;

	protected Properties advancedProps = new Properties();
	
	/**
	 * Must run before any add*Field helper, since they read pageValidator, and before getShell,
	 * which reads page. A non-empty props replaces defaultProps entirely with no merge, so props
	 * holding a single key leaves every default unused.
	 */
	protected void setup(String accountName, IWizardPage page_, Properties props, Properties defaultProps, ControlValidatingListener pageValidator) {
		page = page_;
		String title = accountName+" Account Configuration", description = "Specify "+accountName+" account configuration";
		page.setTitle(title);
		page.setDescription(description);
		initialProps = props.isEmpty() ? defaultProps : props;
		
		this.pageValidator = pageValidator;
	}	
	
	/**
	 * Requires the page passed to setup to be a WizardPage, or the cast throws.
	 */
	protected Shell getShell() {
		return ((WizardPage)page).getShell();
	}

	@Override
	public Properties getAccountProperties() {
		// initialProps becomes the defaults table, so lookups fall back to it and keys set here
		// shadow it. Order matters: subclass values first, then CUSTOM_LOCATIONS, then advanced
		// entries, so an advanced key of the same name overrides both.
		Properties result = new Properties(initialProps);
		setAccountProperties(result);
		
		// Null only when no locations field was created; an empty field still writes an empty
		// CUSTOM_LOCATIONS.
		if (getCustomLocationsUrl() != null) {
			result.setProperty("CUSTOM_LOCATIONS", getCustomLocationsUrl());
		}
		
		Enumeration<?> propNames = advancedProps.propertyNames();
		while (propNames.hasMoreElements()) {
			String propName = (String) propNames.nextElement();
			result.setProperty(propName, advancedProps.getProperty(propName));
		}
		
		return result;
	}

	public abstract void setAccountProperties(Properties properties);
	
	@Override
	public String getCustomLocationsUrl() {
		if (customLocationsUrlText != null)
			return customLocationsUrlText.getText();
		else
			return null;
	}

	/**
	 * Adds a label, text and Browse row where the chosen file is stored as a file URL. For
	 * example, /tmp/a b.pem becomes file:/tmp/a%20b.pem. A cancelled or empty choice leaves the
	 * text unchanged.
	 */
	protected Text addFileBrowseUrlField(String text, String initial, final Composite parent, TestFor ... testFor) {
		Label label = SwtHelpers.makeLabelWithoutWidthHint(parent, text);
		SwtHelpers.layoutFillHorizontalWithSpan(label, 1);

		final Text field = SwtHelpers.makeText(parent, initial, pageValidator, testFor);
		SwtHelpers.layoutFillHorizontalStretchableWithSpan(field, 1);

		final Text resultField = field;

		Button browse = new Button(parent, SWT.BORDER);
		browse.setText("Browse...");
		SwtHelpers.layoutFillHorizontalWithSpan(browse, 1);
		browse.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				FileDialog dialog = new FileDialog(getShell());
				dialog.setFileName(resultField.getText());
				String result = dialog.open();
				if (result != null && result.length() > 0) {
					try {
						resultField.setText(new File(result).toURI().toURL().toString());
					} catch (MalformedURLException e) {
						LOG.warning("FileDialog returned something that is not a valid URL. This should not happen. It gave: \""+result+"\"");
					}
				}
			}
		});
		return field;
	}

    /**
     * Like addFileBrowseUrlField, but it stores the plain path. A chosen path that does not exist
     * is only logged and is still written into the field.
     */
    protected Text addFileBrowseField(String text, String initial, final Composite parent, TestFor ... testFor) {
        Label label = SwtHelpers.makeLabelWithoutWidthHint(parent, text);
        SwtHelpers.layoutFillHorizontalWithSpan(label, 1);
        
        final Text field = SwtHelpers.makeText(parent, initial, pageValidator, testFor);
        SwtHelpers.layoutFillHorizontalStretchableWithSpan(field, 1);

        final Text resultField = field;
        
        Button browse = new Button(parent, SWT.BORDER);
        browse.setText("Browse...");
        SwtHelpers.layoutFillHorizontalWithSpan(browse, 1);
        browse.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                FileDialog dialog = new FileDialog(getShell());
                dialog.setFileName(resultField.getText());
                String result = dialog.open();
                if (result!= null && result.length()>0 && !new File(result).exists()) {
                    LOG.warning("FileDialog returned something that is not a valid file. This should not happen. It gave: \""+result+"\"");
                }
                // a cancelled dialog returns null
                if (result != null) {
                    resultField.setText(new File(result).getPath());
                }
            }
        });
        return field;
    }
	
	/**
	 * The third column holds a checkbox from SwtHelpers tied to the field for masking its
	 * characters.
	 */
	protected Text addPasswordField(String text, String initial, Composite parent, TestFor ... testFor) {
		Label label = SwtHelpers.makeLabelWithoutWidthHint(parent, text);
		SwtHelpers.layoutFillHorizontalWithSpan(label, 1);
		
		Text field = SwtHelpers.makeText(parent, initial, pageValidator, testFor);
		SwtHelpers.layoutFillHorizontalStretchableWithSpan(field, 1);
		Button checkbox = SwtHelpers.makePasswordMaskCheckbox(parent, field, true);
		SwtHelpers.layoutFillHorizontalWithSpan(checkbox, 1);
		return field;
	}

	protected Text addTextField(String text, String initial, Composite parent, TestFor ... testFor) {
		Label label = SwtHelpers.makeLabelWithoutWidthHint(parent, text);
		SwtHelpers.layoutFillHorizontalWithSpan(label, 1);
		
		Text field = SwtHelpers.makeText(parent, initial, pageValidator, testFor);
		// With no button in this row, the text spans two columns to keep the row FRAGMENT_WIDTH
		// wide.
		SwtHelpers.layoutFillHorizontalStretchableWithSpan(field, 2);
		
		return field;
	}

	protected void addSection(String sectionName, Composite parent) {
		Label label = SwtHelpers.makeLabelWithoutWidthHint(parent, sectionName);
		SwtHelpers.layoutFillHorizontalWithSpan(label, FRAGMENT_WIDTH);
	}
	
	/**
	 * The columns are not forced to equal width, so only the stretchable text column grows with
	 * the composite.
	 */
	protected Composite createFragmentlayout(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout machineLayout = new GridLayout(FRAGMENT_WIDTH, false);
		GridData gd= new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayout(machineLayout);
		composite.setLayoutData(gd);
		return composite;
	}
}

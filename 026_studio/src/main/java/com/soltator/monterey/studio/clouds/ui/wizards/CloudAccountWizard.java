/*
 * Creates or edits a cloud account, taking each provider's UI from extensions of the cloudaccount
 * extension point. Editing shows the single page whose fragment's provider id matches the memento.
 * Creating shows a type selection page in front of one page per extension that yields a fragment.
 * performFinish builds a memento keeping the initial id and hands it to the executive's add or
 * edit.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.studio.clouds.CloudAccountsExecutiveImpl;
import com.soltator.util.Loggers;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class CloudAccountWizard extends Wizard implements INewWizard {

    private static final Logger LOG = Loggers.getLogger(CloudAccountWizard.class);

    private static final String PLUGIN_ID = "com.soltator.monterey.studio";
    private static final String CLOUDACCOUNT_EXT_PT = PLUGIN_ID+".cloudaccount";

    private IWizardPage startPage;
    private CloudAccountWizardPage providerSpecificPage;
    private final List<CloudAccountWizardPage> accountPrefsPages = new LinkedList<CloudAccountWizardPage>();

    private final boolean editing;
    private final CloudAccountsExecutiveImpl accountExecutive;

    private CloudAccountMemento initialMemento;
    private CloudAccountMemento newMemento;
    
    /**
     * The registry is read on every call. getExtensionPoint returns null for an undeclared point,
     * so the point must be registered.
     */
    private static List<IExtension> getCloudAccountExtensions() {
        List<IExtension> cloudAccountExtensions = new LinkedList<IExtension>();
        IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(CLOUDACCOUNT_EXT_PT);
        for (IExtension e : ep.getExtensions()) {
            LOG.fine("Found cloud account extension: " + e.getLabel());
            cloudAccountExtensions.add(e);
        }
        return cloudAccountExtensions;
    }
    
    /**
     * The first extension whose fragment reports the memento's provider id wins, and every call
     * creates fresh fragment instances. With no match, an error dialog is shown and null is
     * returned, which leaves startPage null, so addPages adds nothing and validateWizard returns
     * false.
     */
    private CloudAccountWizardPage getAccountPrefPageFor(CloudAccountMemento memento) {
        
        for (IExtension e : getCloudAccountExtensions()) {
        	CloudAccountWizardFragment customFragment = getWizardPageFragmentForExtension(e);
            if (customFragment != null) {
            	if (memento.getProviderId().equals(customFragment.getProviderId())) {
            		CloudAccountWizardPage cloudAccountWizardPage = new CloudAccountWizardPage(e.getLabel(), memento, customFragment, editing);
            		cloudAccountWizardPage.init();
            		return cloudAccountWizardPage;
            	}
            }
        }
        LOG.warning("No UI contribution found for cloud-account:"
    			+" type="+memento.getProviderId()
    			+"; account="+memento.getDisplayName());
        String errorMessage = "No UI is available for accounts of type " + memento.getProviderId()+"; is the corresponding bundle installed and activated?";
        new ErrorDialog(Display.getDefault().getActiveShell(), "Account Type Not Available", errorMessage, new Status(
                Status.ERROR, PLUGIN_ID, errorMessage), Status.ERROR).open();
        				
        return null;
    }

    /**
     * Only the first cloudAccountWizardFragment element is used. If its class fails to
     * instantiate, null is returned without trying later elements.
     */
    private static CloudAccountWizardFragment getWizardPageFragmentForExtension(IExtension extension) {
        for (IConfigurationElement ce : extension.getConfigurationElements()) {
            LOG.info(extension.getLabel()+"; ce="+ce.getName());
            if ("cloudAccountWizardFragment".equals(ce.getName())) {
                try {
                    CloudAccountWizardFragment result = (CloudAccountWizardFragment) ce.createExecutableExtension("class");
                    LOG.info(extension.getLabel()+"; result="+result);
                    return result;
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Failed to get wizard page for cloud-account extension " + extension.getLabel(), e);
                    return null;
                }
            }
        }
        return null;
    }

    public static CloudAccountWizard editWizard(CloudAccountMemento memento) {
    	return new CloudAccountWizard(memento, true);
    }
    public static CloudAccountWizard newWizardFromView() {
    	return new CloudAccountWizard(CloudAccountsExecutiveImpl.getInstance().getNewMemento(), false);
    }
    
	/**
	 * Public no-argument form used when the workbench instantiates this as a new wizard; it starts
	 * from a fresh memento in create mode.
	 */
	public CloudAccountWizard() {
		this(CloudAccountsExecutiveImpl.getInstance().getNewMemento(), false);
	}

    /**
     * In edit mode accountPrefsPages stays empty, so addPages registers only the provider page.
     */
    private CloudAccountWizard(CloudAccountMemento initialMemento, boolean editing) {
		this.initialMemento = initialMemento;
		this.editing = editing;
		accountExecutive = CloudAccountsExecutiveImpl.getInstance();
		if (editing) {
			startPage = providerSpecificPage = getAccountPrefPageFor(initialMemento);
		} else {
			initialiseAccountPrefPages(initialMemento);
 	    	this.startPage = new CloudAccountTypeSelectionWizardPage(initialMemento);
		}
    }

    private void initialiseAccountPrefPages(CloudAccountMemento memento) {
    	for (IExtension e : getCloudAccountExtensions()) {
    		CloudAccountWizardFragment customFragment = getWizardPageFragmentForExtension(e);
    		if (customFragment == null) {
    			LOG.info("Null wizard page for "+e.getLabel());
    		} else {
    			CloudAccountWizardPage cloudAccountWizardPage = new CloudAccountWizardPage(e.getLabel(), memento, customFragment, editing);
    			cloudAccountWizardPage.init();
    			accountPrefsPages.add(cloudAccountWizardPage);
    		}
    	}
	}

    List<CloudAccountWizardPage> getAccountPrefsPages() {
    	return accountPrefsPages;
    }

	public void setProviderSpecificPage(CloudAccountWizardPage providerSpecificPage) {
		this.providerSpecificPage = providerSpecificPage;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(editing ? "Edit Monterey Cloud Account" : "New Monterey Cloud Account");
	}

    @Override
    public void addPages() {
    	if (startPage != null) addPage(startPage);
    	// Provider pages are registered so the wizard owns them, while the type page's getNextPage
    	// decides which one is shown.
    	for (IWizardPage wizard : accountPrefsPages) {
    		addPage(wizard);
    	}
    }

    @Override
    public IWizardPage getStartingPage() {
    	return startPage;
    }
    
    @Override
    public boolean canFinish() {
    	return validateWizard();
    }

    /**
     * In create mode providerSpecificPage is set only through the type page's getNextPage, which
     * canFinish triggers via validateWizard. Any exception, including a null page, is logged and
     * shown, and the wizard stays open. Reusing the initial id lets edit replace the same account.
     */
    public boolean performFinish() {
    	if (canFinish()) try {
    		CloudAccountWizardFragment fragment = providerSpecificPage.getFragment();
    		newMemento = new CloudAccountMemento(initialMemento.getId());
    		
    		newMemento.setDisplayName(providerSpecificPage.getDisplayName());
    		newMemento.setProviderId(fragment.getProviderId());
    		newMemento.setProviderProperties(fragment.getAccountProperties());
    		newMemento.setCustomLocationsUrl(fragment.getCustomLocationsUrl());

    		if (editing) accountExecutive.editAccount(newMemento);
    		else accountExecutive.addAccount(newMemento);

    		return true;
        } catch (Exception e) {
        	LOG.log(Level.WARNING, "Error creating cloud account", e);
            IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, "Error creating cloud account: " + e.getMessage(), e);
            ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Cloud Account Error", 
                    "Error creating cloud account: " + e.getMessage(), status);
            return false;
        }

        return false;
    }

    /**
     * For example, in create mode with no type chosen, isPageComplete is false and the result is
     * false. Once a type is chosen, the chosen provider page must also be complete.
     */
    public boolean validateWizard() {
        if (startPage == null) return false;
        IWizardPage nextPage = startPage.getNextPage();
        if (startPage.isPageComplete() && (nextPage == null || nextPage.isPageComplete()))
            return true;
        return false;
    }
    
    /**
     * Null until performFinish gets past building the memento. It is assigned before the executive
     * call, so it is non-null even if that call throws.
     */
    public CloudAccountMemento getAccountResult() {
    	return newMemento;
    }
}

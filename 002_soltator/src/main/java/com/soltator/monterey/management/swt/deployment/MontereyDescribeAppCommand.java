/*
 * Shows the application currently deployed on the control plane and keeps the workbench window
 * title in step with it. execute fetches the deployment descriptor through the session's
 * control-plane accessor and shows it in a read-only, resizable dialog. It then recomputes the
 * title from the same source. The static retitle methods derive a suffix such as "(not connected)"
 * or "(shop application deployed)". The String version applies that suffix only when the DEBUG
 * system property is enabled.
 */
package com.soltator.monterey.management.swt.deployment;

import com.soltator.monterey.control.basic.AbstractCdmControlTool;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.management.swt.ApplicationWorkbenchWindowAdvisor;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.exception.ExceptionUtils;

import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class MontereyDescribeAppCommand extends AbstractHandler implements IHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        ControlPlaneClientApi controlPlane = ManagementConsoleGui.getInstance().getSession().getControlPlaneAccessor();
        if (controlPlane == null) {
            // A null parent shell is passed, so the error box is not tied to a workbench window.
            MessageDialog.openError(null, "Connection failure", "Not connected to control plane; cannot retrieve application descriptor");
            // Unlike retitle(String), this call is not gated by the DEBUG property.
            ApplicationWorkbenchWindowAdvisor.retitleWindow("(not connected)");
        } else {
            try {
                // The cast expects a MontereyDeploymentDescriptor. A null result means nothing is
                // deployed and is passed to the dialog, which shows a notice instead.
                MontereyDeploymentDescriptor descriptor = (MontereyDeploymentDescriptor) controlPlane.getDeploymentClient().getDeployedApplication();

                ApplicationDescriptionDialog dialog = new ApplicationDescriptionDialog(descriptor);
                dialog.open();
                // Runs after the modal dialog closes and queries the control plane a second time.
                retitle(ManagementConsoleGui.getInstance());
                
            } catch (Exception e) {
                // Any failure here, including a failed cast, is unwrapped by ExceptionUtils before
                // its message is shown.
                Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
                MessageDialog.openError(null, "Connection failure", "Failed to retrieve application descriptor from management plane: " + unwrapped.getMessage());
            }
        }
        
        return null;
    }

    /**
     * Modal view of one descriptor, or of a notice when the descriptor is null.
     */
    private static class ApplicationDescriptionDialog extends Dialog {
        
        private MontereyDeploymentDescriptor descriptor;

        public ApplicationDescriptionDialog(MontereyDeploymentDescriptor descriptor) {
            super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
            this.descriptor = descriptor;
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("Currently Deployed Monterey Application");
        }

        @Override
        protected int getShellStyle() {
            // Adds resizing to the default style so a long descriptor can be viewed in a larger
            // window.
            return super.getShellStyle() | SWT.RESIZE;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Only an OK button is offered, since the dialog just displays information.
            createButton(parent, IDialogConstants.OK_ID, "OK", true);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            GridLayout layout = new GridLayout(1, false);
            layout.marginWidth = 12;
            layout.marginTop = 12;
    
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayout(layout);
            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    
            container.setLayoutData(gd);
    
            if (descriptor == null) {
                Label label = new Label(container, SWT.WRAP);
                label.setText("There is no currently deployed Monterey application.");
                // Title updates from inside the dialog also skip the DEBUG check that
                // retitle(String) applies.
                ApplicationWorkbenchWindowAdvisor.retitleWindow("(no application deployed)");
    
                gd = new GridData(GridData.FILL_HORIZONTAL);
                label.setLayoutData(gd);
            } else {
                ScrolledComposite scroller = new ScrolledComposite(container, SWT.V_SCROLL | SWT.H_SCROLL);
                gd = new GridData(SWT.FILL, SWT.FILL, true, true);
                // Keeps the initial width from following the longest descriptor line; the scroll
                // bars cover the rest.
                gd.widthHint = 200;
                scroller.setLayoutData(gd);
                scroller.setExpandVertical(true);
                scroller.setExpandHorizontal(true);

                Text descriptorText = new Text(scroller, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY);
                descriptorText.setText(descriptor.toPrettyString());
                ApplicationWorkbenchWindowAdvisor.retitleWindow("(application deployed)");

                scroller.setContent(descriptorText);

                // The text's preferred size becomes the scroller's minimum, so scroll bars appear
                // whenever the visible area is smaller than the whole descriptor.
                Point point = descriptorText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                descriptorText.setSize(point);
                scroller.setMinSize(point);
            }
            
            return container;
        }
    }
    
    /**
     * Builds the title suffix from the current deployment; any exception while querying leaves the
     * title unchanged.
     */
    public static void retitle(AbstractCdmControlTool tool) {
        ControlPlaneClientApi controlPlane = tool.getSession().getControlPlaneAccessor();
        if (controlPlane == null) {
            retitle("(not connected)");
        } else {
            try {
                MontereyDeploymentDescriptor descriptor = (MontereyDeploymentDescriptor) controlPlane.getDeploymentClient().getDeployedApplication();
                if (descriptor == null) {
                    retitle("(no application deployed)");
                } else {
                    String appName = "";
                    // For example, an APP_DESCRIPTOR of "apps/shop/shop.conf" splits on "/" into
                    // three parts, and the last part, "shop.conf", becomes the name; only forward
                    // slashes are split.
                    if (CloudsoftSystemProperties.APP_DESCRIPTOR.isNonEmpty()) {
                        appName = CloudsoftSystemProperties.APP_DESCRIPTOR.getValue();
                        String[] split = appName.split("/");
                        if (split.length > 1) {
                            appName = split[split.length - 1];
                        }
                    } else {
                        // Without the property, the first bundle name is used. With no bundles the
                        // name stays empty and the suffix reads "( application deployed)".
                        Collection<String> bundles = descriptor.getApplicationDescriptor().getBundles();
                        if (!bundles.isEmpty()) {
                            appName = bundles.iterator().next();
                        }
                    }
                    retitle("(" + appName + " application deployed)");
                }
            } catch (Exception e) {
                // Something is broken; leave the title as-is.
            }
        }
    }
    
    public static void retitle(String suffix) {
        // Changes through this method take effect only with DEBUG enabled; otherwise it does
        // nothing.
        if (CloudsoftSystemProperties.DEBUG.isEnabled()) {
            ApplicationWorkbenchWindowAdvisor.retitleWindow(suffix);
        }
    }
}

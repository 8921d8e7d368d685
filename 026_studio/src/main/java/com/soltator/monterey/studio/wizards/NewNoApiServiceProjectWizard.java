/*
 * Wizard that creates a service project. init adds one page that shares the projectSpec
 * properties, and the page fills them in. performFinish starts a background job that runs a new
 * NoApiServiceStubsTemplate with those properties and the job's progress monitor. A failure during
 * generation is logged and reported as an error status.
 */
package com.soltator.monterey.studio.wizards;

import com.soltator.monterey.studio.codegen.NoApiGeneratorProperties;
import com.soltator.monterey.studio.codegen.templates.NoApiServiceStubsTemplate;
import com.soltator.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewNoApiServiceProjectWizard extends Wizard implements INewWizard {

	private static final Logger LOG = Loggers.getLogger(NewNoApiServiceProjectWizard.class);

	/**
	 * Shared with the page, which writes into it; the finish job reads the values the page last
	 * stored.
	 */
	NoApiGeneratorProperties projectSpec = new NoApiGeneratorProperties();
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.setWindowTitle("New Monterey Service Project");
		super.setDefaultPageImageDescriptor(ImageDescriptor.createFromFile(NewNoApiServiceProjectWizard.class, "/icons/new_project_wizard.png"));
		super.addPage(new NewNoApiServiceProjectWizardPage(projectSpec));
	}
	
	@Override
	public boolean performFinish() {
		try {
			Job job = new Job("Creating Monterey Service Project "+projectSpec.getPojoProjectName()) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// A new template object is created inside the job, so the work runs off
						// the wizard's thread.
						new NoApiServiceStubsTemplate().generateCode(projectSpec, monitor);
						return Status.OK_STATUS;
					} catch (Exception e) {
						LOG.log(Level.SEVERE, "gui command failed: "+e, e);
						// The error status carries the plug-in id and the exception, so the job
						// framework can show the cause.
						return new Status(IStatus.ERROR, "com.soltator.monterey.studio", "Error creating Monterey Service Project "+projectSpec.getPojoProjectName(), e);
					}
				}
			};
			// A user job is shown to the user with progress feedback.
			job.setUser(true);
			job.schedule();
		} catch (Exception e) {
			// Covers failures while creating or scheduling the job. The error is only logged and
			// the wizard still closes.
			LOG.log(Level.WARNING, "Caught exception during Monterey Service Project creation: "+e, e);
		}

		return true;
	}
	
}

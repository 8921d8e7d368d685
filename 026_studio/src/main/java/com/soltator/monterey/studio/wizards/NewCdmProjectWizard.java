/*
 * Wizard that creates a new project from a code template. init adds one page that shares the
 * projectSpec generator, and the page writes the user's settings into it. performFinish then
 * starts a background job that calls generateFromTemplate with the job's progress monitor. A
 * generation failure is logged and returned as an error status.
 */
package com.soltator.monterey.studio.wizards;

import com.soltator.monterey.studio.codegen.CdmCodeGenerator;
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

public class NewCdmProjectWizard extends Wizard implements INewWizard {

	private static final Logger LOG = Loggers.getLogger(NewCdmProjectWizard.class);

	/**
	 * Shared with the page through its constructor: the page writes settings into it, and the
	 * finish job reads them.
	 */
	CdmCodeGenerator projectSpec = new CdmCodeGenerator();
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.setWindowTitle("New Monterey Classic Project");
		super.setDefaultPageImageDescriptor(ImageDescriptor.createFromFile(NewCdmProjectWizard.class, "/icons/new_project_wizard.png"));
		super.addPage(new NewCdmProjectWizardPage(projectSpec));
	}
	
	@Override
	public boolean performFinish() {
		try {
			// The job name is built when Finish is pressed, so it shows the project name the page
			// last stored.
			Job job = new Job("Creating Monterey Classic Project "+projectSpec.getPojoProjectName()) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						projectSpec.generateFromTemplate(monitor);
						return Status.OK_STATUS;
					} catch (Exception e) {
						LOG.log(Level.SEVERE, "gui command failed: "+e, e);
						// The error status carries the plug-in id and the exception, so the job
						// framework can report the cause.
						return new Status(IStatus.ERROR, "com.soltator.monterey.studio", "Error creating Monterey Classic Project "+projectSpec.getPojoProjectName(), e);
					}
				}
			};
			// A user job is shown to the user with progress feedback rather than running silently.
			job.setUser(true);
			job.schedule();
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Caught exception during Monterey Classic Project creation: "+e, e);
		}

		// Always returns true, so the wizard closes at once. Generation results show up only in
		// the job status and the log.
		return true;
	}
	
}

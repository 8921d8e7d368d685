package com.soltator.utils.eclipse.swt;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/** Menu action opening one more instance of a view, beside the one it belongs to. */
public class NewDuplicateViewInstanceAction extends Action {

    private static final Logger LOG = Logger.getLogger(NewDuplicateViewInstanceAction.class.getName());

    private final IViewPart view;

    public NewDuplicateViewInstanceAction(IViewPart view) {
        super("New duplicate view");
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // a fresh secondary id makes the workbench open a new instance rather than show this one
            view.getSite().getPage().showView(view.getViewSite().getId(), UUID.randomUUID().toString(),
                    IWorkbenchPage.VIEW_ACTIVATE);
        } catch (PartInitException e) {
            // A failure is only logged at WARNING; nothing is shown to the user and the existing
            // view is left as it was.
            LOG.log(Level.WARNING, "cannot open another instance of view " + view.getViewSite().getId(), e);
        }
    }
}

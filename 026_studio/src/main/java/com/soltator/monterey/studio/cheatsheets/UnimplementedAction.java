/*
 * Placeholder cheat-sheet action: both the plain JFace run and the cheat-sheet run with parameters
 * only print a fixed message to standard output and change nothing.
 */
package com.soltator.monterey.studio.cheatsheets;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;

public class UnimplementedAction extends Action implements ICheatSheetAction {
    public UnimplementedAction() {
        super();
    }

    public void run() {
        System.out.println("Action not implemented");
    }

    public void run(String[] params, ICheatSheetManager manager) {
        System.out.println("Action not implemented");
    }
}

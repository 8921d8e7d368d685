/*
 * Tests that a password shown masked in the users table is kept when its cell is committed without
 * being retyped, using a real SWT shell.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Test;

/** The environment wizard's users table (needs a display, e.g. Xvfb). */
public class UsersTableTest {

    @Test
    public void maskedPasswordCommittedWithoutRetypingIsKept() {
        // The test is skipped rather than failed when there is no display.
        Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
        Shell shell = new Shell(Display.getDefault());
        try {
            UserCredentialsConfigMutable admin = new UserCredentialsConfigMutable("admin", "password", "admin");
            UsersTable table = new UsersTable(shell, Arrays.asList(admin));
            table.maskPasswords(true);
            // Opens the password column's editor and commits it unchanged, so the committed value
            // must still be the stored password and not its masked form.
            table.getViewer().editElement(admin, 1);
            table.getViewer().applyEditorValue();
            assertEquals("password", admin.getPassword());
        } finally {
            shell.dispose();
        }
    }
}

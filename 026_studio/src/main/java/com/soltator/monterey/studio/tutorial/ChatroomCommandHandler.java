/*
 * Dispatches a tutorial command by its "action" parameter: a value under "chatroom/" runs through
 * a new ChatroomActions built from the event, and any other value is only logged as a warning.
 */
package com.soltator.monterey.studio.tutorial;

import com.soltator.util.Loggers;
import com.soltator.util.eclipse.commands.OpenFileHandler;

import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class ChatroomCommandHandler extends AbstractHandler implements IHandler {
    private static final Logger LOG = Loggers.getLogger(OpenFileHandler.class);
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        String action = event.getParameter("action");
        if (action.startsWith("chatroom/"))
            new ChatroomActions(event).execute(action);
        else
            LOG.warning("unknown tutorial action "+action);
        // The handler returns null in both branches.
        return null;
    }

}

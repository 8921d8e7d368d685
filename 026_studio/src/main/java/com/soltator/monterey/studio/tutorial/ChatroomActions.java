/*
 * Drives the Chat Room tutorial steps inside the workbench: populateActions registers each step
 * under a "chatroom/..." key with a label and the name of a method of this class. The create
 * methods build the project from a code template through CdmCodeGenerator, or copy single class
 * templates out of this bundle into it. The modify and fill-out methods open a generated class and
 * splice Java source text into it through helpers inherited from AbstractTutorialActions. The main
 * path is listed so that the code each step inserts refers to fields, classes and methods that
 * earlier steps produced.
 */
package com.soltator.monterey.studio.tutorial;

import com.soltator.monterey.studio.codegen.CdmCodeGenerator;
import com.soltator.monterey.studio.codegen.EclipseUtils;
import com.soltator.monterey.studio.codegen.templates.ChatroomTemplate;
import com.soltator.monterey.studio.codegen.templates.StubsTemplate;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.utils.eclipse.swt.DisplayHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ChatroomActions extends AbstractTutorialActions {

    /**
     * Key of the extra step registered in populateActions that runs createCompletedProject.
     */
    public static final String CHATROOM_CREATE_COPY_COMPLETED_PROJECT = "chatroom/create/CopyCompletedProject";
    private static final Logger LOG = Loggers.getLogger(ChatroomActions.class);
    /**
     * Serves both as the project name and as the Java package of every class copied below, e.g.
     * createChatRoomClass targets "com.acme.chatroom.ChatRoom".
     */
    public static final String CHATROOM_PROJECT_NAME = "com.acme.chatroom";
    /**
     * Prefix handed to the code generator and to the class-name helpers used below, so the
     * generated classes and the types edited later share it.
     */
    public static final String CHATROOM_PREFIX = "Chatroom";
    public static final IPath CHATROOM_PACKAGE_SUBPATH = PATH_FROM_PACKAGE(CHATROOM_PROJECT_NAME);
    private static final String BUNDLE_ID = "com.soltator.monterey.studio";
    /**
     * Template paths are relative to the bundle named by BUNDLE_ID and are passed to
     * EclipseUtils.copyAsClass with that id; ChatRoom.java comes from the chatroom tree, the Bot
     * and gateway stubs from the stubs tree.
     */
    private static final String CHATROOM_CONTENT_ROOT = "content/codetemplates/chatroom/";
    private static final String CHATROOM_POJO_SOURCE = CHATROOM_CONTENT_ROOT+"pojo/source/";
    private static final String STUBS_CONTENT_ROOT = "content/codetemplates/stubs/";
    private static final String STUBS_POJO_SOURCE = STUBS_CONTENT_ROOT+"pojo/source/";
    /**
     * The event is null when tests construct the actions directly; the title string goes to the
     * superclass.
     */
    public ChatroomActions(@Nullable("when called from tests") ExecutionEvent event) {
        super("Chatroom Tutorial", event);
    }
    @Override
    public String getProjectName() {
        return CHATROOM_PROJECT_NAME;
    }
    
    @Override
    public IPath getMainPackageSubpath() {
        return CHATROOM_PACKAGE_SUBPATH;
    }
    
    /**
     * Later main-path steps depend on earlier ones: the doMediation text uses the context and room
     * fields that modifyMediatorInitialize adds, modifyWebServer calls sendAndWaitForResponse from
     * modifyLppEssentials, the fill-out steps edit classes that createBots and
     * createClientGatewayWithBots copy, and the migration step rewrites initialize again. The
     * third argument of each call matches a method name of this class, such as createProject.
     */
    protected void populateActions() {
        addMainPathAction("chatroom/create/Project", "creating Chat Room project","createProject");
        addExtraAction(CHATROOM_CREATE_COPY_COMPLETED_PROJECT, "creating completed Chat Room project","createCompletedProject", true);
        addExtraAction("chatroom/delete/Project", "deleting Chat Room project","deleteProject", false);
        addMainPathAction("chatroom/create/ChatRoomClass", "creating Chat Room class","createChatRoomClass");
        addMainPathAction("chatroom/modify/MediatorInitialize", "modifying mediator SegmentService class initialize method", "modifyMediatorInitialize"); 
        addMainPathAction("chatroom/modify/MediatorDoMediation", "modifying mediator SegmentService class doMediation method", "modifyMediatorDoMediation"); 
        addMainPathAction("chatroom/modify/ClientGateway", "modifying LPP ClientGateway class essentials", "modifyLppEssentials"); 
        addMainPathAction("chatroom/modify/GatewayWebServer", "modifying client embedded web-server", "modifyWebServer"); 
        addMainPathAction("chatroom/bots/createBot", "Creating Bot class", "createBots"); 
        addMainPathAction("chatroom/bots/createClient","Creating Bot Gateway class", "createClientGatewayWithBots"); 
        addMainPathAction("chatroom/bots/fillOutBot", "Filling out bot stub", "botsFillOut");
        addMainPathAction("chatroom/bots/fillOutClient", "Filling out bot gateway stub", "botsFillOutClient");
        addMainPathAction("chatroom/modify/Migration", "modifying mediation SegmentService class to support stateful migrations", "modifyMediatorMigrationState"); 
    }

    /**
     * Generates the stub project from StubsTemplate with the shared options, then selects and
     * expands the main package in the Package Explorer when that view can be found. A generator
     * failure is logged and rethrown as a KnownRuntimeException whose message is the exception
     * text in parentheses.
     */
    public void createProject(IProgressMonitor monitor) throws JavaModelException {
        IProgressMonitor progressMonitor = null;
        CdmCodeGenerator options = new CdmCodeGenerator();
        options.setTemplate(new StubsTemplate());
        setProjectCreationOptions(options);
        try {
            options.generateFromTemplate(progressMonitor);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error creating project "+CHATROOM_PROJECT_NAME+": "+e, e);
            throw new KnownRuntimeException("("+e+")");
        }
        // Stays null when no workbench is running, or when no window, page or Package Explorer
        // view is found; the reveal is then skipped without an error.
        PackageExplorerPart pkgExplorer = null;
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow wb = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // Falls back to the first open window, and below to that window's first page, when
            // none is active.
            if (wb == null) {
                IWorkbenchWindow[] ww = PlatformUI.getWorkbench().getWorkbenchWindows();
                if (ww != null && ww.length > 0)
                    wb = ww[0];
            }
            if (wb != null) {
                IWorkbenchPage p = wb.getActivePage();
                if (p == null) {
                    IWorkbenchPage[] pp = wb.getPages();
                    if (pp != null && pp.length > 0)
                        p = pp[0];
                }
                if (p != null)
                    pkgExplorer =  (PackageExplorerPart) p.findView("org.eclipse.jdt.ui.PackageExplorer");
            }
        }
        if (pkgExplorer != null) {
            pkgExplorer.setLinkingEnabled(true);
            // findElement resolves the main package path inside the generated project; a null
            // result is reported instead of silently revealing nothing.
            final IJavaElement mClazz = getJavaProject(false).findElement(getMainPackageSubpath());
            if (mClazz==null) 
                throw new KnownRuntimeException("Project did not contain expected elements. If you proceed, you may have to manually create certain classes.");
            
            // The anonymous Runnable can capture only final locals, hence the final copies of the
            // view and the element.
            final PackageExplorerPart pkgE2 = pkgExplorer;
            // The tree selection and the one-level expansion touch SWT widgets, which SWT allows
            // only on the display thread, so they are wrapped in a Runnable and passed to
            // DisplayHelpers.executeDisplay.
            DisplayHelpers.executeDisplay(new Runnable() {
                @Override
                public void run() {
                    pkgE2.selectAndReveal(mClazz);
                    pkgE2.getTreeViewer().expandToLevel(mClazz, 1);
                }
            });
        }
    }
    /**
     * Used by both creation methods, so the stub project and the completed project get the same
     * name, class prefix, embedded web server and segment list. The five comma-separated segments
     * match the five topics that the bot code in botsFillOut registers; the bot lowercases the
     * segment id, so "Football" looks up "football".
     */
    private void setProjectCreationOptions(CdmCodeGenerator options) {
        options.setPojoProjectName(CHATROOM_PROJECT_NAME);
        options.setClassnamePrefix(CHATROOM_PREFIX);
        options.setCreateWebserver(true);
        options.setSegments("Music, Football, Politics, Work, Travel");
    }
    
    /**
     * Takes the same options as createProject, with ChatroomTemplate and bot creation added, and
     * produces the finished project. Unlike createProject it passes the caller's monitor to the
     * generator and does no Package Explorer reveal.
     */
    public void createCompletedProject(IProgressMonitor monitor) {
        CdmCodeGenerator options = new CdmCodeGenerator();
        options.setTemplate(new ChatroomTemplate());
        options.setCreateBot(true);
        setProjectCreationOptions(options);
        try {
            options.generateFromTemplate(monitor);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error creating completed project "+CHATROOM_PROJECT_NAME+": "+e, e);
            throw new KnownRuntimeException("("+e+")");
        }
    }
    
    
    /**
     * Copies ChatRoom.java from the bundle into the project as com.acme.chatroom.ChatRoom with an
     * empty replacement map, then opens it; a copy failure surfaces as a KnownRuntimeException.
     */
    public void createChatRoomClass(IProgressMonitor monitor) {
        try {
            EclipseUtils.copyAsClass(BUNDLE_ID, CHATROOM_POJO_SOURCE+"ChatRoom.java", getJavaProject(false), CHATROOM_PROJECT_NAME+".ChatRoom", Collections.<String, String>emptyMap());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error copying ChatRoom.java: "+e, e);
            throw new KnownRuntimeException("Cannot create ChatRoom ("+e+")");
        }
        openFileInEditor("ChatRoom.java");
    }
    
    /**
     * Declares the context and room fields and assigns them at the end of initialize; the
     * doMediation, web server and migration steps all rely on these two fields.
     */
    public void modifyMediatorInitialize(IProgressMonitor monitor) throws CoreException {
        openFileInEditor(MEDIATOR_CLASS_NAME(CHATROOM_PREFIX)+".java");
        addClassBodyElementAfter(MEDIATOR_CLASS_NAME(CHATROOM_PREFIX), null,
                "private SegmentServiceContext context;\nprivate ChatRoom room;");
        addTextAtEndOfMethodBody(MEDIATOR_CLASS_NAME(CHATROOM_PREFIX), "initialize", true,
                "this.context = context;\nroom = new ChatRoom(context.getSegment());");
    }
    public void modifyMediatorDoMediation(IProgressMonitor monitor) throws CoreException {
        openFileInEditor(MEDIATOR_CLASS_NAME(CHATROOM_PREFIX)+".java");
        // In the inserted body a non-empty message is chat: it is stored in room and broadcast. An
        // empty message asks for the room itself, which goes back to senderRef alone; the web
        // server step relies on this by sending "" and casting the reply to ChatRoom.
        replaceTextInMethodBody(MEDIATOR_CLASS_NAME(CHATROOM_PREFIX), "doMediation", true,
                "assert data instanceof String;\n"+
                "String msg = (String)data\n"+
                ";if (msg.length() > 0) {\n"+
                "  room.addNewMessage(msg);\n"+
                "  context.broadcast(msg);\n"+
                "} else {\n"+
                "  context.send(senderRef, room);\n"+
                "}\n");
    }

    public void modifyLppEssentials(IProgressMonitor monitor) throws CoreException {
        // The generated client gateway class: it receives the pending-request map, the reply
        // handling and the blocking request method.
        String type = LPP_CLASS_NAME(CHATROOM_PREFIX);
        openFileInEditor(type+".java");
        addImports(type, "java.util.Map", "java.util.concurrent.ConcurrentHashMap", "java.util.concurrent.atomic.AtomicReference", "com.soltator.util.StringUtils");
        // Maps each in-flight request id to the AtomicReference its caller waits on; a
        // ConcurrentHashMap lets callers add and remove entries while onPrivateMessage reads them,
        // without an outer lock.
        addClassBodyElementAfter(type, "onPrivateMessage", "Map<String,AtomicReference<Object>> requestsPending = new ConcurrentHashMap<String, AtomicReference<Object>>();");
        // A private reply is matched to its waiting caller by userRef; set and notifyAll happen
        // under the reference's lock so the waiter wakes with the data. A reply with no pending
        // entry, such as one that arrives after a timeout removed it, is only logged.
        replaceTextInMethodBody(type, "onPrivateMessage", true,
                "AtomicReference<Object> result = requestsPending.get(userRef);\n"+
                "if (result != null) {\n"+
                "	synchronized (result) {\n"+
                "		result.set(data);\n"+
                "		result.notifyAll();\n"+
                "	}\n"+
                "} else {\n"+
                "	LOG.warning(\"Unexpected private message response: \"+userRef);\n"+
                "}");
        // Anchored on requestsPending, so that field has to be inserted first. The request id is
        // user plus "-" plus six random characters, e.g. "u1-" plus six characters, which keeps
        // concurrent requests from one user apart. Holding the lock from before sending until wait
        // releases it means a reply cannot notify before the caller is waiting. On timeout
        // result.get() returns null, and finally always removes the entry.
        addClassBodyElementAfter(type, "requestsPending",
                "public Object sendAndWaitForResponse(String user, String segment, String msg, long timeoutMillis) throws InterruptedException {\n"+
                "String userRef = user+\"-\"+StringUtils.makeRandomId(6);\n"+
                "AtomicReference<Object> result = new AtomicReference<Object>();\n"+
                "requestsPending.put(userRef, result);\n"+
                "try {\n"+
                "	synchronized (result) {\n"+
                "		context.sendMediationRequest(userRef, segment, msg);\n"+
                "		result.wait(timeoutMillis);\n"+
                "	}\n"+
                "} finally {\n"+
                "	requestsPending.remove(userRef);\n"+
                "}\n"+
                "return result.get();"+
                "}");
    }

    /**
     * Fills out the gateway's embedded web server so that it reads the room through the mediator
     * and sends typed lines as chat.
     */
    public void modifyWebServer(IProgressMonitor monitor) throws CoreException {
        String type = CHATROOM_PREFIX+"GatewayEmbeddedWebServer";
        openFileInEditor(type+".java");
        // Asks for the room with an empty message, which the doMediation body answers with the
        // ChatRoom, and waits at most 20*1000 = 20000 ms for the reply.
        replaceTextInMethodBody(type, "getLinesForSegmentContent", true,
                "return ((ChatRoom) lppClient.sendAndWaitForResponse(user, segment, \"\", 20*1000)).getMessages();");
        // The sent text is never empty, so doMediation stores and broadcasts it: user "u1" typing
        // "hi" yields "u1: hi".
        replaceTextInMethodBody(type, "getObjectToSend", true,
                "return user+\": \"+msg;");
    }

    /**
     * Rewrites the initialize body written earlier so that a ChatRoom passed in stateToResume is
     * reused and any other value starts a fresh room for the segment. shutdown now returns room,
     * the same type that initialize resumes from.
     */
    public void modifyMediatorMigrationState(IProgressMonitor monitor) throws CoreException {
        String type = MEDIATOR_CLASS_NAME(CHATROOM_PREFIX);
        openFileInEditor(type+".java");
        replaceTextInMethodBody(type, "initialize", true,
                "this.context = context;\n"+
                "if (stateToResume instanceof ChatRoom)\n"+
                "    room = (ChatRoom) stateToResume;\n"+
                "else\n"+
                "	 room = new ChatRoom(context.getSegment());\n");
        replaceTextInMethodBody(type, "shutdown", true,
                "return room;\n");
    }

        
    /**
     * Copies the gateway-with-bots stub as ChatroomClientGatewayWithBots. The replacements pair
     * the template's class-name keys with the Chatroom names, and the same names appear literally
     * in the code that botsFillOutClient inserts later.
     */
    public void createClientGatewayWithBots (IProgressMonitor monitor) {
        try {
            Map<String, String> replacements = new HashMap<String, String>();
            replacements.put("clientGatewayWithBotsClassName", "ChatroomClientGatewayWithBots");
            replacements.put("clientGatewayClassName", "ChatroomClientGateway");
            EclipseUtils.copyAsClass(BUNDLE_ID, STUBS_POJO_SOURCE+"ClientGatewayWithBots.java", getJavaProject(false), CHATROOM_PROJECT_NAME+".ChatroomClientGatewayWithBots", replacements);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error copying ClientGatewayWithBots.java: "+e, e);
            throw new KnownRuntimeException("Cannot create ClientGatewayWithBots ("+e+")");
        }
        openFileInEditor("ChatroomClientGatewayWithBots.java");
    }
    
    /**
     * Copies the Bot stub as com.acme.chatroom.ChatroomBot with botClassName mapped to
     * ChatroomBot; the code that botsFillOutClient inserts creates instances of that class by
     * name.
     */
    public void createBots (IProgressMonitor monitor) {
        try {
            Map<String, String> replacements = Collections.singletonMap("botClassName", "ChatroomBot");
            EclipseUtils.copyAsClass(BUNDLE_ID, STUBS_POJO_SOURCE+"Bot.java", getJavaProject(false), CHATROOM_PROJECT_NAME+".ChatroomBot", replacements);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error copying Bot.java: "+e, e);
            throw new KnownRuntimeException("Cannot create Bot ("+e+")");
        }
        openFileInEditor("ChatroomBot.java");
    }

    /**
     * The imports cover the types used by the inserted members; makeMediationRequest then sends
     * botName + ": " + a random sentence for the bot's segment to that segment.
     */
    public void botsFillOut (IProgressMonitor monitor) throws CoreException {
        String name = BOT_CLASS_NAME(CHATROOM_PREFIX);
        openFileInEditor(name+".java");
        addImports(name, "java.text.MessageFormat", "java.util.ArrayList", "java.util.Arrays", "java.util.HashMap", "java.util.List", "java.util.Map", "java.util.Random" );
        replaceTextInMethodBody(name, "makeMediationRequest", true,
                "	String text = botName+\": \"+getRandomThingToSay(segmentBehaviour.getSegmentId());\n" +
                "	getContext().sendMediationRequest(botName, segmentBehaviour.getSegmentId(), text);\n");
        // Each topic gets sentences with MessageFormat slots and one word list per slot, and list
        // i fills {i}. For "travel", picking "Is it illegal to {1} in {0}" with the words "France"
        // and "laugh" gives "Is it illegal to laugh in France". A doubled quote such as "Let''s"
        // is MessageFormat's escape for a single apostrophe.
        addClassBodyElementAfter(name, null,
                "	private Map<String, List<String>> sentencesForTopic = new HashMap<String, List<String>>();\n" +
                "	private HashMap<String,List<List<String>>> wordsToFillIn = new HashMap<String, List<List<String>>>();\n" +
                "\n" +
                "{\n" +
                "     addForCategory(\"work\",\n" +
                "             new String[] { \"Are you on the {0} project, did you get the {1}?\", \"I need the {1} for {0} on my desk by {2}\", \"Let''s have a meeting for {0} {2} about the latest {1}\" },\n" +
                "             new String[] { \"FUZZYTECH\", \"Greased Yo-Yo Manufacture\", \"Tasty Food for Kids\", \"Dog whistle\"},\n" +
                "             new String[] { \"memo\", \"tps report\", \"minutes\", \"roadmap\", \"vision plan\", \"sick note\" },\n" +
                "             new String[] { \"tomorrow\", \"right now\", \"real soon\"}\n" +
                "     );\n" +
                "     \n" +
                "     addForCategory(\"travel\",\n" +
                "             new String[] { \"Has anyone been to {0}?\", \"What''s the weather like in {0}?\", \"Is it illegal to {1} in {0}\" },\n" +
                "             new String[] { \"Scotland\", \"England\", \"France\", \"USA\" },\n" +
                "             new String[] { \"break-dance\", \"hang glide\", \"laugh\", \"wear a hat indoors\" }\n" +
                "     );\n" +
                "     \n" +
                "     addForCategory(\"politics\",\n" +
                "             new String[] { \"Did you hear that an mp from {0} is in a scandal about {1}?\", \"Vote for me and I will make all {1} {2}\", \"We have found {1} in {3}.\" },\n" +
                "             new String[] { \"Whigs\", \"Democrats\", \"Republican\", \"Basingstoke\" },\n" +
                "             new String[] { \"playing poker with a dog\", \"eating an entire packet of crisps\", \"not remaking the coffee after using the last of it\", \"world peace\", \"a happy meal\" },\n" +
                "             new String[] { \"Illegal\", \"Mandatory\", \"the new face of BBC One\", \"fit inside my own head\" },\n" +
                "             new String[] { \"war\", \"how lovely they are\", \"our expense claims\", \"something or other\" }\n" +
                "     );\n" +
                "     \n" +
                "     addForCategory(\"music\",\n" +
                "             new String[] { \"Have you heard the new album by {0} : {1} and {2}?\", \"The lead singer from {2}-{0} always asks for {1} in his changing room\", \"Our new concept album is about {2}\" },\n" +
                "             new String[] { \"Chutney\", \"England\", \"Lemonade\", \"Death\" },\n" +
                "             new String[] { \"HellFire\", \"Naked\", \"Balistic\", \"Exercise\" },\n" +
                "             new String[] { \"Toast\", \"Taxes\", \"Gordon\", \"Unhealthy\" }\n" +
                "     );\n" +
                "     \n" +
                "     addForCategory(\"football\",\n" +
                "             new String[] { \"Did you see the match between {0} and {1}?\", \"{0}''s star player is {2}\", \"Will {1} beat {0} tonight ?\" },\n" +
                "             new String[] { \"Amsterdam Cheeseforgers\", \"The Vicars of Bodmin\", \"Chester LLC\", \"Real Analysis\" },\n" +
                "             new String[] { \"Duffledown Matchcoats\", \"Greasy metal fighters\", \"Amateur City\", \"The country formerly known as the USA\" },\n" +
                "             new String[] { \"Gillian McTeeth\", \"Noddy Basset-McGuff\", \"Jim Jimejimson\", \"Baz\" }\n" +
                "     );\n" +
                "	}\n" +
                "	private Random prng = new Random();\n" +
                "\n" +
                "	private String getRandomThingToSay (String topic) {\n" +
                "		topic = topic.toLowerCase();\n" +
                "		List<String> quotes = sentencesForTopic.get(topic);\n" +
                "		String sentence = quotes.get(prng.nextInt(quotes.size()));\n" +
                "		\n" +
                "		List<String> fillIns = new ArrayList<String>();\n" +
                "		\n" +
                "		for (List<String> wordList: wordsToFillIn.get(topic) ) {\n" +
                "			fillIns.add(wordList.get(prng.nextInt(wordList.size())));\n" +
                "		}\n" +
                "		return MessageFormat.format(sentence, fillIns.toArray(new Object[]{}));\n" +
                "		\n" +
                "	}\n" +
                "	\n" +
                "	private void addForCategory(String topic, String[] sentences, String[]... wordLists) {\n" +
                "		topic = topic.toLowerCase();\n" +
                "		sentencesForTopic.put(topic, Arrays.asList(sentences));\n" +
                "		ArrayList<List<String>> a = new ArrayList<List<String>>();\n" +
                "		for (String[] wordList: wordLists) {\n" +
                "			a.add(Arrays.asList(wordList));\n" +
                "		}\n" +
                "		wordsToFillIn.put(topic,a);\n" +
                "	}\n" +
                "\n");
    }

    /**
     * LOG is inserted first, with no anchor, because the bots field and initialize are then
     * inserted after "LOG". The new onManagementMessage body passes a BotBehaviour or a DemoClock
     * to every bot in the map and ignores any other message.
     */
    public void botsFillOutClient (IProgressMonitor monitor) throws CoreException {
        String name = BOTLPP_CLASS_NAME(CHATROOM_PREFIX);
        openFileInEditor(name+".java");
        addImports(name, "java.util.HashMap", "java.util.Map", "java.util.logging.Logger", "com.soltator.monterey.control.api.DemoClock", "com.soltator.monterey.network.api.ClientGatewayContext", "com.soltator.monterey.network.bot.BotBehaviour", "com.soltator.util.StringUtils");
        addClassBodyElementAfter(name, null, "private static final Logger LOG = Logger.getLogger(ChatroomClientGatewayWithBots.class.getName());");
        replaceTextInMethodBody(name, "onManagementMessage", true, 
                "		if (data instanceof BotBehaviour<?,?>) {\n" +
                "			for (ChatroomBot bot : bots.values()) {\n" +
                "				bot.setBotParameters((BotBehaviour<?,?>) data);\n" +
                "			}\n" +
                "		} else if (data instanceof DemoClock) {\n" +
                "			for (ChatroomBot bot : bots.values()) {\n" +
                "				bot.setClock((DemoClock) data);\n" +
                "			}\n" +
                "		}\n\n");
        // The inserted initialize calls super.initialize before creating the bots map and a single
        // bot with a four-character random name; addNewBot puts the bot into the map before
        // calling initializeBot on it.
        addClassBodyElementAfter(name, "LOG",
                "	Map<String, ChatroomBot> bots;\n\n" +
                "	public void initialize(ClientGatewayContext context, Object stateToResume) {\n" +
                "		super.initialize(context, stateToResume);\n" +
                "		bots = new HashMap<String, ChatroomBot>();\n" +
                "		addNewBot(StringUtils.makeRandomId(4));\n" +
                "	}\n\n" +
                "	private ChatroomBot addNewBot(String botName) {\n" +
                "		ChatroomBot bot = new ChatroomBot();\n" +
                "		bots.put(botName, bot);\n" +
                "		bot.initializeBot(botName, this, getContext());\n" +
                "		LOG.info(\"registered BOT \"+botName+\" at \"+this);\n" +
                "		return bot;\n" +
                "		\n" +
                "	}\n" +
                "	\n\n" );
    }
    
}

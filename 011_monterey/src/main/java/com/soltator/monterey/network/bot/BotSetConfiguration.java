/*
 * Keeps the set of bots seen by a control-client session and two versions of a bot behaviour
 * script: a candidate being edited and the one last applied. Script text is parsed with an ANTLR
 * lexer and parser into a tree, and any parse problem becomes an Unparseable, with a character
 * range where one can be found. BehaviourComputer walks that tree and fills a map from bot id to
 * BotBehaviour, starting from defaults for every known bot. Setting the candidate recomputes its
 * map and notifies listeners; applying copies the candidate text and clones of its behaviours into
 * the applied state. Bots are added and removed from node events, every access to configByBot
 * happens under mutex, and listeners are notified outside that lock.
 */
package com.soltator.monterey.network.bot;

import com.soltator.monterey.bot.BotConfiguration;
import com.soltator.monterey.bot.BotSetup;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.bot.parsing.BotBehaviourDefinitionLexer;
import com.soltator.monterey.network.bot.parsing.BotBehaviourDefinitionParser;
import com.soltator.monterey.network.bot.parsing.Unparseable;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.SpecialistGlobExpander;
import com.soltator.util.text.StringEscapeHelper;
import com.soltator.util.text.WildcardGlobHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.UnwantedTokenException;
import org.antlr.runtime.tree.CommonErrorNode;
import org.antlr.runtime.tree.Tree;

/**
 * The two type parameters are carried through to every BotBehaviour built here. Implementing
 * NodeLifecycleListener lets released or reverted nodes drop their bots, and BotSet is what the
 * BotSetup receives in initialize.
 */
public class BotSetConfiguration<AppCustomBotParametersT,AppSegmentCustomBotParametersT> implements Serializable, CdmControlClientAspects.NodeLifecycleListener, BotSetup.BotSet {

    private static final Logger LOG = Loggers.getLogger(BotSetConfiguration.class);
    
    private static final long serialVersionUID = -9134090036761005569L;

    /**
     * Default script: seeds randomness from the computing instance, gives every bot a peak of 0
     * with constant variance, and gives every segment a weight of 1.
     */
    private static final String INITIAL_CONFIGURATION_TEXT_SAMPLE = 
            "randomizeSeed CDM_INSTANCE;\n"
            + "bot \"*\" {\n"
            + "   peak = 0;\n"
            + "   variance = constant;\n"
            + "   segment \"*\" { weight=1; }\n"
            + "}\n";
            
    /**
     * Used for network info, cached node records, segment records and, when a bot is added, the
     * bot plumber.
     */
    private final ControlClientSession session;
    
    /**
     * Rebuilt from configByBot's keys by resynchBotsList and replaced as a whole rather than
     * changed in place. A view handed out by getBots therefore keeps showing the list it wrapped,
     * even after bots are added or removed.
     */
    private List<String> bots = new ArrayList<String>();

    /**
     * Insertion-ordered by user id. Putting an id that is already present replaces its
     * configuration but keeps its original position.
     */
    private final Map<String, BotConfiguration> configByBot = new LinkedHashMap<String, BotConfiguration>();
    
    /**
     * Behaviour per bot id for the applied script. It starts empty even though the applied text
     * starts as the default sample.
     */
    private Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> behaviourByBotApplied = new LinkedHashMap<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>>();
    /**
     * Behaviour per bot id for the candidate script. It is replaced as a whole on each recompute,
     * so callers holding the old map keep the old results.
     */
    private Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> behaviourByBotCandidate = new LinkedHashMap<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>>();
    /**
     * Both texts start as the sample script, so addBot can compute a behaviour for new bots before
     * anything has been applied explicitly.
     */
    private String botBehaviourTextApplied = INITIAL_CONFIGURATION_TEXT_SAMPLE;
    private String botBehaviourTextCandidate = INITIAL_CONFIGURATION_TEXT_SAMPLE;
    /**
     * When set, isDirty reports true even if the two texts are equivalent. Only
     * setScriptCandidateAsApplied clears it.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    
    /**
     * Supplies the app-specific custom parameters attached to each new bot behaviour and to each
     * new segment behaviour.
     */
    private final BotSetup botSetup;

    private final Object mutex = new Object();
    
    /**
     * To stuff entire string-reader contents into exceptions.
     */
    private static class InspectableStringReader extends StringReader {
        private final String s;
        
        public InspectableStringReader(String s) {
            super(s);
            this.s = s;
        }
        public String getEntireString() {
            return s;
        }
    }
    
    public BotSetConfiguration(ControlClientSession session) {
        // With no setup given, a DefaultBotSetup is used.
        this(session, null);
    }

    public BotSetConfiguration(ControlClientSession session, BotSetup botSetup) {
        this.session = session;
        this.botSetup = (botSetup != null) ? botSetup : new DefaultBotSetup();
        // initialize receives this instance from inside the constructor. This class's own field
        // initializers have already run at that point.
        this.botSetup.initialize(this);
    }
    
    /**
     * Starts a background thread that waits one second, then, if the session is still valid,
     * passes every user that network info reports at each node to addBot, bots and non-bots alike
     * with their flag. An interrupt during the wait ends the thread without registering anything.
     */
    public void postListenerRegistration() {
        new Thread() {
            @Override public void run() {
                // Give this instance time to be properly set up first
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                
                if (!BotSetConfiguration.this.session.isValid()) return;

                /*
                 * Remember any existing bots
                 */
                LegacyDmn1NetworkInfo networkInfo = (LegacyDmn1NetworkInfo) session.getNetworkInfo();
                Map<NodeId, Map<String, Boolean>> existingUsers = networkInfo.getAllUsers();
                
                for (Map.Entry<NodeId, Map<String, Boolean>> entry : existingUsers.entrySet()) {
                    NodeId node = entry.getKey();
                    NodeRecord nodeRecord = session.getCachedNodeInfo().get(node);
                    
                    Map<String, Boolean> usersAtNode = entry.getValue();
                    for (Map.Entry<String, Boolean> entryAtNode : usersAtNode.entrySet()) {
                        String userId = entryAtNode.getKey();
                        boolean isBot = entryAtNode.getValue();
                        // Each call takes the mutex and notifies listeners separately, so
                        // listeners see one onAdded per existing user.
                        addBot(userId, isBot, node, nodeRecord);
                    }
                }
            }
        }.start();
    }
    
    public static Tree parseBehaviourDefinition(String expression) {
        // Wrapping the text lets error reports widen ranges using the full expression.
        return parseBehaviourDefinition(new InspectableStringReader(expression));
    }

    /**
     * The lexer and parser override reportError to throw at the first recognition error instead of
     * recovering. After parsing, the tree is checked for error nodes and the input for unread
     * characters or tokens. Unparseable passes through unchanged. Other exceptions become an
     * Unparseable with "Invalid input", and unexpected ones are also logged at FINE.
     */
    public static Tree parseBehaviourDefinition(Reader r) {
        try {
            // Only available when the text came in through the String overload.
            final String expressionIfAvailable = (r instanceof InspectableStringReader) ? ((InspectableStringReader)r).getEntireString() : null; 
                 
            ANTLRReaderStream stream = new ANTLRReaderStream(r);
            BotBehaviourDefinitionLexer lexer = new BotBehaviourDefinitionLexer(stream) {
                @Override
                public void reportError(RecognitionException e) {
                    throwAsUnparseable(e, expressionIfAvailable);
                }
            };
            CommonTokenStream input = new CommonTokenStream(lexer);
            BotBehaviourDefinitionParser parser = new BotBehaviourDefinitionParser(input) {
                @Override
                public void reportError(RecognitionException e) {
                    throwAsUnparseable(e, expressionIfAvailable);
                }
            };
            BotBehaviourDefinitionParser.script_return scriptResult = parser.script();
            Tree result = (Tree) scriptResult.getTree();
            
            // checkTree runs before checkFullyRead, so an error node inside the tree is reported
            // ahead of trailing input.
            checkTree(expressionIfAvailable, result);
            checkFullyRead(stream, input);

            return result;
        } catch (Unparseable e) {
            throw e;
        } catch (RecognitionException e) {
            throw new Unparseable("Invalid input", e);
        } catch (IOException e) {
            throw new Unparseable("Invalid input", e);
        } catch (ClassCastException e) {
            throw new Unparseable("Invalid input", e);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Unexpected parsing error: "+e, e);
            throw new Unparseable("Invalid input", e);
        }
    }

    /**
     * Two checks for input the parser stopped short of. Characters the lexer never consumed give a
     * one-character range at the stream's current index. A lexed token other than EOF still
     * waiting is reported with that token's start and stop indices when it is a CommonToken, and
     * without a range otherwise.
     */
    private static void checkFullyRead(ANTLRReaderStream stream, CommonTokenStream input) {
        if (stream.index() < stream.size()) {
            // didn't read all the raw characters, then!
            throw new Unparseable.WithRange("Unrecognised token", stream.index(), stream.index()+1);
        }
        if (input.LA(1) != Token.EOF) {
            // didn't read all the lexed tokens, then!
            Token t = (Token) input.getTokens(input.index(), input.size()).get(0);
            if (t instanceof CommonToken) {
                int startIndex = ((CommonToken)t).getStartIndex();
                int endIndex = ((CommonToken)t).getStopIndex();
                throw new Unparseable.WithRange("Unexpected token", startIndex, endIndex);
            } else {
                throw new Unparseable("Unexpected token");
            }
        }
    }

    /**
     * Looks for the first error node, depth first. If that node trapped a RecognitionException it
     * is reported through throwAsUnparseable, with a range where possible; otherwise the node
     * text, plus any trapped exception, becomes the message.
     */
    public static void checkTree(@Nullable("if expression not available (e.g. file reader,one time use)") String expression, Tree t) {
        Tree problem = firstNonPositiveType(t);
        if (problem == null) return;

        if (problem instanceof CommonErrorNode) {
            Exception e = ((CommonErrorNode)problem).trappedException;
            if (e instanceof RecognitionException) {
                throwAsUnparseable(e, expression);
            }
            // Reached only for a trapped exception that is not a RecognitionException, because
            // throwAsUnparseable never returns.
            throw new Unparseable(problem.toString()+" ("+e+")");
        }
        throw new Unparseable(problem.toString());
    }

    /** always throws {@link Unparseable} */
    private static void throwAsUnparseable(Exception e, String expression) throws Unparseable {
        String msg;
        
        if (e instanceof MissingTokenException) {
            msg = "Missing type '" + ((MissingTokenException)e).getMissingType() + "'";
        } else if (e instanceof UnwantedTokenException) {
            msg = "Extraneous '" + ((UnwantedTokenException)e).getUnexpectedToken() + "'";
        } else if (e instanceof MismatchedTokenException) {
            msg = "Mismatched token";
        } else if (e instanceof NoViableAltException) {
            msg = "Incompatible token";
        } else {
            msg = e.toString();
        }
        
        try {
            if (((RecognitionException)e).token instanceof CommonToken) {
                int startIndex = ((CommonToken)((RecognitionException)e).token).getStartIndex();
                int stopIndex = ((CommonToken)((RecognitionException)e).token).getStopIndex();

                // sometimes, the "new line" tokens aren't shown. we can work back from there!
                if ((startIndex==0 && stopIndex==0) && ((RecognitionException)e).input instanceof CommonTokenStream) {
                    CommonTokenStream commonTokenStream = (CommonTokenStream) ((RecognitionException)e).input;
                    Token token = (Token) commonTokenStream.getTokens(commonTokenStream.index()-1, commonTokenStream.index()).get(0);
                    if (token instanceof CommonToken) {
                        startIndex = ((CommonToken)token).getStartIndex();
                        stopIndex = ((CommonToken)token).getStopIndex();
                    }
                }
                
                // A stop index of 0 gives no usable range, so control falls through to the plain
                // Unparseable at the end.
                if (stopIndex > 0) {
                    // widen the range until it contains more than just line breaks
                    while (expression!=null && expression.substring(startIndex, stopIndex).replaceAll("[\n\r]", "").length()==0) {
                        if (startIndex > 0)  startIndex--;
                        else if (stopIndex < expression.length()) stopIndex++;
                        else break; // range covers the entire expression; still report it
                    }
                    throw new Unparseable.WithRange(msg, startIndex, stopIndex);
                }
            }
        } catch (Unparseable e2) {
            throw e2;
        } catch (Exception e2) {
            LOG.log(Level.FINE, "Parse error handling error: "+e2+" while looking for range for "+e+"; reporting original error without bounds", e2);
        }
        throw new Unparseable(msg);
    }

    /**
     * Pre-order search that returns the first CommonErrorNode found, or null if the tree has none.
     */
    private static Tree firstNonPositiveType(Tree t) {
        if (t instanceof CommonErrorNode) 
            return t;
        for (int i=0; i<t.getChildCount(); i++) {
            Tree result = firstNonPositiveType(t.getChild(i));
            if (result!=null) return result;
        }
        return null;
    }

    protected void recomputeCandidate() {
        // If parsing throws, the field keeps the map from the last successful computation.
        behaviourByBotCandidate = computeBotBehaviourFrom(botBehaviourTextCandidate);
    }
    
    /**
     * Parses the text, then gives every bot in the current list a default behaviour with rate 0,
     * constant variance and its app custom parameter. BehaviourComputer then changes these entries
     * in script order. Bots absent from the list at this point get no entry.
     */
    private Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> computeBotBehaviourFrom(String botBehaviourText) {
        Tree t = parseBehaviourDefinition(botBehaviourText);

        Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> result = new LinkedHashMap<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>>();

        for (String bot : getBots()) {
            BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT> behaviour = new BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>(
                    0, BotVarianceConstant.INSTANCE);
            behaviour.setAppCustomBotParameters(botSetup.getAppCustomBotParameter(bot));
            result.put(bot, behaviour);
        }

        new BehaviourComputer(t).compute(result);

        return result;
    }

    /**
     * One instance per computation. It holds the current bot and segment as context for scoped
     * random values and for the tradingday variance, the random generator, and a cache of drawn
     * randoms. None of this state carries over to the next computation.
     */
    public class BehaviourComputer {
        final private Tree input;
        String currentBot;
        String currentSegment;
        
        public BehaviourComputer(Tree input) {
            this.input = input;
        }

        /**
         * Default seed is this computer's identity hash. A randomizeSeed command replaces the
         * generator, so values drawn before it use this seed.
         */
        Random r = new Random(System.identityHashCode(this));

        public void compute(Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> result) {
            // A root of type 0 is treated as a holder of several top-level commands, each applied
            // in order; any other root is applied as a single command.
            if (input.getType() == 0) {
                for (Tree t : getChildren(input)) {
                    applyTop(t, result);
                }
                
            } else {
                applyTop(input, result);                
            }
        }

        boolean seedAppliedMessage = false;
        
        /** apply randomizeSeed, bot rules */
        private void applyTop(Tree t, Map<String, BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT>> result) {
            switch (t.getType()) {
            case 4: /* Script */
                for (Tree b : getChildren(t))
                    applyTop(b, result);
                break;
            case 5: /* BotCmd */
                try {
                    applyBotCommand(t, result);
                } catch (WildcardGlobHelper.InvalidPatternException e) {
                    LOG.warning("Invalid glob, no bots matched for rule: "+t.toStringTree());
                }
                break;
            case 19: /* RandomizeSeedCmd */
                applyRandomizeSeed(t);
                break;
            default:
                LOG.warning("Unimplemented command in script: "+t.toStringTree());
            }
        }
        
        /**
         * A NUMBER seed folds in its fractional part scaled by a million: 3.25 gives round(3.25 +
         * 1e6*(3.25-3)) = round(250003.25) = 250003, while 3 gives 3. CDM_INSTANCE uses this
         * computer's identity hash and TIME uses the current milliseconds. Any other seed type
         * keeps the current generator.
         */
        private void applyRandomizeSeed(Tree t) {
            assert t.getChildCount()==1;
            Tree seed = t.getChild(0);
            long seedL;
            switch (seed.getType()) {
            case 11: /*NUMBER*/
                double seedVD = getDoubleOfNumberNode(seed);
                seedL = Math.round(seedVD + 1e6*(seedVD-Math.round(seedVD)));
                break;
            case 20: /*CDM_INSTANCE*/
                seedL = System.identityHashCode(this);
                break;
            case 21: /*TIME*/
                seedL = System.currentTimeMillis();
                break;
            default:
                LOG.warning("Unimplemented command in script: "+t.toStringTree());
                return;
            }
            // Values already cached in cachedRandoms keep what they drew under the old generator.
            r = new Random(seedL);
            
            if (LOG.isLoggable(Level.FINE)) LOG.fine("BotSetConfiguration using seed "+seedL+" for randomization (based on "+t.toStringTree()+")");
        }

        /**
         * Children in order: id glob, an optional qualification list (type 8), a BotParameters
         * node (type 9), then any number of segment specs. Bot-level parameters are applied to
         * every matched bot before any segment spec is applied.
         */
        private void applyBotCommand(Tree t, Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> result) throws WildcardGlobHelper.InvalidPatternException {
            assert t.getType() == 5;

            int nextIndex = 0;
            
            String idGlob = getUnquotedString(t.getChild(nextIndex++));
            
            // qualifications
            StringKeyValuePairArrayList list = new StringKeyValuePairArrayList();
            if (t.getChild(nextIndex).getType() == 8 /*BotQualificationList*/) {
                Tree propMatch = t.getChild(nextIndex);
                for (Tree prop : getChildren(propMatch)) list.add(getAsProperty(prop));
                nextIndex++;
            }
            
            // Matching uses the current bot list and its configurations, so geography
            // qualifications need each bot's location.
            List<String> bots = getBotsMatching(idGlob, list);
            
            Tree params = t.getChild(nextIndex++);
            assert params.getType() == 9 /*BotParameters*/;

            for (Tree botParam : getChildren(params)) applyBotParam(bots, botParam, result);
            
            while (nextIndex < t.getChildCount()) applyBotSegmentSpec(bots, t.getChild(nextIndex++), result);
        }

        /**
         * For each matched bot, sets currentBot, which tradingday variance and 'instance'-scoped
         * randoms depend on, then applies one setting. A bot missing from the result map is logged
         * and skipped.
         */
        private void applyBotParam(List<String> bots, Tree botParam, Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> result) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("applying "+botParam.toStringTree()+" to "+bots);
            
            for (String b : bots) {
                currentBot = b;
                BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT> bb = result.get(currentBot);
                if (bb == null) {
                    // indicates it got to the target set of bots, but then didn't qualify for the actual one
                    LOG.warning("ignoring unexpected bot "+currentBot+", when setting "+botParam.toStringTree());
                    continue;
                }
                
                switch (botParam.getType()) {
                case 13 /* 'rate' */ : bb.setOverallMeanRateMsgsPerSec(unaried(bb.getMeanRateMsgsPerSec(), botParam)); break;
                // Peak is converted to a mean with the variance in effect at this point: mean =
                // peak / (1 + factor), so factor 0.5 and peak 30 give a mean of 20. A variance set
                // later in the same block does not rescale this mean.
                case 12 /* 'peak' */ :
                    double newPeak = unaried(bb.getPeakRateMsgsPerSec(), botParam);
                    double factor = bb.getVariance().getMaxVarianceFactor();
                    double newMean = newPeak / (1+factor);
                    bb.setOverallMeanRateMsgsPerSec(newMean);
                    break;
                case 7 /* 'varianceMethod' */ :
                    // e.g. "sin(amplitude=0.5, offset=10s, period=1)" or "constant"
                    assert botParam.getChildCount()>=1;
                    bb.setVariance(getVariance(botParam));
                    break;
                default: 
                    LOG.warning("ignoring unexpected setting "+botParam.toStringTree()+" for bots "+bots);
                }
            }
            // Cleared so code running outside the per-bot loop does not see a stale bot.
            currentBot = null;
        }

        /**
         * Children in order: id glob, an optional qualification list (type 8), then exactly one
         * BotParameters node. Each of its parameters is applied to every matched segment of every
         * bot in bots.
         */
        private void applyBotSegmentSpec(List<String> bots, Tree segSpec, Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> result) throws WildcardGlobHelper.InvalidPatternException {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("applying "+segSpec.toStringTree()+" to "+bots);
            assert segSpec.getType() == 6;
            assert segSpec.getChildCount()>=1;

            int nextIndex = 0;
            
            String idGlob = getUnquotedString(segSpec.getChild(nextIndex++));

            // qualifications
            StringKeyValuePairArrayList list = new StringKeyValuePairArrayList();
            if (segSpec.getChild(nextIndex).getType() == 8 /*BotQualificationList*/) {
                Tree propMatch = segSpec.getChild(nextIndex);
                for (Tree prop : getChildren(propMatch)) list.add(getAsProperty(prop));
                nextIndex++;
            }           

            List<String> segs = getSegmentsMatching(idGlob, list);
            
            Tree params = segSpec.getChild(nextIndex++);
            assert nextIndex==segSpec.getChildCount();
            assert params.getType() == 9 /*BotParameters*/;

            for (Tree segParam : getChildren(params)) applySegmentParam(bots, segs, segParam, result);
        }

        /**
         * Segments form the outer loop and bots the inner one, and both currentSegment and
         * currentBot are set before each setting. A segment behaviour is created the first time it
         * is touched, with weight 0, constant variance and the app's segment parameter for that
         * bot and segment.
         */
        private void applySegmentParam(List<String> bots, List<String> segs, Tree segParam, Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> result) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("applying "+segParam.toStringTree()+" to "+segs+" for "+bots);
            for (String s : segs) {
                currentSegment = s;
                for (String b : bots) {
                    currentBot = b;
                    BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> bb = result.get(b);
                    if (bb == null) {
                        // indicates it got to the target set of bots, but then didn't qualify for the actual one
                        LOG.warning("ignoring unexpected bot "+b+", when setting "+segParam.toStringTree());
                        continue;
                    }
                    BotBehaviour.BotSegmentBehaviour<AppSegmentCustomBotParametersT> sb = bb.getSegmentBehaviour(s);
                    if (sb == null) {
                        bb.setSegmentBehaviour(s, 0, BotVarianceConstant.INSTANCE, botSetup.getAppCustomBotSegmentParameter(b, s));
                        sb = bb.getSegmentBehaviour(s);
                    }
                    
                    switch (segParam.getType()) {
                    case 16 /* 'weight' */ : sb.setRelativeWeight(unaried(sb.getRelativeWeight(), segParam)); break;
                    case 7 /* 'varianceMethod' */ :
                        sb.setVariance(getVariance(segParam));
                        break;
                    default: 
                        LOG.warning("ignoring unexpected setting "+segParam.toStringTree()+" for bots "+bots);
                    }
                }
                // currentBot is cleared after each segment's bots, and currentSegment once every
                // segment is done.
                currentBot = null;
            }
            currentSegment = null;
        }

        /**
         * Child 0 is the operator token and child 1 the operand. The operand is evaluated,
         * possibly drawing a random value, before the operator is checked. Example: old 10 with
         * "*= 1.5" gives 15. Division follows double arithmetic, so "/= 0" yields infinity or NaN.
         * An unrecognised operator throws IllegalStateException out of the whole computation.
         */
        private double unaried(double oldValue, Tree unaryOpParent) {
            assert unaryOpParent.getChildCount()==2;
            double operand = getDoubleOfNumberNode(unaryOpParent.getChild(1));
            Tree opT = unaryOpParent.getChild(0);
            assert opT.getChildCount()==0;
            String op = opT.getText();
            
            if ("=".equals(op)) return operand;
            if ("+=".equals(op)) return oldValue + operand;
            if ("*=".equals(op)) return oldValue * operand;
            if ("-=".equals(op)) return oldValue - operand;
            if ("/=".equals(op)) return oldValue / operand;
            throw new IllegalStateException("unknown operand '"+operand+"'");
        }

        /** NUMBER -OR- RANDOM_SPEC */
        private double getDoubleOfNumberNode(Tree n) {
            if (n.getChildCount()>0) {
                if (n.getType() == 18 /*RandomSpec*/) return getRandom(n);
                
                assert n.getType() == 11 : "expected a 'Number' (got '"+n.toStringTree()+"')";
                assert n.getChildCount()==1 : "expected a single child at 'Number' (got '"+n.toStringTree()+"')";
                return getDoubleOfNumberNode((n.getChild(0)));
            }
            return Double.parseDouble(n.getText());
        }

        /**
         * Keys combine the RandomSpec node's identity with an optional bot or segment name. Each
         * computation starts with an empty cache.
         */
        Map<String, Double> cachedRandoms = new HashMap<String, Double>();
        
        /**
         * Gets a random value between LO and HI. The scope decides how the value is shared:
         * a new value each time ('rv'), or one value cached per bot, per segment,
         * or for this node of the script ('cdm').
         */
        private double getRandom(Tree n) {
            assert n.getType() == 18 /*RandomSpec*/;
            assert n.getChildCount()>=2;
            int nextChild = 0;
          
            // get the chosen random, from the next available random number, based on the given (optional) scope
            Double rv = null;
            if (n.getChild(nextChild).getType() == 22 /*RndPerScopeSpec*/) {
                Tree scope = n.getChild(nextChild);
                assert scope.getChildCount() == 1;
                // cache key identifying this node of the script
                String scopeS = ""+n.getTokenStartIndex()+"/"+n.hashCode();
                switch (scope.getChild(0).getType()) {
                case 23 /*'rv'*/: scopeS = null; break;
                case 24 /*'instance'*/: scopeS = scopeS+":"+currentBot; break;
                case 25 /*'segment'*/: scopeS = scopeS+":"+currentSegment; break;
                case 26 /*'cdm'*/: break;
                // With assertions off, an unknown scope falls back to a fresh, uncached draw.
                default: scopeS=null; assert false;
                }
                if (scopeS == null) {
                    // per-rv
                    rv = r.nextDouble();
                } else {
                    rv = cachedRandoms.get(scopeS);
                    if (rv==null) {
                        rv = r.nextDouble();
                        cachedRandoms.put(scopeS, rv);
                    }
                }
                nextChild++;
            } else {
                rv = r.nextDouble();
                assert false;
            }
          
            double lo = getDoubleOfNumberNode(n.getChild(nextChild++));
            assert n.getChildCount() == nextChild+1;
            double hi = getDoubleOfNumberNode(n.getChild(nextChild++));
            // The draw lies in [0,1), so the result lies in [lo, hi). For example lo 10, hi 20 and
            // a draw of 0.25 give 12.5.
            return (lo+(hi-lo)*rv);
          }

        /**
         * Variance names are matched case-insensitively. const or constant gives the shared
         * constant instance. sin or sinusoidal gives amplitude 0.5, a period of 60000 ms and
         * offset 0, each overridable by a named parameter whose single child holds the value.
         * tradingday builds a daily variance from the current bot's time-zone offset. Any other
         * name is logged and treated as constant.
         */
        private BotVariance getVariance(Tree botParam) {
            assert botParam.getType() == 7; // VarianceMethod
            assert botParam.getChildCount()>=1;
            Tree v1 = botParam.getChild(0);
            assert v1.getChildCount()==0;
            if (v1.getText().equalsIgnoreCase("const") || v1.getText().equalsIgnoreCase("constant")) {
                // const
                assert botParam.getChildCount()==1;
                return BotVarianceConstant.INSTANCE;
                
            } else  if (v1.getText().equalsIgnoreCase("sin") || v1.getText().equalsIgnoreCase("sinusoidal")) {
                // sin
                assert botParam.getChildCount()==2;
                Tree params = botParam.getChild(1);
                assert params.getType() == 9; // BotParameters
                double amplitude = 0.5; long period = 60*1000l; long offset = 0;
                for (Tree param : getChildren( params )) {
                    assert param.getChildCount()==1;
                    if ("amplitude".equals(param.getText()))
                        amplitude = getDoubleOfNumberNode(param.getChild(0));
                    else if ("period".equals(param.getText()))
                        period = getMillisOfElapsedTimeNode(param.getChild(0));
                    else if ("offset".equals(param.getText()))
                        offset = getMillisOfElapsedTimeNode(param.getChild(0));
                    else LOG.warning("ignoring unknown sin variance parameter '"+param.toStringTree()+"'");
                }
                return new BotVarianceSinusoidal(amplitude, period, offset);

            } else  if (v1.getText().equalsIgnoreCase("tradingday")) {
                // tradingday
                assert botParam.getChildCount()==1;
                // Depends on currentBot, which both the bot-parameter loop and the
                // segment-parameter loop set before reaching this call.
                MontereyActiveLocation location = getBotConfiguration(currentBot).getLocation();
                return new BotVarianceDaily(LocationUtils.getTimeZoneOffsetHours(location.getLocation()));
                
            } else {
                LOG.warning("ignoring unknown variance '"+botParam.toStringTree()+"'");
                return BotVarianceConstant.INSTANCE;
            }
        }

        /**
         * Children alternate between a value and a unit. Value nodes, which may be random specs,
         * are evaluated and followed by a space; unit leaves are appended as they are. For example
         * a number 10 and unit s build "10.0 s", which TimeUtils then parses to milliseconds.
         */
        private long getMillisOfElapsedTimeNode(Tree child) {
            assert child.getType() == 27; // ElapsedTime
            assert child.getChildCount() >= 2 && child.getChildCount()%2 == 0;
            
            StringBuffer timeString = new StringBuffer();
            for (Tree timePart : getChildren(child)) {
                if (timePart.getChildCount() > 0) {
                    timeString.append(""+getDoubleOfNumberNode(timePart)+" "); // need space to separate from time unit
                } else {
                    timeString.append(timePart.getText());
                }
            }
            return TimeUtils.parseTimeString(timeString.toString());
        }
    }

    /**
     * The node's text is the key, and its single child, a quoted string or a number, is the
     * unquoted value.
     */
    private static KeyValuePair<String, String> getAsProperty(Tree prop) {
        assert prop.getChildCount() == 1 : "expected unique child in "+prop.toStringTree(); 
        return new StringKeyValuePair(prop.getText(), getUnquotedString(prop.getChild(0)));
    }

    /**
     * Returns the bots matching the given glob and qualification glob list
     * @category helper-for-ast
     */
    public List<String> getBotsMatching(String idGlob, KeyValuePairList<String,String> qualificationGlobs) throws WildcardGlobHelper.InvalidPatternException {
        List<String> result = new ArrayList<String>();
        SpecialistGlobExpander globber = new SpecialistGlobExpander(true, WildcardGlobHelper.PhraseTreatment.NOT_A_SPECIAL_CHAR, WildcardGlobHelper.PhraseTreatment.NOT_A_SPECIAL_CHAR);
        
        bot_loop:
        for (String bot : getBots()) {
            if (!globber.isGlobMatchedNumeric(idGlob, bot))  continue;
            
            BotConfiguration cfg = getBotConfiguration(bot);
            if (cfg == null) {
                LOG.warning("Concurrent bot list change, skipping "+bot);
                continue;
            }
            
            for (KeyValuePair<String, String> qg : qualificationGlobs) {
                String key = qg.getKey();
                if (key.equalsIgnoreCase("geography")) {
                    MontereyActiveLocation location = cfg.getLocation();
                    if (location == null) continue bot_loop;
                    String target = qg.getValue();
                    if (globber.isGlobMatchedNumeric(target, location.getLocation().getId())) continue;
                    continue bot_loop;
                } else {
                    LOG.warning("Unknown qualification '"+key+"' for bot rule matching "+idGlob+"; skipping");
                }
            }
            
            result.add(bot);
        }
        return result;
    }
    
    /**
     * Returns the segments matching the given id-glob and qualification pairs.
     * @category helper-for-ast
     */
    private List<String> getSegmentsMatching(String idGlob, StringKeyValuePairList qualifications) throws WildcardGlobHelper.InvalidPatternException {
        List<String> result = new ArrayList<String>();
        SpecialistGlobExpander globber = new SpecialistGlobExpander(true, WildcardGlobHelper.PhraseTreatment.NOT_A_SPECIAL_CHAR, WildcardGlobHelper.PhraseTreatment.NOT_A_SPECIAL_CHAR);
        Collection<SegmentRecord> segments = new LinkedList<SegmentRecord>(getSegments());
        segment_loop:
        for (SegmentRecord sr : segments) {
            if (!globber.isGlobMatchedNumeric(idGlob, sr.getUid())) continue;

            for (KeyValuePair<String, String> qg : qualifications) {
                String key = qg.getKey();
                String target = qg.getValue();
                if (key.equalsIgnoreCase("name")) {
                    if (globber.isGlobMatchedNumeric(target, sr.getDisplayName())) continue;
                } else if (key.equalsIgnoreCase("groups")) {
                    boolean matched = false;
                    for (String tag : sr.getTags()) {
                        if (globber.isGlobMatchedNumeric(target, tag)) { matched = true; break; }
                    }
                    if (matched) continue;
                } else {
                    LOG.warning("Unknown qualification '"+key+"' for segment rule matching "+idGlob+"; skipping");
                    continue;
                }
                // Reached only when a name or groups qualification failed, which drops this
                // segment.
                continue segment_loop;
            }

            result.add(sr.getUid());
        }
        return result;
    }
    
    /**
     * Interface method into the underlying session for actual segments configured in CDM.
     */
    private Collection<SegmentRecord> getSegments() {
        return session.getControlClientTool().getAllSegmentRecords().values();
    }   

    /**
     * Converts STRING or NUMBER to respective unquoted-where-applicable displayable string. */
    private static String getUnquotedString(Tree n) {
        if (n.getChildCount()==0) return n.getText();
        
        assert n.getType()==10 /*QuotedString or Number*/;
        assert n.getChildCount()==1;
        String withQuotes = n.getChild(0).getText();
        return StringEscapeHelper.unwrapJavaString(withQuotes);
    }
    
    /**
     * Lazy view that asks the tree for its child count on every hasNext and reads children by
     * index. Removal is not supported.
     */
    public static Iterable<Tree> getChildren(final Tree t) {
        return new Iterable<Tree>() {
            @Override
            public Iterator<Tree> iterator() {
                return new Iterator<Tree>() {
                    int i=0; 
                    @Override public boolean hasNext() {
                        return i<t.getChildCount();
                    }
                    @Override public Tree next() {
                        return t.getChild(i++);
                    }
                    @Override public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @Nullable("if nothing ever applied")
    public String getScriptApplied() {
        return botBehaviourTextApplied;
    }

    @NonNull
    public String getScriptCandidate() {
        // The candidate is null only if a caller set it to null; the default script is returned in
        // that case.
        if (botBehaviourTextCandidate==null) return getScriptDefault();
        return botBehaviourTextCandidate;
    }

    /* Accessors. */

    public Collection<String> getBots() {
        // Read without the mutex, because resynchBotsList replaces the list rather than changing
        // it.
        return Collections.unmodifiableList(bots);
    }

    public BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT> getBotBehaviourApplied(String botName) {
        // Returns the stored object itself, so changes a caller makes to it show in this map.
        synchronized (mutex) {
            return behaviourByBotApplied.get(botName);
        }
    }

    public BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT> getBotBehaviourCandidate(String botName) {
        synchronized (mutex) {
            return behaviourByBotCandidate.get(botName);
        }
    }

    /**
     * Determines if two scripts with the same functional meaning (e.g. whitespace differs) will be considered the same
     */
    protected boolean areScriptsEquivalent(String script1, String script2) {
        if ((script1==null) || (script2==null)) return (script1==script2);
        if (script1.equals(script2)) return true;
        else if ((script1.replaceAll("\\s+", " ").trim()).equals(script2.replaceAll("\\s+", " ").trim())) return true;
        else return false;
    }

    //<editor-fold desc="Mutators.">
    
    /**
     * Sets the text being typed in for domain logic bot behaviour,
     * updates the reverted state, and recalculates the domain logic parsing.
     */
    public void setScriptCandidate(String text, Object proposerToken) {
        // Always stores the text, recomputes and notifies, even when the text is unchanged.
        setScriptCandidate(text, proposerToken, false, true);
    }
    
    public boolean setScriptCandidateIfDifferent(String text, Object proposerToken) {
        // Returns false, with no recompute and no notification, when the text is equivalent to the
        // current candidate.
        return setScriptCandidate(text, proposerToken, true, true);
    }
    
    /**
     * Restores a text and behaviour map exactly as given, without parsing or copying. isReverted
     * becomes true only when the restored text is not dirty against the applied one. When
     * sendUpdates is set, listeners get a null proposer token.
     */
    public void setScriptCandidateToPrevious(String oldText, Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> oldBehaviour, boolean sendUpdates) {
        botBehaviourTextCandidate = oldText;
        behaviourByBotCandidate = oldBehaviour;
        isReverted.set(!isDirty());
        if (sendUpdates) {
            for (BotChangeListener l : listeners) {
                l.onBehaviourChangeProposed(null);
            }
        }
    }

    /**
     * The text is stored and isReverted updated before recomputing. Listeners are notified in the
     * finally block even when parsing throws, after which the exception propagates. The candidate
     * text can then be a script that does not parse while the candidate map still holds the
     * previous result.
     */
    protected boolean setScriptCandidate(String text, Object proposerToken, boolean skipUpdateIfCurrent, boolean recompute) {
        if (skipUpdateIfCurrent && areScriptsEquivalent(text, botBehaviourTextCandidate)) return false;
        
        botBehaviourTextCandidate = text;
        isReverted.set(!isDirty());
        try {
            if (recompute) recomputeCandidate();
        } finally {
            for (BotChangeListener l : listeners) {
                l.onBehaviourChangeProposed(proposerToken);
            }
        }
        return true;
    }
    
    public boolean isDirty() {
        return dirty.get() || !areScriptsEquivalent(botBehaviourTextApplied, botBehaviourTextCandidate);
    }

    /**
     * True while the candidate matches what was applied. It starts true and is forced true by
     * apply and revert.
     */
    AtomicBoolean isReverted = new AtomicBoolean(true);
    public boolean isReverted() {
        return isReverted.get();
    }

    /**
     * Copy-on-write, so notification loops can run outside the mutex while listeners are added or
     * removed.
     */
    List<BotChangeListener> listeners = new CopyOnWriteArrayList<BotChangeListener>();
    public void addListener(BotChangeListener listener) {
        listeners.add(listener);
    }
    public boolean removeListener(BotChangeListener listener) {
        return listeners.remove(listener);
    }
    
    /**
     * Adds a bot to the set, configuring it with the last-applied behaviour if there is one.
     */
    public void addBot(String userId, boolean isBot, NodeId contactAddress, NodeRecord nodeRecord) {
        synchronized (mutex) {
            String niceName = userId;
            if (LOG.isLoggable(Level.FINE)) LOG.fine("control-tool detected new bot: userId="+userId+"; contactAddress="+contactAddress+"; isBot="+isBot+"; isAlreadyKnown="+configByBot.containsKey(userId));
    
            BotConfiguration config = new BotConfiguration(userId, niceName, isBot, contactAddress, nodeRecord);
            configByBot.put(userId, config);

            resynchBotsList();
            
            if (botBehaviourTextApplied != null) {
                LOG.info("Configuring new bot '"+userId+"' to use last-applied behaviour");
                Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> behaviours = computeBotBehaviourFrom(botBehaviourTextApplied);
                BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT> behaviour = behaviours.get(config.getBotId());
                if (behaviour != null) {
                    // Only this bot's applied entry changes; the other bots keep their earlier
                    // values, even where the recompute drew different random numbers for them.
                    behaviourByBotApplied.put(userId, behaviour);
                    
                    ((AbstractDmnControlClientSession)session).getBotPlumber().configureBot(config.getAddress(), behaviour);
                } else {
                    LOG.warning("Could not determine behaviour for new bot; ignoring "+userId);
                }
            }
        }
        LOG.fine("Notifying listener of new bot: bot="+userId+"; listeners="+listeners);
        for (BotChangeListener l : listeners) {
            l.onAdded(userId);
        }
        
    }

    /**
     * An unknown id is logged and returns without notifying anyone. The bot's entries in the
     * applied and candidate behaviour maps are left as they are.
     */
    public void removeBot(String userId) {
        synchronized (mutex) {
            BotConfiguration cfg = configByBot.remove(userId);
            if (cfg==null) {
                LOG.warning("removal of unknown bot "+userId);
                return;
            }
            LOG.info("control-tool detected removal of bot '"+userId+"' ("+cfg+")");
            resynchBotsList();
        }
        for (BotChangeListener l : listeners) {
            l.onRemoved(userId);
        }
    }
    
    /**
     * Sets the 'bots' field correctly & consistently.
     */
    private void resynchBotsList() {
        synchronized (mutex) {
            // A fresh list is built and assigned in one step, so views returned earlier by getBots
            // keep their old contents.
            List<String> newBotsList = new ArrayList<String>(configByBot.keySet());
            bots = newBotsList;
        }
    }

    /** Returns null if none on record for this bot */
    public BotConfiguration getBotConfiguration(String botId) {
        synchronized (mutex) {
            return configByBot.get(botId);
        }
    }

    /**
     * Copies the candidate text and a map of clone() copies of its behaviours into the applied
     * state, clears dirty, marks the state reverted and notifies listeners. Nothing is sent to
     * bots from this method.
     */
    public void setScriptCandidateAsApplied() {
        botBehaviourTextApplied = botBehaviourTextCandidate;
        behaviourByBotApplied = clone(behaviourByBotCandidate);
        dirty.set(false);
        isReverted.set(true);
        for (BotChangeListener l : listeners) {
            l.onBehaviourChangeApplied();
        }
    }
    
    /**
     * Keeps key order and calls clone() on each behaviour. CloneNotSupportedException is rethrown
     * as an unchecked exception.
     */
    protected Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> clone(Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> source) {
        Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> result = new LinkedHashMap<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>>();
        for (Map.Entry<String,BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> entry : source.entrySet()) {
            try {
                result.put(entry.getKey(), entry.getValue().clone());
            } catch (CloneNotSupportedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        return result;
    }

    public String getScriptDefault() {
        return INITIAL_CONFIGURATION_TEXT_SAMPLE;
    }
    
    /** Marks the configuration as dirty, whether or not the scripts differ. */
    public void markDirty() {
        dirty.set(true);
    }

    /**
     * Reverts the script-candidate to what the previously-applied behaviour is;
     * the applied behaviour is left unchanged.
     */
    public void revert() {
        String lastScriptApplied = getScriptApplied();
        if (lastScriptApplied == null)
            lastScriptApplied = getScriptDefault();
        
        setScriptCandidateToPrevious(lastScriptApplied, clone(behaviourByBotApplied), false);
        if (behaviourByBotCandidate.isEmpty()) recomputeCandidate();
        isReverted.set(true);

        for (BotChangeListener l : listeners) {
            l.onBehaviourChangeProposed(null);
        }
    }
    
    /**
     * Appends the given suffix to the bot candidate script (e.g. to add more settings)
     */
    public boolean appendToScriptAndRecompute(String suffix) {
        try {
            setScriptCandidate(getScriptCandidate() + suffix, null, false, true);
            return true;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Invalid modification (script updated but not applied, "
                    + "may be reverted soon): "+e, e);
            return false;
        }
    }
    
    public boolean appendToScriptWithoutRecompute(String suffix) {
        try {
            // The candidate map is not recomputed, so it reflects the text as it was before this
            // suffix.
            setScriptCandidate(getScriptCandidate() + suffix, null, false, false);
            return true;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Invalid modification (script updated but not applied): "+e, e);
            return false;
        }
    }

    /**
     * Gets the map of behaviour candidates, which may not yet being applied
     */
    public Map<String, BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT>> getBotBehaviourCandidateMap() {
        // Returns the live map rather than a copy. A later recompute assigns a new map, so this
        // reference stops tracking the candidate.
        return behaviourByBotCandidate;
    }
    
    /**
     * Gets the bot addresses in the order the bots were added.
     */
    public List<NodeId> getBotAddresses() {
        List<NodeId> result = new ArrayList<NodeId>();
        synchronized (mutex) {
            for (BotConfiguration cfg : configByBot.values()) result.add(cfg.getAddress());
        }
        return result;
    }

    /**
     * Returns null when the bot is unknown.
     */
    public NodeId getBotAddress(String botId) {
        synchronized (mutex) {
            BotConfiguration cfg = configByBot.get(botId);
            if (cfg==null) return null;
            return cfg.getAddress();
        }
    }
    
    /**
     * Gets a snapshot of the bot configurations in the order the bots were added.
     */
    public Collection<BotConfiguration> getBotConfigurations() {
        List<BotConfiguration> result = new ArrayList<BotConfiguration>();
        synchronized (mutex) {
            for (BotConfiguration cfg : configByBot.values()) result.add(cfg);
        }
        return result;
    }

    /**
     * Provisioning a node needs no change to the bot set.
     */
    @Override
    public void onNodeProvisioned(NodeRecord machine) {
    }

    @Override
    public void onNodeReleased(NodeRecord machine) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Control-tool BotSetConfiguration detected released node "+machine);
        // Every bot whose configuration address equals the node's address is removed.
        removeBotsAt(machine.getAddress());
    }

    @Override
    public void onNodeReverted(NodeRecord machine) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Control-tool BotSetConfiguration detected reverted node "+machine);
        removeBotsAt(machine.getAddress());
    }
    @Override
    public void onNodeRolledOut(NodeRecord machine) {
    }
    
    /**
     * Collects the matching ids under the mutex, then removes them one by one outside it. Each
     * removeBot takes the lock again and notifies listeners after releasing it.
     */
    private void removeBotsAt(NodeId nodeAddress) {
        ArrayList<String> delete = new ArrayList<String>();
        synchronized (mutex) {
            for (String bot : configByBot.keySet()) {
                BotConfiguration config = configByBot.get(bot);
                if (config.getAddress().equals(nodeAddress)) {
                    delete.add(bot);
                }
            }
        }
        for (String bot : delete) {
            removeBot(bot);
        }
    }
    
    //</editor-fold>
    
}

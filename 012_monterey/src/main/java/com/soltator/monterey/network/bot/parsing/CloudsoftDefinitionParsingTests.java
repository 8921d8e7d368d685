/*
 * Checks that the bot behaviour lexer and parser turn sample definition text into a tree with the
 * expected number of top-level children. Each test chains a string reader, a lexer, a token stream
 * and a parser. It then calls botBehaviourDefinitionList, takes the resulting tree and hands it to
 * assertTree. main runs the same two tests outside JUnit, each on a fresh instance.
 */
package com.soltator.monterey.network.bot.parsing;

import com.soltator.junit.annotations.ObsoleteTest;
import com.soltator.teststreams.ArthursSeat;
import com.soltator.util.Loggers;

import java.io.StringReader;
import java.util.logging.Logger;

import junit.framework.Assert;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.junit.Test;

@ArthursSeat
@ObsoleteTest
public class CloudsoftDefinitionParsingTests {

    private static final Logger LOG = Loggers.getLogger(CloudsoftDefinitionParsingTests.class);
    
    public static void main(String[] args) throws Exception {
        
        new CloudsoftDefinitionParsingTests().testBotBehaviourParsing();
        new CloudsoftDefinitionParsingTests().testBotBehaviourParsingVariance();
    }
    
    /**
     * Fails outright when the parse result is not a tree; otherwise it logs the tree text and
     * compares only the root's direct child count.
     */
    private void assertTree(Object list, int i) {
        if (list instanceof CommonTree) {
            LOG.info(((CommonTree)list).toStringTree());
            Assert.assertEquals(i, ((CommonTree)list).getChildCount());
        } else {
            Assert.fail("NOT A TREE: "+list);
        }

    }
    
    @Test
    public void testBotBehaviourParsing() throws Exception {
        // One bot block holds a peak setting and two segments, one named by a bare word and one by
        // a quoted string, and is followed by trailing text.
        BotBehaviourDefinitionLexer lexer = new BotBehaviourDefinitionLexer(new ANTLRReaderStream(new StringReader("bot bot.ny.1 { \n  peak=32;\n  segment stock001 {     weight+=1\n  }  segment \"Hello world\" { weight=0.01};}bot end")));
        BotBehaviourDefinitionParser parser = new BotBehaviourDefinitionParser(new CommonTokenStream(lexer));
        Object list = parser.botBehaviourDefinitionList().getTree();
        // The parser's tree for this input must have exactly two direct children under its root.
        assertTree(list, 2);
        LOG.info("done");
    }
    
    @Test
    public void testBotBehaviourParsingVariance() throws Exception {
        // A single bot block containing only a variance statement.
        BotBehaviourDefinitionLexer lexer = new BotBehaviourDefinitionLexer(new ANTLRReaderStream(new StringReader("bot bot.ny.1 { variance constant; }")));
        BotBehaviourDefinitionParser parser = new BotBehaviourDefinitionParser(new CommonTokenStream(lexer));
        Object list = parser.botBehaviourDefinitionList().getTree();
        // This input must give a root with exactly one direct child.
        assertTree(list, 1);
        LOG.info("done");
    }
}

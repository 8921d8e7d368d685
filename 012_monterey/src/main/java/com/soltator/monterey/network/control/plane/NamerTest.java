/*
 * Exercises Namer's naming through generateName and nodeRemoved, using one node, one location with
 * abbreviation myabbr, and the LPP type. Names take the form type, location abbreviation, number,
 * as in LPP.myabbr.0, with (ext) after the type for external nodes. The tests pin how the number
 * advances per node, and that a node's location and its internal or external flag cannot change
 * between calls.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NamerTest {

	private Namer namer;
	
	private NodeId nodeId;
	private MontereyActiveLocation loc;
	private Dmn1NodeType lpp;
	
	private String locAbbr = "myabbr"; 
	
	/**
	 * Runs before every test, so each test starts with a fresh Namer whose numbering begins at 0.
	 */
	@Before
	public void setUp() {
		namer = new Namer();
		nodeId = new FackNodeId("nodea");
		loc = new MontereyActiveLocationImpl(new MontereyLocationBuilder("locid").withAbbr(locAbbr).build(), CloudAccountIdImpl.NULL_ACCOUNT);
		lpp = Dmn1NodeType.LPP;
	}
	
	@Test
	public void testValueIncrementsOnNodeRemoved() {
		Assert.assertTrue(namer.generateName(nodeId, loc, lpp, false).endsWith("0"));
		// Once the node is removed, naming the same node again yields the next number instead of
		// reusing 0.
		namer.nodeRemoved(nodeId);
		Assert.assertTrue(namer.generateName(nodeId, loc, lpp, false).endsWith("1"));
	}
	
	@Test
	public void testGenerateSuffixValueRetained() {
		Assert.assertEquals("LPP."+locAbbr+".0", namer.generateName(nodeId, loc, lpp, false));
		// The same node keeps its number 0 when named again under another node type; only the type
		// prefix changes.
		Assert.assertEquals("M."+locAbbr+".0", namer.generateName(nodeId, loc, Dmn1NodeType.M, false));
	}
	
	@Test
	public void testValueIncrementsOnSubsequentCalls() {
		Assert.assertTrue(namer.generateName(nodeId, loc, lpp, false).endsWith("0"));
		// Each distinct node at the same location and type takes the next number: 0, then 1, then
		// 2.
		Assert.assertTrue(namer.generateName(new FackNodeId("nodeb"), loc, lpp, false).endsWith("1"));
		Assert.assertTrue(namer.generateName(new FackNodeId("nodec"), loc, lpp, false).endsWith("2"));
	}
	
	@Test
	public void testInternalSuffix() {
		String name = namer.generateName(nodeId, loc, lpp, false);
		Assert.assertEquals("LPP."+locAbbr+".0", name);
	}

	@Test
	public void testExternalSuffix() {
		String name = namer.generateName(nodeId, loc, lpp, true);
		Assert.assertEquals("LPP(ext)."+locAbbr+".0", name);
	}
	
	@Test
	public void testCannotChangeToExternal() {
		namer.generateName(nodeId, loc, lpp, false);
		try {
			namer.generateName(nodeId, loc, lpp, true);
			Assert.fail("Should not be able to switch from internal to external directly");
		} catch (IllegalStateException expectedHere) {
		}
	}

	@Test
	public void testCannotChangeToInternal() {
		namer.generateName(nodeId, loc, lpp, true);
		try {
			namer.generateName(nodeId, loc, lpp, false);
			Assert.fail("Should not be able to switch from external to internal directly");
		} catch (IllegalStateException expectedHere) {
		}
	}

	@Test
	public void testCannotChangeNodeLocation() {
		namer.generateName(nodeId, loc, lpp, true);
		try {
			// This location is built without an abbreviation, and the node was first named at loc,
			// so the call must throw.
			MontereyActiveLocation anotherLoc = new MontereyActiveLocationImpl(new MontereyLocationBuilder("anotherloc").build(), CloudAccountIdImpl.NULL_ACCOUNT);
			namer.generateName(nodeId, anotherLoc, lpp, true);
			Assert.fail("Should not be able to switch node location");
		} catch (IllegalStateException expectedHere) {
		}
	}
}

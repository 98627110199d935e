/*
 * Runs example chains through TestApp and checks how modules behave, using the trace of "unit:
 * outcome" entries that each Chain records. The cases are an operation module that finishes
 * inline, a module that forwards to its input collector and comes back, output collectors read
 * directly as content units, and a module whose input collector is absent. After a module returns,
 * the session's sub-context list must be empty again.
 */
package com.cyderex.units.module.rtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.core.SubContextManagerService;

import example.Main.Chain;
import example.TestApp;

import java.util.Arrays;

import org.junit.Test;

public class ModulesTest {

	@Test
	public void operationModuleRunsInline() throws Exception {
		// The step id comes first and every later string is a "name=value" input. Here the whole
		// module completes in one trace entry, so no forward happens.
		Chain chain = (Chain) TestApp.example().run("miOp", "miOp.a=5");
		assertEquals(Arrays.asList("miOp: done"), chain.trace);
		ModuleResultBean bean = (ModuleResultBean) chain.result;
		assertEquals("5", bean.get("result"));
		// The result bean reports the output collector that produced it ("omOut"), next to the
		// value passed in as miOp.a.
		assertEquals("omOut", bean.get("collectorId"));
	}

	@Test
	public void moduleGoesToItsInputCollectorAndBack() throws Exception {
		TestApp app = TestApp.example();
		Chain chain = (Chain) app.run("miPage", "miPage.a=7");
		// The order is the contract: the module forwards to pmIn, the output collector forwards
		// back to miPage, and only then does the chain go on to afterModule.
		assertEquals(Arrays.asList("miPage: forward.pmIn", "pmIn: success", "pmOut: forward.miPage", "miPage: ok",
				"afterModule: success"), chain.trace);
		SubContextManagerService scm = (SubContextManagerService) app.mgr.getService("_subContextManager");
		assertTrue("the sub-context is closed again", scm.getSubContexts(app.session).isEmpty());
		assertEquals("7", ((java.util.Map) chain.result).get("a"));
	}

	@Test
	public void collectorAsContentUnit() throws Exception {
		// A "unit/property" step returns the property's value itself rather than a Chain, so the
		// unprefixed input a=3 is what the collector hands back.
		assertEquals("3", TestApp.example().run("pmOut/result", "a=3"));
		assertEquals("pmOut", TestApp.example().run("pmOut/collectorId"));
	}

	@Test
	public void moduleWithoutInputCollector() throws Exception {
		Chain chain = (Chain) TestApp.example().run("miMissing");
		// With no input collector the module's outcome is null, and the chain stops there without
		// a result.
		assertEquals(Arrays.asList("miMissing: null"), chain.trace);
		assertNull(chain.result);
	}
}

/*
 * Checks the control flow units of the example app: a loop with next, end and break links, a
 * parameter collector with defaults, and jumps that keep a history in the session. Each run
 * returns a Chain whose trace records every unit with the link it followed. The get helper reads
 * the chain's result bean by property name through BeanHelper.
 */
package com.cyderex.units.controlflow.rtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.struts.actions.RedirectAction;

import example.Main.Chain;
import example.TestApp;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ControlFlowTest {

	private static Object get(Chain chain, String name) throws Exception {
		return BeanHelper.getBeanProperty(chain.result, name, null);
	}

	@Test
	public void loopOverAnArrayAndACount() throws Exception {
		TestApp app = TestApp.example();
		// With two entries, the loop follows its next link once per entry and its end link after
		// the last, leaving index at 2. An iteration count of 3 gives seven trace entries: three
		// loop and item pairs, then the end.
		Chain chain = (Chain) app.run("loop", "loop.array=a", "loop.array=b", "labels=x");
		assertEquals(Arrays.asList("loop: success.next", "item: success", "loop: success.next", "item: success",
				"loop: success.end"), chain.trace);
		assertEquals(Integer.valueOf(2), get(chain, "index"));
		chain = (Chain) app.run("loop", "loop.iterationCount=3");
		assertEquals(7, chain.trace.size());
		assertNull("the index is removed at the end", ((Map) chain.result).get("loop.currentIndex"));
	}

	@Test
	public void loopBreak() throws Exception {
		TestApp app = TestApp.example();
		// A true breakLoop input makes loopBreak follow its break link to broken.
		Chain chain = (Chain) app.run("loopBreak", "loopBreak.array=a", "loopBreak.breakLoop=true");
		assertEquals(Arrays.asList("loopBreak: success.break", "broken: success"), chain.trace);
		chain = (Chain) app.run("loop", "loop.array=a", "loop.breakLoop=true");
		// The plain loop has no break link, so it ends and records loopBroken in the result.
		assertEquals("without a break link the loop ends", Arrays.asList("loop: success.end"), chain.trace);
		assertEquals(Boolean.TRUE, get(chain, "loopBroken"));
		chain = (Chain) app.run("loopBreak", "loopBreak.array=a", "loopBreak.array=b", "loopBreak.array=c");
		assertEquals("IterationSize caps the loop", 3, chain.trace.size());
	}

	@Test
	public void parameterCollectorWithDefault() throws Exception {
		// A missing role takes its default, "guest", while a missing name, which has no default,
		// stays null.
		Chain chain = (Chain) TestApp.example().run("collect", "name=ann");
		assertEquals("ann", get(chain, "name"));
		assertEquals("guest", get(chain, "role"));
		chain = (Chain) TestApp.example().run("collect", "role=admin");
		assertEquals("admin", get(chain, "role"));
		assertNull(get(chain, "name"));
	}

	@Test
	public void jumpForwardThenBackward() throws Exception {
		TestApp app = TestApp.example();
		// A forward jump stores its history under session key h1.
		Chain chain = (Chain) app.run("jumpFwd", "topic=news");
		assertEquals(Arrays.asList("jumpFwd: forward.jumpTarget", "jumpTarget: success"), chain.trace);
		assertTrue("the history is in the session", app.session.containsKey("h1"));
		// Jumping back returns to jumpFwd and hands the answer on as reply.
		chain = (Chain) app.run("jumpBack", "answer=42");
		assertEquals(Arrays.asList("jumpBack: forward.jumpFwd", "jumpFwd: success"), chain.trace);
		assertEquals("42", get(chain, "reply"));
		assertFalse("the emptied history leaves the session", app.session.containsKey("h1"));
		// With the history now empty, jumpBack follows its plain success link.
		chain = (Chain) app.run("jumpBack");
		assertEquals(Arrays.asList("jumpBack: success"), chain.trace);
	}

	@Test
	public void jumpIgnoringHistoryAndToAnotherProject() throws Exception {
		TestApp app = TestApp.example();
		// jumpIgnore forwards without writing any history.
		Chain chain = (Chain) app.run("jumpIgnore");
		assertEquals("jumpIgnore: forward.jumpTarget", chain.trace.get(0));
		assertFalse(app.session.containsKey("h1"));
		// jumpOther goes through a redirect unit. It stores a RedirectInfo under ri1 with the
		// source unit and the cross-context topic parameter, and also records history under h1.
		chain = (Chain) app.run("jumpOther", "topic=t");
		assertEquals(Arrays.asList("jumpOther: forward.wr_redirect", "redirect to other.col (another project)"), chain.trace);
		RedirectAction.RedirectInfo ri = (RedirectAction.RedirectInfo) app.session.get("ri1");
		assertEquals("example.jumpOther", ri.getFrom());
		assertEquals("t", ri.getCrossContextParameters().get("topic"));
		assertTrue(app.session.containsKey("h1"));
	}
}

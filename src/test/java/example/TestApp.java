package example;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ContextFactory;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/** Runs steps through the example's start, on the example application or on one built in a folder. */
public class TestApp {

	public final RTXManager mgr;

	public final Map session = ContextFactory.createNewSessionContext();

	public TestApp(RTXManager mgr) {
		this.mgr = mgr;
	}

	public static TestApp example() throws Exception {
		return new TestApp(new RTXManager("example/app"));
	}

	/** An application in dir with one descriptor per {id, class, inner xml} triple. */
	public static TestApp build(File dir, String[][] units) throws Exception {
		for (int i = 0; i < units.length; i++) {
			FileUtils.writeStringToFile(new File(dir, "descr/" + units[i][0] + ".xml"), "<Unit id=\"" + units[i][0]
					+ "\" class=\"" + units[i][1] + "\">" + units[i][2] + "</Unit>", "UTF-8");
		}
		return new TestApp(new RTXManager(dir.getPath()));
	}

	public Object run(String... stepArgs) throws Exception {
		return Main.step(mgr, session, stepArgs);
	}
}

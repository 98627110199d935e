/*
 * Tests the graph units and the image crop and scale operations. Images are drawn on the fly at
 * 400 x 200, red on the left and blue on the right, so a pixel's color shows which source column
 * it came from. The run helper unwraps an operation's BLOB output and decodes it with ImageIO,
 * failing unless the step reported success. The graph tests read node keys, edges and the current
 * node's attribute from the unit's map.
 */
package com.cyderex.units.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cyderex.rtx.RTXBLOBData;

import example.Forms.Form;
import example.Main.Chain;
import example.TestApp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreUnitsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final TestApp app;

	public StoreUnitsTest() throws Exception {
		app = TestApp.example();
	}

	/** A 400 x 200 image: red on the left half, blue on the right one. */
	private String image(String name, String format) throws Exception {
		BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 200, 200);
		g.setColor(Color.BLUE);
		g.fillRect(200, 0, 200, 200);
		g.dispose();
		File file = tmp.newFile(name);
		ImageIO.write(img, format, file);
		// The "@" prefix makes the step input load this file.
		return "@" + file.getPath();
	}

	/** The image of an output of an operation step. */
	private BufferedImage run(String output, String... step) throws Exception {
		Map out = (Map) ((Chain) app.run(step)).result;
		assertEquals("success", out.get("resultCode"));
		// The stream is closed in the finally block even when ImageIO.read fails.
		InputStream in = ((RTXBLOBData) out.get(output)).openFileInputStream();
		try {
			return ImageIO.read(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Collects each node's "oid", in the order of the graph's data array.
	 */
	private static Object[] nodeKeys(Map graph) {
		Object[] data = (Object[]) graph.get("data");
		Object[] keys = new Object[data.length];
		for (int i = 0; i < data.length; i++) {
			keys[i] = ((Map) data[i]).get("oid");
		}
		return keys;
	}

	@Test
	public void graphOfRowsWithTheCurrentNodesAttribute() throws Exception {
		Map graph = (Map) app.run("categoryGraph/");
		assertArrayEquals(new Object[] { 1, 2, 3, 4, 5 }, nodeKeys(graph));
		assertEquals(3, graph.get("edgeSize"));
		// The TreeMap sorts the edge's entries so that the string compares the same whatever the
		// map's own order is.
		assertEquals("{edgeKey=2, key=4}", new TreeMap((Map) ((Object[]) graph.get("edge"))[1]).toString());
		// With no current node given the attribute comes from Books. Setting categoryOID=4 selects
		// Jazz instead.
		assertEquals("Books", app.run("categoryGraph/data[].categoryName"));
		assertEquals("Jazz", app.run("categoryGraph/data[].categoryName", "categoryGraph.current.categoryOID=4"));
	}

	@Test
	public void graphOfSessionObjectsWithTheCurrentNodesAttribute() throws Exception {
		app.run("addCartItems", "addCartItems.itemName=pen", "addCartItems.itemName=ink");
		// The second call's two items both relate to item 1, which gives the graph's 2 edges.
		app.run("addCartItems", "addCartItems.itemName=pad", "addCartItems.itemName=cap", "addCartItems.CartItem2Related.cartItemOID=1",
				"addCartItems.CartItem2Related.cartItemOID=1");
		Map graph = (Map) app.run("itemGraph/");
		assertArrayEquals(new Object[] { 1, 2, 3, 4 }, nodeKeys(graph));
		assertEquals(2, graph.get("edgeSize"));
		assertEquals("cap", app.run("itemGraph/data[].itemName", "itemGraph.current.cartItemOID=4"));
	}

	@Test
	public void cropToAreaAndTargetSize() throws Exception {
		// The area spans x 150 to 250, across the color boundary at x 200, and is scaled to 40 x
		// 20, 2.5 source pixels per target pixel. So x 2 maps to about 155 (red) and x 37 to about
		// 242 (blue).
		BufferedImage img = run("croppedImage", "cropImage", "cropImage.image=" + image("two.png", "png"), "cropImage.x=150",
				"cropImage.y=50", "cropImage.w=100", "cropImage.h=100", "cropImage.tw=40", "cropImage.th=20");
		assertEquals(40, img.getWidth());
		assertEquals(20, img.getHeight());
		assertEquals(Color.RED.getRGB(), img.getRGB(2, 10));
		assertEquals(Color.BLUE.getRGB(), img.getRGB(37, 10));
	}

	@Test
	public void cropFormShowsTheAreaAndCropsIt() throws Exception {
		// The preload input is a file URL, so the helper's "@" prefix is stripped off to get the
		// path.
		String url = "cropFormPreload=file://" + new File(image("form.png", "png").substring(1)).getAbsolutePath();
		Form form = (Form) app.run("cropForm/form", url);
		// For the 400 x 200 image the starting area is the centered 200 x 200 square (100,0 to
		// 300,200), and cropForm_sw is the image's width.
		assertEquals("100,0,300,200", form.bean.get("cropForm_area"));
		assertEquals("400", form.bean.get("cropForm_sw"));
		// The submitted area is 100 pixels wide, and x 10 and x 90 map to source x 160 (red) and x
		// 240 (blue).
		form = (Form) app.run("cropForm/submit", url, "cropForm_area=150,50,250,150");
		InputStream in = ((RTXBLOBData) form.passed.get("scaleImage.image")).openFileInputStream();
		try {
			BufferedImage img = ImageIO.read(in);
			assertEquals(100, img.getWidth());
			assertEquals(Color.RED.getRGB(), img.getRGB(10, 50));
			assertEquals(Color.BLUE.getRGB(), img.getRGB(90, 50));
		} finally {
			in.close();
		}
		assertEquals("success", ((Map) form.chain.result).get("resultCode"));
		// on an image wider than the area's ratio, the first area stays inside it and crops
		File wide = tmp.newFile("wide.png");
		ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", wide);
		url = "cropFormPreload=file://" + wide.getAbsolutePath();
		// On a 400 x 100 image the starting area shrinks to the centered 100 x 100 square.
		assertEquals("150,0,250,100", ((Form) app.run("cropForm/form", url)).bean.get("cropForm_area"));
		assertNotNull(((Form) app.run("cropForm/submit", url, "cropForm_area=150,0,250,100")).passed.get("scaleImage.image"));
	}

	/** One target side given: the other keeps the ratio of the area, which runs to the edges when its size is left out. */
	@Test
	public void cropWithOneTargetSide() throws Exception {
		// With no w and h the area runs from (300,100) to the image's edges, 100 x 100. th=50 then
		// gives a width of 50 at that 1:1 ratio.
		BufferedImage img = run("croppedImage", "cropImage", "cropImage.image=" + image("two.jpg", "jpg"), "cropImage.x=300",
				"cropImage.y=100", "cropImage.th=50");
		assertEquals(50, img.getWidth());
		assertEquals(50, img.getHeight());
		// A 200 x 50 area has a 4:1 ratio, so tw=100 gives a height of 25.
		img = run("croppedImage", "cropImage", "cropImage.image=" + image("wide.png", "png"), "cropImage.w=200", "cropImage.h=50",
				"cropImage.tw=100");
		assertEquals(100, img.getWidth());
		assertEquals(25, img.getHeight());
	}

	@Test
	public void scalePngAndJpeg() throws Exception {
		// height -1 keeps the 2:1 ratio: width 100 gives height 50.
		BufferedImage img = run("scaledImage", "scaleImage", "scaleImage.image=" + image("big.png", "png"), "scaleImage.width=100",
				"scaleImage.height=-1");
		assertEquals(100, img.getWidth());
		assertEquals(50, img.getHeight());
		// With fit=true the 400 x 200 image fits inside 60 x 60 at its own ratio, so it becomes 60
		// x 30.
		img = run("scaledImage", "scaleImage", "scaleImage.image=" + image("big.jpg", "jpg"), "scaleImage.width=60",
				"scaleImage.height=60", "scaleImage.fit=true");
		assertEquals(60, img.getWidth());
		assertEquals(30, img.getHeight());
		// Without fit, both sides are taken as given even though they change the ratio: 500 x 100.
		img = run("scaledImage", "scaleImage", "scaleImage.image=" + image("small.jpg", "jpg"), "scaleImage.width=500",
				"scaleImage.height=100");
		assertEquals(500, img.getWidth());
		assertEquals(100, img.getHeight());
		// a name without a format has no image writer: an error, not an empty image
		assertEquals("error", ((Map) ((Chain) app.run("scaleImage", "scaleImage.image=" + image("noext", "png"),
				"scaleImage.width=100", "scaleImage.height=-1")).result).get("resultCode"));
	}

	/** JPEG has no alpha: a PNG with a transparent half still gives a readable JPEG. */
	@Test
	public void scaleTransparentPngToJpeg() throws Exception {
		BufferedImage png = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = png.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		File file = tmp.newFile("half.png");
		ImageIO.write(png, "png", file);
		// Writing a JPEG from an image with an alpha channel still yields a 100 x 50 image that
		// can be read back.
		BufferedImage img = run("scaledImage", "scaleImage", "scaleImage.image=@" + file.getPath(), "scaleImage.width=100",
				"scaleImage.height=-1", "scaleImage.format=jpg");
		assertEquals(100, img.getWidth());
		assertEquals(50, img.getHeight());
	}
}

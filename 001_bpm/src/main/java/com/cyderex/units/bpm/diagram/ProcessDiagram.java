package com.cyderex.units.bpm.diagram;

import com.cyderex.units.bpm.localization.I18NUtils;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BPMElement;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Lane;
import com.cyderex.units.bpm.model.Process;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/**
 * The image of a process, optionally with the state of one of its instances: the pool and its
 * lanes, each activity at its graphic position in the process file (gr:x, gr:y, its top left
 * corner) drawn by its kind (task or subprocess, gateway, event, with its boundary events on its
 * border) and filled by the status of its instance, and the sequence flows between them, those
 * that the instance passed through highlighted. The layout is computed when the diagram is
 * created, so that its size and the area of each activity (ActivityInfo.getCoords) are known
 * before the image is drawn. The activities of a lane keep their relative positions; a lane is
 * moved down when it would overlap the lane above it.
 */
public class ProcessDiagram {

	private final Object processOid;

	private final Process processModel;

	/**
	 * Activity UUID to ActivityInfo, and each traversed FlowConnector to Boolean.TRUE.
	 */
	private final Map diagramData;

	private final DiagramConfiguration conf;

	/**
	 * The infos of the activities drawn, in the order of the lanes and their activities.
	 */
	private final List activityInfoList = new ArrayList();

	/**
	 * The area of each activity drawn, boundary events included, by its model.
	 */
	private final Map areas = new HashMap();

	/**
	 * The lanes drawn, each as { Lane, top, bottom }.
	 */
	private final List lanes = new ArrayList();

	private int width;

	private int height;

	public ProcessDiagram(Object processOid, Process processModel, Map diagramData, DiagramConfiguration conf) {
		this.processOid = processOid;
		this.processModel = processModel;
		this.diagramData = diagramData;
		this.conf = conf;
		for (Iterator i = processModel.getLanes().iterator(); i.hasNext();) {
			for (Iterator j = ((Lane) i.next()).getActivities().iterator(); j.hasNext();) {
				Object info = diagramData.get(((Activity) j.next()).getUUID());
				if (info instanceof ActivityInfo) {
					activityInfoList.add(info);
				}
			}
		}
		// entries added for activities outside the lanes' lists (the sources of passed connectors)
		for (Iterator i = diagramData.values().iterator(); i.hasNext();) {
			Object info = i.next();
			if (info instanceof ActivityInfo && !activityInfoList.contains(info)) {
				activityInfoList.add(info);
			}
		}
		Graphics2D gr = createGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
		try {
			layout(gr);
		} finally {
			gr.dispose();
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Process getProcessModel() {
		return processModel;
	}

	public Object getProcessOid() {
		return processOid;
	}

	public List getActivityInfoList() {
		return activityInfoList;
	}

	/**
	 * Writes the image in the format (png, jpg, bmp or gif).
	 */
	public void computeImage(OutputStream out, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = createGraphics(image);
		try {
			gr.setColor(conf.getBackgroundColor());
			gr.fillRect(0, 0, width, height);
			drawPool(gr);
			for (Iterator i = processModel.getDiagramFlowConnectors().iterator(); i.hasNext();) {
				drawFlowConnector(gr, (FlowConnector) i.next());
			}
			for (Iterator i = activityInfoList.iterator(); i.hasNext();) {
				drawActivity(gr, (ActivityInfo) i.next());
			}
		} finally {
			gr.dispose();
		}
		if (!ImageIO.write(image, StringUtils.lowerCase(format), out)) {
			throw new IOException("No image writer for the format '" + format + "'");
		}
	}

	private static Graphics2D createGraphics(BufferedImage image) {
		Graphics2D gr = image.createGraphics();
		gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return gr;
	}

	/**
	 * Places the lanes one below the other and the activities of each in it, and sets the areas of
	 * the activities and the size of the image.
	 */
	private void layout(Graphics2D gr) {
		int left = conf.getMargin() + 2 * conf.getHeaderWidth() + conf.getLanePadding();
		int minX = Integer.MAX_VALUE;
		Map sizes = new HashMap();
		for (Iterator i = activityInfoList.iterator(); i.hasNext();) {
			ActivityInfo info = (ActivityInfo) i.next();
			Rectangle size = getSize(info.getModel(), gr);
			sizes.put(info, size);
			minX = Math.min(minX, info.getModel().getX() + Math.min(0, (size.width - getTextWidth(info, gr)) / 2));
		}
		int dx = minX == Integer.MAX_VALUE ? 0 : left - minX;
		int right = left;
		int top = conf.getMargin();
		for (Iterator i = processModel.getLanes().iterator(); i.hasNext();) {
			Lane lane = (Lane) i.next();
			List laneInfos = new ArrayList();
			int minY = Integer.MAX_VALUE;
			for (Iterator j = activityInfoList.iterator(); j.hasNext();) {
				ActivityInfo info = (ActivityInfo) j.next();
				if (info.getModel().getLane() == lane) {
					laneInfos.add(info);
					minY = Math.min(minY, info.getModel().getY());
				}
			}
			int dy = top + conf.getLanePadding() - minY;
			int bottom = top + DiagramHelper.getWidthInPixels(getName(lane), conf.getHeaderFont(), gr) + 2 * conf.getTextPadding();
			for (Iterator j = laneInfos.iterator(); j.hasNext();) {
				ActivityInfo info = (ActivityInfo) j.next();
				Activity activity = info.getModel();
				Rectangle area = (Rectangle) sizes.get(info);
				area.setLocation(activity.getX() + dx, activity.getY() + dy);
				areas.put(activity, area);
				info.setCoords(area.x, area.y, area.width, area.height);
				int b = conf.getBoundaryEventSize();
				for (int k = 0; k < activity.getBoundaryEvents().size(); k++) {
					areas.put(activity.getBoundaryEvents().get(k), new Rectangle(area.x + area.width - (k + 1) * (b + 4), area.y + area.height - b / 2, b, b));
				}
				bottom = Math.max(bottom, getTextTop(info) + getTextHeight(info, gr) + conf.getLanePadding());
				right = Math.max(right, Math.max(area.x + area.width, area.x + (area.width + getTextWidth(info, gr)) / 2));
			}
			lanes.add(new Object[] { lane, new Integer(top), new Integer(bottom) });
			top = bottom;
		}
		// the pool is at least as high as the process name
		int poolBottom = conf.getMargin() + DiagramHelper.getWidthInPixels(getName(processModel), conf.getHeaderFont(), gr) + 2 * conf.getTextPadding();
		if (!lanes.isEmpty() && top < poolBottom) {
			((Object[]) lanes.get(lanes.size() - 1))[2] = new Integer(poolBottom);
		}
		width = right + conf.getLanePadding() + conf.getMargin();
		height = Math.max(top, poolBottom) + conf.getMargin();
	}

	/**
	 * The size of the activity's shape: a task or subprocess fits its wrapped name.
	 */
	private Rectangle getSize(Activity activity, Graphics2D gr) {
		if (isTask(activity)) {
			String name = getName(activity);
			return new Rectangle(Math.max(conf.getTaskMinWidth(), DiagramHelper.getRowMaxWidthInPixels(name, conf.getNameFont(), conf, gr) + 2 * conf.getTextPadding()),
					Math.max(conf.getTaskMinHeight(), DiagramHelper.getWrappedHeight(name, conf.getNameFont(), conf, gr) + 2 * conf.getTextPadding()));
		}
		int size = activity.isGateway() ? conf.getGatewaySize() : conf.getEventSize();
		return new Rectangle(size, size);
	}

	private static boolean isTask(Activity activity) {
		return "task".equals(activity.getType()) || "subprocess".equals(activity.getType());
	}

	/**
	 * The name of a process, lane or activity, localized when the process is.
	 */
	private String getName(BPMElement element) {
		String name = element.getName();
		return processModel.isLocalized() ? I18NUtils.localize(name, null, processModel.getManager()) : name;
	}

	/**
	 * The lines below an activity's shape, each as { text, font }: the wrapped name (but for a task,
	 * which holds it), then the status of its instance and its time, and the user.
	 */
	private List getTextLines(ActivityInfo info) {
		List lines = new ArrayList();
		if (!isTask(info.getModel())) {
			String[] rows = StringUtils.split(WordUtils.wrap(getName(info.getModel()), 25), "\n");
			for (int i = 0; rows != null && i < rows.length; i++) {
				lines.add(new Object[] { rows[i], conf.getNameFont() });
			}
		}
		String status = DiagramHelper.getStatusString(info);
		if (!StringUtils.isBlank(status)) {
			lines.add(new Object[] { status, conf.getStatusFont() });
			lines.add(new Object[] { DiagramHelper.getTimestamp(info), conf.getStatusFont() });
		}
		String user = DiagramHelper.getUserString(info);
		if (user != null) {
			lines.add(new Object[] { user, conf.getStatusFont() });
		}
		return lines;
	}

	private int getTextTop(ActivityInfo info) {
		Rectangle area = (Rectangle) areas.get(info.getModel());
		return area.y + area.height + (info.getModel().getBoundaryEvents().isEmpty() ? 2 : conf.getBoundaryEventSize() / 2 + 2);
	}

	private int getTextHeight(ActivityInfo info, Graphics2D gr) {
		int textHeight = 0;
		for (Iterator i = getTextLines(info).iterator(); i.hasNext();) {
			textHeight += DiagramHelper.getHeightInPixels((Font) ((Object[]) i.next())[1], gr);
		}
		return textHeight;
	}

	private int getTextWidth(ActivityInfo info, Graphics2D gr) {
		int textWidth = 0;
		for (Iterator i = getTextLines(info).iterator(); i.hasNext();) {
			Object[] line = (Object[]) i.next();
			textWidth = Math.max(textWidth, DiagramHelper.getWidthInPixels((String) line[0], (Font) line[1], gr));
		}
		return textWidth;
	}

	/**
	 * The pool with the process name in its header, and each lane with its name in its header.
	 */
	private void drawPool(Graphics2D gr) {
		if (lanes.isEmpty()) {
			return;
		}
		int x = conf.getMargin();
		int w = width - 2 * conf.getMargin();
		int h = conf.getHeaderWidth();
		int top = ((Integer) ((Object[]) lanes.get(0))[1]).intValue();
		int bottom = ((Integer) ((Object[]) lanes.get(lanes.size() - 1))[2]).intValue();
		gr.setStroke(new BasicStroke(1.5f));
		fillAndDraw(gr, new Rectangle(x, top, h, bottom - top), conf.getHeaderColor());
		drawUpwards(gr, getName(processModel), x, top, h, bottom - top);
		for (Iterator i = lanes.iterator(); i.hasNext();) {
			Object[] lane = (Object[]) i.next();
			int laneTop = ((Integer) lane[1]).intValue();
			int laneHeight = ((Integer) lane[2]).intValue() - laneTop;
			gr.setStroke(new BasicStroke(1f));
			fillAndDraw(gr, new Rectangle(x + h, laneTop, h, laneHeight), conf.getHeaderColor());
			gr.setColor(conf.getLineColor());
			gr.drawRect(x + 2 * h, laneTop, w - 2 * h, laneHeight);
			drawUpwards(gr, getName((Lane) lane[0]), x + h, laneTop, h, laneHeight);
		}
		gr.setStroke(new BasicStroke(1.5f));
		gr.drawRect(x, top, w, bottom - top);
	}

	/**
	 * Writes the text upwards, centred in the box.
	 */
	private void drawUpwards(Graphics2D gr, String text, int x, int y, int w, int h) {
		Graphics2D g = (Graphics2D) gr.create();
		try {
			g.translate(x + w / 2, y + h / 2);
			g.rotate(-Math.PI / 2);
			g.setFont(conf.getHeaderFont());
			g.setColor(conf.getTextColor());
			FontMetrics metrics = g.getFontMetrics();
			g.drawString(StringUtils.defaultString(text), -DiagramHelper.getWidthInPixels(text, conf.getHeaderFont(), g) / 2,
					(metrics.getAscent() - metrics.getDescent()) / 2);
		} finally {
			g.dispose();
		}
	}

	/**
	 * A connector between two drawn activities, with an arrow at its target and its name: to a
	 * target to the right and above or below, it goes right, then up or down into the target;
	 * otherwise straight from border to border.
	 */
	private void drawFlowConnector(Graphics2D gr, FlowConnector fc) {
		Rectangle source = (Rectangle) areas.get(fc.getSource());
		Rectangle target = (Rectangle) areas.get(fc.getTarget());
		if (source == null || target == null) {
			return;
		}
		Point sc = new Point((int) source.getCenterX(), (int) source.getCenterY());
		Point tc = new Point((int) target.getCenterX(), (int) target.getCenterY());
		Polygon line = new Polygon();
		// a level line runs at the centre of the end that is not a task (either end's, if both are)
		int y = isTask(fc.getTarget()) ? sc.y : tc.y;
		boolean level = (y == sc.y || isTask(fc.getSource())) && y >= source.y && y <= source.y + source.height
				&& y >= target.y && y <= target.y + target.height;
		if (tc.x > source.x + source.width && Math.abs(tc.y - sc.y) > target.height / 2) {
			line.addPoint(source.x + source.width, sc.y);
			line.addPoint(tc.x, sc.y);
			line.addPoint(tc.x, sc.y < tc.y ? target.y : target.y + target.height);
		} else if (target.x > source.x + source.width && level) {
			line.addPoint(source.x + source.width, y);
			line.addPoint(target.x, y);
		} else {
			Point from = getBorderPoint(fc.getSource(), source, tc);
			Point to = getBorderPoint(fc.getTarget(), target, sc);
			line.addPoint(from.x, from.y);
			line.addPoint(to.x, to.y);
		}
		boolean traversed = Boolean.TRUE.equals(diagramData.get(fc));
		gr.setColor(traversed ? conf.getTraversedColor() : conf.getLineColor());
		gr.setStroke(new BasicStroke(traversed ? 2.5f : 1f));
		gr.drawPolyline(line.xpoints, line.ypoints, line.npoints);
		int n = line.npoints;
		double angle = Math.atan2(line.ypoints[n - 1] - line.ypoints[n - 2], line.xpoints[n - 1] - line.xpoints[n - 2]);
		Polygon arrow = new Polygon();
		arrow.addPoint(line.xpoints[n - 1], line.ypoints[n - 1]);
		arrow.addPoint((int) Math.round(line.xpoints[n - 1] - conf.getArrowSize() * Math.cos(angle - 0.4)),
				(int) Math.round(line.ypoints[n - 1] - conf.getArrowSize() * Math.sin(angle - 0.4)));
		arrow.addPoint((int) Math.round(line.xpoints[n - 1] - conf.getArrowSize() * Math.cos(angle + 0.4)),
				(int) Math.round(line.ypoints[n - 1] - conf.getArrowSize() * Math.sin(angle + 0.4)));
		gr.fillPolygon(arrow);
		if (!StringUtils.isBlank(fc.getName())) {
			gr.setFont(conf.getStatusFont());
			gr.drawString(getName(fc), (line.xpoints[0] + line.xpoints[1]) / 2 - DiagramHelper.getWidthInPixels(getName(fc), conf.getStatusFont(), gr) / 2,
					(line.ypoints[0] + line.ypoints[1]) / 2 - 3);
		}
	}

	/**
	 * The point of the activity's outline on the way from its centre to the point.
	 */
	private static Point getBorderPoint(Activity activity, Rectangle area, Point towards) {
		double dx = towards.x - area.getCenterX();
		double dy = towards.y - area.getCenterY();
		double hw = area.width / 2.0;
		double hh = area.height / 2.0;
		if (dx == 0 && dy == 0) {
			return towards;
		}
		double s;
		if (isTask(activity)) {
			s = 1 / Math.max(Math.abs(dx) / hw, Math.abs(dy) / hh);
		} else if (activity.isGateway()) {
			s = 1 / (Math.abs(dx) / hw + Math.abs(dy) / hh);
		} else {
			s = hw / Math.sqrt(dx * dx + dy * dy);
		}
		return new Point((int) Math.round(area.getCenterX() + s * dx), (int) Math.round(area.getCenterY() + s * dy));
	}

	/**
	 * The activity's shape filled by the status of its instance, its marks, its boundary events,
	 * and the lines below it.
	 */
	private void drawActivity(Graphics2D gr, ActivityInfo info) {
		Activity activity = info.getModel();
		Rectangle a = (Rectangle) areas.get(activity);
		if (a == null) {
			return;
		}
		Color fill = conf.getStatusColor(info.getStatus());
		gr.setStroke(new BasicStroke(1.5f));
		String type = activity.getType();
		if (isTask(activity)) {
			fillAndDraw(gr, new RoundRectangle2D.Double(a.x, a.y, a.width, a.height, 12, 12), fill);
			if ("subprocess".equals(type)) {
				int m = 12;
				gr.drawRect(a.x + (a.width - m) / 2, a.y + a.height - m - 2, m, m);
				drawCross(gr, a.x + a.width / 2, a.y + a.height - m / 2 - 2, m / 2 - 2, false);
			}
			String[] rows = StringUtils.split(WordUtils.wrap(getName(activity), 25), "\n");
			int textHeight = DiagramHelper.getWrappedHeight(getName(activity), conf.getNameFont(), conf, gr);
			List lines = new ArrayList();
			for (int i = 0; rows != null && i < rows.length; i++) {
				lines.add(new Object[] { rows[i], conf.getNameFont() });
			}
			drawLines(gr, lines, a.x + a.width / 2, a.y + (a.height - textHeight) / 2);
		} else if (activity.isGateway()) {
			Polygon diamond = new Polygon(new int[] { a.x + a.width / 2, a.x + a.width, a.x + a.width / 2, a.x }, new int[] { a.y,
					a.y + a.height / 2, a.y + a.height, a.y + a.height / 2 }, 4);
			fillAndDraw(gr, diamond, fill);
			int cx = a.x + a.width / 2;
			int cy = a.y + a.height / 2;
			gr.setStroke(new BasicStroke(3f));
			if ("exclusivegateway".equals(type) || "complexgateway".equals(type)) {
				drawCross(gr, cx, cy, a.width / 6, true);
			}
			if ("parallelgateway".equals(type) || "complexgateway".equals(type)) {
				drawCross(gr, cx, cy, a.width / 5, false);
			}
			if ("inclusivegateway".equals(type) || "exclusiveeventgateway".equals(type)) {
				gr.setStroke(new BasicStroke("inclusivegateway".equals(type) ? 3f : 1f));
				gr.draw(new Ellipse2D.Double(cx - a.width / 5.0, cy - a.height / 5.0, 2 * a.width / 5.0, 2 * a.height / 5.0));
			}
		} else {
			gr.setStroke(new BasicStroke(activity.isEndEvent() ? 3.5f : 1.5f));
			drawEvent(gr, a, fill, !activity.isStartEvent() && !activity.isEndEvent());
			if (type != null && type.endsWith("timer")) {
				drawClock(gr, a);
			}
		}
		gr.setStroke(new BasicStroke(1.5f));
		for (Iterator i = activity.getBoundaryEvents().iterator(); i.hasNext();) {
			Activity event = (Activity) i.next();
			Rectangle b = (Rectangle) areas.get(event);
			drawEvent(gr, b, Color.WHITE, true);
			if (event.getType() != null && event.getType().endsWith("timer")) {
				drawClock(gr, b);
			}
		}
		drawLines(gr, getTextLines(info), a.x + a.width / 2, getTextTop(info));
	}

	/**
	 * An event's circle, doubled for an intermediate event.
	 */
	private void drawEvent(Graphics2D gr, Rectangle a, Color fill, boolean intermediate) {
		fillAndDraw(gr, new Ellipse2D.Double(a.x, a.y, a.width, a.height), fill);
		if (intermediate) {
			gr.setStroke(new BasicStroke(1f));
			gr.draw(new Ellipse2D.Double(a.x + 3, a.y + 3, a.width - 6, a.height - 6));
		}
	}

	/**
	 * A clock face in an event (a timer).
	 */
	private void drawClock(Graphics2D gr, Rectangle a) {
		double r = a.width / 2.0 - 6;
		int cx = a.x + a.width / 2;
		int cy = a.y + a.height / 2;
		gr.setStroke(new BasicStroke(1f));
		gr.draw(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));
		gr.drawLine(cx, cy, cx, (int) (cy - r + 2));
		gr.drawLine(cx, cy, (int) (cx + r / 2), cy);
	}

	/**
	 * A plus, or an X when diagonal, of the half size around the centre.
	 */
	private static void drawCross(Graphics2D gr, int cx, int cy, int half, boolean diagonal) {
		if (diagonal) {
			gr.drawLine(cx - half, cy - half, cx + half, cy + half);
			gr.drawLine(cx - half, cy + half, cx + half, cy - half);
		} else {
			gr.drawLine(cx - half, cy, cx + half, cy);
			gr.drawLine(cx, cy - half, cx, cy + half);
		}
	}

	private void fillAndDraw(Graphics2D gr, Shape shape, Color fill) {
		gr.setColor(fill);
		gr.fill(shape);
		gr.setColor(conf.getLineColor());
		gr.draw(shape);
	}

	/**
	 * Writes the lines ({ text, font }) centred on x, from the top down.
	 */
	private void drawLines(Graphics2D gr, List lines, int x, int top) {
		gr.setColor(conf.getTextColor());
		int y = top;
		for (Iterator i = lines.iterator(); i.hasNext();) {
			Object[] line = (Object[]) i.next();
			Font font = (Font) line[1];
			FontMetrics metrics = gr.getFontMetrics(font);
			gr.setFont(font);
			gr.drawString((String) line[0], x - DiagramHelper.getWidthInPixels((String) line[0], font, gr) / 2, y + metrics.getAscent());
			y += DiagramHelper.getHeightInPixels(font, gr);
		}
	}
}

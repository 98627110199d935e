package com.cyderex.units.bpm.diagram;

import java.awt.Color;
import java.awt.Font;

/**
 * Fonts, colours and sizes (in pixels) of process diagrams.
 */
public class DiagramConfiguration {

	private final Font nameFont = new Font("SansSerif", Font.PLAIN, 11);

	private final Font headerFont = new Font("SansSerif", Font.BOLD, 12);

	private final Font statusFont = new Font("SansSerif", Font.ITALIC, 10);

	/**
	 * Font of the names of activities.
	 */
	public Font getNameFont() {
		return nameFont;
	}

	/**
	 * Font of the names of the process and its lanes, written upwards in their headers.
	 */
	public Font getHeaderFont() {
		return headerFont;
	}

	/**
	 * Font of the status and user lines of an instance's activities, and of connector labels.
	 */
	public Font getStatusFont() {
		return statusFont;
	}

	/**
	 * Blank space around the pool.
	 */
	public int getMargin() {
		return 10;
	}

	/**
	 * Width of the header column of the pool, and of each lane.
	 */
	public int getHeaderWidth() {
		return 24;
	}

	/**
	 * Space between a lane's border and its activities.
	 */
	public int getLanePadding() {
		return 20;
	}

	/**
	 * Space between a task's border and its name.
	 */
	public int getTextPadding() {
		return 6;
	}

	public int getTaskMinWidth() {
		return 90;
	}

	public int getTaskMinHeight() {
		return 44;
	}

	/**
	 * Diameter of an event.
	 */
	public int getEventSize() {
		return 30;
	}

	/**
	 * Diameter of a boundary event on the border of its activity.
	 */
	public int getBoundaryEventSize() {
		return 18;
	}

	/**
	 * Width and height of a gateway's diamond.
	 */
	public int getGatewaySize() {
		return 40;
	}

	public int getArrowSize() {
		return 8;
	}

	public Color getBackgroundColor() {
		return Color.WHITE;
	}

	public Color getLineColor() {
		return new Color(60, 60, 60);
	}

	public Color getTextColor() {
		return Color.BLACK;
	}

	public Color getHeaderColor() {
		return new Color(230, 236, 245);
	}

	/**
	 * Colour of the connectors that an instance has passed through.
	 */
	public Color getTraversedColor() {
		return new Color(20, 90, 200);
	}

	/**
	 * Fill of an activity whose instance has the status (ready, active, completed, aborted,
	 * cancelled); white for an activity without instance.
	 */
	public Color getStatusColor(String status) {
		if ("ready".equals(status)) {
			return new Color(255, 240, 150);
		} else if ("active".equals(status)) {
			return new Color(255, 200, 120);
		} else if ("completed".equals(status)) {
			return new Color(190, 235, 180);
		} else if ("aborted".equals(status)) {
			return new Color(245, 170, 170);
		} else if ("cancelled".equals(status)) {
			return new Color(210, 210, 210);
		}
		return Color.WHITE;
	}
}

package com.cyderex.units.bpm.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * A role of the roles file (or, for a lane without roles, the lane itself): the group of users
 * that performs the activities of its lanes, with the test users created for it.
 */
public class Role {

	/** A test user of the role (TestUser element). */
	public static class TestUser {
		public final String name;
		public final String password;
		public final String email;

		TestUser(Element element) {
			this.name = element.attributeValue("name");
			this.password = element.attributeValue("password", name);
			this.email = element.attributeValue("email");
		}
	}

	private final String uuid;
	private final String name;
	private final List testUsers = new ArrayList();

	public Role(Element element) {
		this.uuid = element.attributeValue("uuid");
		this.name = element.attributeValue("name");
		for (Iterator it = element.elementIterator("TestUser"); it.hasNext();) {
			testUsers.add(new TestUser((Element) it.next()));
		}
	}

	public String getUUID() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public List getTestUsers() {
		return Collections.unmodifiableList(testUsers);
	}

	public String toString() {
		return new StringBuffer(String.valueOf(name)).append("[uuid:").append(uuid).append("]").toString();
	}
}

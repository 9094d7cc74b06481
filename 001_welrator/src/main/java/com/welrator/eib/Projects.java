/*
 * Keeps Project objects in a list in insertion order, addressed by index. Getting or removing at
 * an out-of-range index throws, and getProjects returns an iterator over the list itself.
 */
package com.welrator.eib;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class Projects {

	private List projects;

	public Projects() {
		this.projects = new LinkedList();
	}

	public void addProject(Project prj) {
		projects.add(prj);
	}

	public int getProjectsCount() {
		return projects.size();
	}

	public Project getProject(int index) {
		return (Project) projects.get(index);
	}

	public Project removeProject(int index) {
		return (Project) projects.remove(index);
	}

	public ListIterator getProjects() {
		return projects.listIterator();
	}
}

package com.talrarex.util;

import org.springframework.core.Ordered;

/**
 * One tab of the user's main menu: the path it leads to, its shown name and its place in the menu
 * (ShowMenuAction sorts the tabs with Spring's OrderComparator).
 */
public class MenuData implements Ordered {
	private final String link;
	private final String name;
	private final int order;

	public MenuData(String link, String name, int order) {
		this.link = link;
		this.name = name;
		this.order = order;
	}

	public String getLink() {
		return link;
	}

	public String getName() {
		return name;
	}

	@Override
	public int getOrder() {
		return order;
	}
}

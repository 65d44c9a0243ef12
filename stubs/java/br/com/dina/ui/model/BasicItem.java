/* Stand-in for UITableView's BasicItem: a row with a title and a subtitle. */
package br.com.dina.ui.model;

public class BasicItem {

	private final String title;
	private final String subtitle;

	public BasicItem(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}
}

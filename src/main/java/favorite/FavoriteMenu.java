/*
 * Carries one app menu's data as plain strings, each with a getter and a setter: the id, the
 * display name, iconName and iconNameQuick, the favourite flag, the parent-screen value and the
 * description text. Nothing is checked, trimmed or converted, so every value comes back exactly as
 * it was set.
 */
package favorite;

/**
 * One menu of the app: its key, name, icons, favourite flag, parent screen and spoken description.
 */
public class FavoriteMenu {

	private String menuId;
	private String menuName;
	private String iconName;
	private String iconNameQuick;
	/**
	 * Kept as the raw string. Unlike Notice.isNotice, nothing here turns it into a boolean, so
	 * callers compare the text themselves.
	 */
	private String userFavorite;
	private String useParents;
	private String contentDescription;

	public String getMenuId() {
		return menuId;
	}

	public String getMenuName() {
		return menuName;
	}

	public String getIconName() {
		return iconName;
	}

	public String getIconNameQuick() {
		return iconNameQuick;
	}

	public String getUserFavorite() {
		return userFavorite;
	}

	public String getUseParents() {
		return useParents;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public void setIconNameQuick(String iconNameQuick) {
		this.iconNameQuick = iconNameQuick;
	}

	public void setUserFavorite(String userFavorite) {
		this.userFavorite = userFavorite;
	}

	public void setUseParents(String useParents) {
		this.useParents = useParents;
	}

	public void setContentDescription(String contentDescription) {
		this.contentDescription = contentDescription;
	}
}

package zentabex.lv.duraks;

/** The signed-in player, as GameSocket authorises with it. */
public class User {
	public long id;
	public String name;
	public String surname;
	public String imageIcon;

	public User(long id, String name, String surname, String imageIcon) {
		this.id = id;
		this.name = name;
		this.surname = surname;
		this.imageIcon = imageIcon;
	}
}

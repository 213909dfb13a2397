package zentabex.lv.duraks;

/** A player seated at a game: the name and the avatar's URL that the lobby shows. */
public class GameMember {
	public String name;
	public String icon;

	public GameMember(String name, String icon) {
		this.name = name;
		this.icon = icon;
	}
}

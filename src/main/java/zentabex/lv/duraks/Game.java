/*
 * Holds one game's settings and members as public fields. The constructor sets most of them and
 * keeps the given members list itself, not a copy. memberCount, owner, needPlayers and imageReset
 * keep their defaults until assigned directly.
 */
package zentabex.lv.duraks;

import java.util.ArrayList;

public class Game {
	public long id;
	public boolean vip;
	public int count=0;
	public boolean w52=false;
	public boolean priv=false;
	public int skin=0;
	public int memberCount;
	public boolean pass=false;
	public ArrayList<GameMember> members = new ArrayList<GameMember>();
	public int owner;
	public int needPlayers;
	public boolean imageReset;

	public Game(long id, boolean isVip, int count, boolean is52, boolean isPriv, int tableSkin,boolean hasPass,
			ArrayList<GameMember> members) {
		this.id = id;
		this.vip = isVip;
		this.count = count;
		this.w52 = is52;
		this.priv = isPriv;
		this.skin = tableSkin;
		this.pass = hasPass;
		this.members = members;
	}
}

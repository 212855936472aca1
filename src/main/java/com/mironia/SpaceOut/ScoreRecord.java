/*
 * Holds one stored score entry and compares it with candidate field values, treating two null
 * strings as equal.
 */
package com.mironia.SpaceOut;

final class ScoreRecord {
	public String profile, mode;
	public long seed;
	public int level;
	public String playerName;
	public String checksum;
	private ScoreManager owner;

	public ScoreRecord(ScoreManager s, String p, String m, long d, int l, String n, String c) {
		owner = s;
		profile = p;
		mode = m;
		seed = d;
		level = l;
		playerName = n;
		checksum = c;
	}

	private static boolean equalsNullable(String a, String b) {
		// A null matches only another null, and a non-null string is compared with equals.
		if (a != null)
			return a.equals(b);
		else
			return b == null;
	}

	public final boolean matches(String p, String m, long d, int l, String n, String c) {
		// strings may be null
		return equalsNullable(p, profile) && equalsNullable(m, mode) && seed == d && level == l && equalsNullable(playerName, n) && equalsNullable(checksum, c);
	}
}

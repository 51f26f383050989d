/**
 * Holds one name and its score for a level's high-score table.
 */
public class ScoreEntry {
	String name;
	int score;

	public ScoreEntry(String name, int score) {
		this.name = name;
		this.score = score;
	}
}

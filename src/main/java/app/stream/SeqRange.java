/*
 * Plain holder for a count plus a start and end value.
 */
package app.stream;

public class SeqRange {
	public int count;
	public int start;
	public int end;
}

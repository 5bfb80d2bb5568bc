package com.fenvavio.dsfdebug.peripheral.model.data;

/**
 * An ordered list of name segments, joined with periods to form a debug engine expression.
 */
public class PeripheralPath {
	private String[] segments = null;

	/**
	 * Constructor for empty path object
	 */
	public PeripheralPath() {
		segments = new String[0];
	}

	/**
	 * Merges the segments of paths togethers. No checking for validity is
	 * done. The segments of the new object will be the combined segments of
	 * both paths. If either path is null, it is treated as a path with no
	 * segments.
	 */
	public PeripheralPath(PeripheralPath path1, PeripheralPath path2) {
		// A null path adds no segments, so merging with null copies the other path's segments.
		String[] part1 = path1 == null ? new String[0] : path1.getSegments();
		String[] part2 = path2 == null ? new String[0] : path2.getSegments();
		segments = new String[part1.length + part2.length];
		System.arraycopy(part1, 0, segments, 0, part1.length);
		System.arraycopy(part2, 0, segments, part1.length, part2.length);
	}

	public PeripheralPath(String segment) {
		segments = new String[] {segment};
	}

	public PeripheralPath(String segment1, String segment2) {
		segments = new String[] {segment1, segment2};
	}

	private String[] getSegments() {
		return segments;
	}

	/**
	 * @return a string suitable for use as a path expression to a CMIS debug
	 *         engine. This does not prepend an period
	 */
	public String toPath() {
		return toStringBuilder().toString();
	}

	/**
	 * Returns the string representation of the path suitable for use as an
	 * expression
	 *
	 * @param getField if true, mark this as a request to return the
	 *        value of the field referenced by the string.
	 */
	public String toPath(boolean getField) {
		StringBuilder path = toStringBuilder();
		if (getField) {
			path.append('/');
		}
		return path.toString();
	}

	@Override
	public String toString() {
		return toPath();
	}

	/**
	 * Null segments are skipped, and a period goes only between written segments. For example
	 * {"A", null, "B"} gives "A.B", and a path of only nulls gives an empty string.
	 */
	private StringBuilder toStringBuilder() {
		StringBuilder path = new StringBuilder();
		for (String segment : segments) {
			if (segment != null) {
				if (path.length() != 0) {
					path.append('.');
				}
				path.append(segment);
			}
		}
		return path;
	}
}

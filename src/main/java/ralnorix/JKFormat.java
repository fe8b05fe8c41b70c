package ralnorix;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * Column layout for one show level, plus the last column seen, used to work out which columns
 * still need printing.
 */
public class JKFormat {
	/**
	 * The JKShow (method, line or field) of this format.
	 */
	JKShow jks;
	
	public enum JKShow {
		METHOD, LINE, FIELD
	}
	public enum JKCol {
		CAPTURE, CLASS, METHOD, LINE, FIELD, WATCH
	}
	
	public enum JKCWatch {
		FIELD, VARIABLE, NONE
	}

	public enum JKSuspect {
		EXCEPTION, SUSPICIOUSVALUE
	}
	
	public enum JKClassType {
		CAPTURE, WATCH, DELIMITER
	}
	
	public HashMap<JKCol, String> currVals;
	Vector<JKCol> cols;
	
	/**
	 * Remembers what the last column detected was.
	 */
	int lastCol;
	
	JKCWatch jkWatch;
	JKCWatch jkCapture;
	
	public JKFormat(JKShow jks) {
		// Starts at index 0, which is CAPTURE in every layout.
		this.setLastUsedCol(0);
		this.jks = jks;
		currVals = new HashMap<JKCol, String>();
		// EnumSet iterates in declaration order, so cols always runs CAPTURE, CLASS, METHOD, LINE,
		// FIELD, and each deeper show level adds one column. WATCH is never a column.
		switch (jks) {
		case METHOD:
			cols = new Vector<JKCol>(EnumSet.of(JKCol.CAPTURE, JKCol.CLASS, JKCol.METHOD));
			break;
		case LINE:
			cols = new Vector<JKCol>(EnumSet.of(JKCol.CAPTURE, JKCol.CLASS, JKCol.METHOD, JKCol.LINE));
			break;
		case FIELD:
			cols = new Vector<JKCol>(EnumSet.of(JKCol.CAPTURE, JKCol.CLASS, JKCol.METHOD, JKCol.LINE, JKCol.FIELD));
			break;
		}
	}
	
	public JKShow getJks() {
		return this.jks;
	}
	
	/**
	 * Attempts to get a JKShow enumeration from the given text. Throws IllegalArgumentException or NullPointerException.
	 * @param str the String to convert to a JKShow.
	 * @return the JKShow instance as determined from the string.
	 * @throws IllegalArgumentException if the text names no JKShow
	 * @throws NullPointerException if the text is null
	 */
	public static JKShow getJks(String str) throws IllegalArgumentException, NullPointerException {
		try {
			// Upper-casing makes the match case-insensitive, so "line" gives LINE.
			return JKShow.valueOf(str.toUpperCase());
		}
		catch (IllegalArgumentException iae) {
			throw new IllegalArgumentException(iae.toString());
		}
		catch (NullPointerException npe) {
			throw new NullPointerException(npe.toString());
		}
	}
	
	public void setJks(JKShow jks) {
		// The columns follow the new show level, laid out as the constructor does.
		this.jks = jks;
		this.cols = new JKFormat(jks).cols;
	}
	
	public String getColName(JKCol jkc) {
		return jkc.toString();
	}
	
	public Vector<JKCol> getCols() {
		return cols;
	}
	
	public JKCol getFirst() {
		return cols.firstElement();
	}
	
	public JKCol getLast() {
		return cols.lastElement();
	}

	/**
	 * Set the latest JKShow col to matter.
	 */
	public void setLastUsedCol(JKCol col) {
		// indexOf gives -1 for a column missing from this layout, such as WATCH, and that -1 is
		// stored.
		this.lastCol = getIndex(col);
	}
	
	public int getLastUsedCol() {
		return lastCol;
	}

	public void setLastUsedCol(int lastCol) {
		this.lastCol = lastCol;
	}
	
	public int getIndex(JKCol col) {
		return this.cols.indexOf(col);
	}
	
	public JKCol getJKCol(int ind) {
		// An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		return cols.elementAt(ind);
	}
	
	public void setJKColVal(JKCol jkCol, String str) {
		currVals.put(jkCol, str);
	}
	
	public String getJKColVal(JKCol jkCol) {
		// Returns null for a column that has never been set.
		return currVals.get(jkCol);
	}
	
	/**
	 * Return which columns need to be printed out.
	 * Missing columns are between the last used column and the current column. If the column is < the current column then assume that a new capture/watch loop was instantiated.
	 */
	public Vector<JKCol> getMissingCols(JKCol jkCol) {
		int currInd = getIndex(jkCol);
		Vector<JKCol> missCol = new Vector<JKCol>();
		// With FIELD layout, lastCol 1 (CLASS) and LINE (3), diff is 2 and the result is [METHOD].
		// A diff of exactly 1 returns an empty list.
		int diff = currInd - lastCol;
		/**
		 * Print all columns between the lastCol +1 and currCol
		 */
		if (diff > 1) {
			for (int x = lastCol + 1; x < currInd; x++) {
				missCol.add(getJKCol(x));
			}
			return missCol;
		}
		/**
		 * If a new capture/watch loop then print out all of the other columns.
		 */
		if (diff < 0) {
			int y = lastCol;
			// Count wraps past the end. With size 5, lastCol 3 and CLASS (1), x is 3 and the
			// result is [FIELD, CAPTURE, CLASS], which includes the current column.
			int x = cols.size() - lastCol + currInd;
			for (int z = 0; z < x; z++) {
				// At the last index, subtracting size makes the following +1 land on 0.
				if (y >= cols.size() - 1) {
					y = y - cols.size();
				}
				y = y + 1;
				missCol.add(getJKCol(y));
			}
			return missCol;
		}
		/**
		 * Same column again: print out a full cycle of columns.
		 */
		if (diff == 0) {
			int y = lastCol;
			// Gives size columns, starting after lastCol and ending with the column itself. For
			// METHOD layout with lastCol 2, the result is [CAPTURE, CLASS, METHOD].
			for (int x = 0; x < cols.size(); x++) {
				if (y >= cols.size() - 1) {
					y = y - cols.size();
				}
				y = y + 1;
				missCol.add(getJKCol(y));
			}
			return missCol;
		}
		/**
		 * All other cases return an empty list.
		 */
		return missCol;
	}
	
}

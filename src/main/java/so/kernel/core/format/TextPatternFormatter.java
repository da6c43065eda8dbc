/*
 * Validates and reshapes text against a compact pattern such as "AN100" or "U20*5*40". The pattern
 * holds letter-class codes, a one-to-four digit maximum length, an optional bracketed set of extra
 * letter characters, an optional memo part giving rows and line width, and an optional
 * numerical-shape prefix handled by NumericalManager. setPattern, run by both constructors,
 * decodes the pattern into flags, charCount, someChars, the memo limits and numericalShape, which
 * later calls read. formatString, behind format, returns the filtered string.
 * formatToCharacterIterator returns the input annotated per character, and check returns a Result
 * describing what happened to each original character.
 */
package so.kernel.core.format;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.BitSet;
import java.util.Locale;
import java.util.StringTokenizer;

import so.util.nshaper.NumericalManager;
import so.util.nshaper.NumericalShape;
import so.util.nshaper.NumericalShapeProvider;
import so.util.nshaper.NumericalShapingFragment;

/**
 * Acts as a java.text.Format whose parse side returns the source unchanged, and exposes the shape
 * found in the pattern through getNumericalShape.
 */
public class TextPatternFormatter extends Format implements NumericalShapeProvider {
	private static final long serialVersionUID = 7870011445745855469L;

	/**
	 * Characters counted as letters besides those accepted by Character.isLetter; a bracketed
	 * group in the pattern, as in "A10[-_]", replaces this set with "-_".
	 */
	private String someChars = ",.#:;*'()\\/\"& ";
	private String pattern;
	/**
	 * Maximum number of output characters, 1 to 9999, since the pattern allows one to four digits
	 * and rejects zero.
	 */
	private int charCount;

	/**
	 * Read only by the case conversion in formatString.
	 */
	Locale locale;
	/**
	 * Combination of the ENABLE_* bits and at most one case flag, built by setPattern from the
	 * pattern's leading letters.
	 */
	private int flags;
	/**
	 * Set by X in the pattern: any character passes the character filters.
	 */
	public static final int ENABLE_ALL = 1;
	public static final int ENABLE_LETTERS = 2;
	public static final int ENABLE_NUMBERS = 4;
	/**
	 * The case flags sit in high bits so they never overlap the ENABLE_* bits; U and L also set
	 * ENABLE_LETTERS.
	 */
	public static final int FLAG_TO_UPPER = 0x00020000;
	public static final int FLAG_TO_LOWER = 0x00040000;

	/**
	 * Memo limits taken from the "*rows*width" suffix; zero means no limit on that axis.
	 */
	private int rowsNumber = 0;
	private int lineCharsNumber = 0;

	/**
	 * Set when the pattern has a '*' after its first character; this turns on line-break handling
	 * and the row and width limits.
	 */
	private boolean isMemoField = false;

	/**
	 * Null when NumericalManager finds no shaping prefix; otherwise digits are passed through
	 * NumericalManager.shape.
	 */
	private NumericalShape numericalShape;

	public TextPatternFormatter(String pattern) throws IllegalArgumentException {
		setPattern(pattern);
		this.locale = Locale.getDefault();
	}

	/**
	 * A null locale falls back to the default locale through setLocale.
	 */
	public TextPatternFormatter(String pattern, Locale locale) throws IllegalArgumentException {
		setPattern(pattern);
		setLocale(locale);
	}

	public NumericalShape getNumericalShape() {
		return numericalShape;
	}

	/**
	 * Decodes the pattern in a fixed order: shaping prefix, bracketed extra letters, memo suffix,
	 * then letter codes and count. Throws IllegalArgumentException for misplaced or unknown codes,
	 * or a count that is missing, longer than four digits, zero or not at the end.
	 */
	public void setPattern(String pattern) throws IllegalArgumentException {
		// Null, empty or "Undefined" mean letters and digits, up to 100 characters.
		if ((pattern == null) || ("".equals(pattern)) || ("Undefined".equals(pattern))) {
			pattern = "AN100";
		}

		// NumericalManager returns null when no shaping prefix is present; otherwise parsing
		// continues on getTrailingPattern.
		NumericalShapingFragment ishaper = NumericalManager.parse(pattern);
		if (ishaper != null) {
			numericalShape = ishaper.getNumericalShape();
			pattern = ishaper.getTrailingPattern();
		} else
			numericalShape = null;

		// A '[' at index 0 is ignored, and the group runs to the last ']', so "A10[-_]" keeps
		// "A10" and sets someChars to "-_".
		int bracket = pattern.indexOf('[');

		if (bracket > 0) {
			int bracketEnd = pattern.lastIndexOf(']');
			if (bracketEnd > bracket) {
				String head = pattern.substring(0, bracket);
				someChars = pattern.substring(bracket + 1, bracketEnd);
				String tail;
				if (bracketEnd < pattern.length() - 1) {
					tail = pattern.substring(bracketEnd + 1);
					pattern = head + tail;
				} else {
					pattern = head;
				}
			}
		}

		// A '*' at index 0 does not make a memo field.
		if (pattern.indexOf('*') > 0) {
			isMemoField = true;
			// A bare count accepts any character: "200*5*40" becomes "X200" with 5 rows of 40.
			if (Character.isDigit(pattern.charAt(0))) {
				pattern = 'X' + pattern;
			}
			// StringTokenizer skips empty tokens, and a token that is not an integer leaves the
			// previous row or width value in place.
			StringTokenizer st = new StringTokenizer(pattern, "*", false);
			pattern = st.nextToken();// Ej. "AN100"

			if (st.hasMoreTokens()) {
				try {
					String rows = st.nextToken();
					rowsNumber = Integer.parseInt(rows);
				} catch (NumberFormatException ex) {
				}
			}
			if (st.hasMoreTokens()) {
				try {
					String chars = st.nextToken();
					lineCharsNumber = Integer.parseInt(chars);
				} catch (NumberFormatException ex) {
				}
			}
		}

		int i = 0;
		int len = pattern.length();
		int flags = 0;

		// Order rules: A, U and L must come first; N may follow A, U or L but not X or another N;
		// X may follow only A or U. "AN" and "UX" pass, "NA" and "XN" throw.
		while (i < len && Character.isLetter(pattern.charAt(i))) {
			switch (pattern.charAt(i)) {
			case 'A':
				if (flags != 0) { // Ya hay algo antes de la A
					throw new IllegalArgumentException("Invalid A in pattern. Pattern is \"" + pattern + "\"");
				}
				flags |= ENABLE_LETTERS;
				break;
			case 'U':
				if (flags != 0) { // Ya hay letras o números antes de la U
					throw new IllegalArgumentException("Invalid U in pattern. Pattern is \"" + pattern + "\"");
				}
				flags |= FLAG_TO_UPPER | ENABLE_LETTERS; // todas las letras en mayúsculas
				break;
			case 'L':
				if (flags != 0) { // Ya hay letras o números antes de la L
					throw new IllegalArgumentException("Invalid L in pattern. Pattern is \"" + pattern + "\"");
				}
				flags |= FLAG_TO_LOWER | ENABLE_LETTERS; // todas las letras en minísculas
				break;
			case 'N':
				if ((flags & (ENABLE_ALL | ENABLE_NUMBERS)) != 0) { // Ya hay X o números antes de la N
					throw new IllegalArgumentException("Invalid N in pattern. Pattern is \"" + pattern + "\"");
				}
				flags |= ENABLE_NUMBERS;
				break;
			case 'X':
				if ((flags & ~(ENABLE_LETTERS) & ~(FLAG_TO_UPPER)) != 0) { // Ya hablamos de otra cosa...
					throw new IllegalArgumentException("Invalid X in pattern. Pattern is \"" + pattern + "\"");
				}
				flags |= ENABLE_ALL;
				break;
			default:
				throw new IllegalArgumentException("Invalid symbol \'" + pattern.charAt(i) + "' in pattern. Pattern is \"" + pattern + "\"");
			}
			++i;
		}
		int numStart = i; // Principio del número
		int numlen = 0; // logitud del número
		while (i < len && Character.isDigit(pattern.charAt(i))) { // Números digitos
			++numlen;
			++i;
		}
		if ((numlen == 0) || (numlen > 4) || (i != len)) { // No hay fín de patrón o está stragamente formado
			throw new IllegalArgumentException("Bad number at end of the pattern.");
		}
		// With at most four digits the value always fits an int.
		int charCount = Integer.parseInt(pattern.substring(numStart));
		if (charCount == 0) { // No hay caracteres
			throw new IllegalArgumentException("Number of chars must be greather than 0.");
		}
		// The stored pattern keeps the shape prefix, codes and count but not the bracket group or
		// memo suffix, and may carry an added 'X'. flags, pattern and charCount are written only
		// after every check passes.
		this.pattern = (numericalShape == null) ? pattern : numericalShape.toPattern() + pattern;
		this.flags = flags;
		this.charCount = charCount;
	}

	public String getPattern() {
		return pattern;
	}

	public int getCharCount() {
		return charCount;
	}

	public int getFlags() {
		return flags;
	}

	public int getRowsNumber() {
		return rowsNumber;
	}

	public int getLineCharsNumber() {
		return lineCharsNumber;
	}

	public void setLocale(Locale locale) {
		if (locale == null) {
			this.locale = Locale.getDefault();
		} else {
			this.locale = locale;
		}
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * Anything that is not already an AttributedCharacterIterator is formatted from its toString
	 * text.
	 */
	public AttributedCharacterIterator formatToCharacterIterator(Object obj) {
		if (obj instanceof AttributedCharacterIterator) {
			return tryFormatting((AttributedCharacterIterator) obj);
		}
		return tryFormatting(new AttributedString(obj.toString()).getIterator());
	}

	/**
	 * Leaves the characters themselves in place and only marks them: REMOVED for dropped ones,
	 * MODIFIED with the replacement char, INSERTED with '\n' on a character that must start a new
	 * line, and TRUNCATED over the tail. Indexes refer to the copy, whose range starts at 0.
	 */
	private AttributedCharacterIterator tryFormatting(AttributedCharacterIterator in) {

		int strLen = in.getEndIndex() - in.getBeginIndex();

		AttributedString dstStr = new AttributedString(in);

		if ((isMemoField == false) && ((flags & ENABLE_ALL) != 0)) { // Si el patron accepta cualquier caracter y no es un campo memo
			if (strLen <= charCount) { // Si la nueva cadena contiene todo lo requerido
				// The guard is needed because AttributedString rejects an attribute added to an
				// empty string.
				if (strLen > 0)
					dstStr.addAttribute(CORRECT, 1);
			} else { // Si la nueva cadena tiene más caracteres de los necesarios
				// With charCount 5 and "abcdefg", range 0..5 is CORRECT and 5..7 TRUNCATED.
				dstStr.addAttribute(CORRECT, 1, 0, charCount);
				dstStr.addAttribute(TRUNCATED, 1, charCount, strLen);
			}
			return dstStr.getIterator();
		}

		boolean isMemoField = this.isMemoField;
		int lineCharsNumber = this.lineCharsNumber;
		int rowsNumber = this.rowsNumber;
		int currentLine = 1;
		int lineCount = 0;

		char zeroChar = (numericalShape != null) ? numericalShape.getZeroChar() : 0;
		boolean shapeToTamil = NumericalManager.isShapeToTamil(zeroChar);

		boolean accAll = ((flags & ENABLE_ALL) != 0);
		boolean accNum = ((flags & ENABLE_NUMBERS) != 0);
		boolean accLit = ((flags & ENABLE_LETTERS) != 0);
		boolean toUpper = ((flags & FLAG_TO_UPPER) != 0);
		boolean toLower = ((flags & FLAG_TO_LOWER) != 0);

		// dstPos counts output characters, including kept or inserted line breaks; removed
		// characters do not count, and the loop stops once charCount is reached. truncatePos stays
		// -1 unless a row limit cuts the text.
		int dstPos = 0;
		int truncatePos = -1;

		int i = 0;
		in = dstStr.getIterator();
		for (char ch = in.first(); i < strLen && dstPos < charCount && ch != CharacterIterator.DONE; ++i, ch = in.next()) {
			char outChar = ch;
			// Line breaks are handled before the filters, so they pass even when the codes exclude
			// them; a break that would open a row past rowsNumber truncates from that break.
			if (isMemoField && (ch == '\n' || ch == '\r')) {
				currentLine++;
				if (rowsNumber > 0 && currentLine > rowsNumber) {
					truncatePos = i;
					break;
				}
				lineCount = 0;
				// A lone '\r' is MODIFIED to '\n'. In "\r\n" the '\r' is REMOVED and the '\n' is
				// skipped by the extra advance, so the pair takes one output position.
				if (ch == '\r') {
					outChar = '\n';
					char nextCh = in.next();
					if (nextCh != '\n') {
						// Steps back so the loop header's next() reads the character after the
						// lone '\r'.
						in.previous();
						dstStr.addAttribute(MODIFIED, outChar, i, i + 1);
					} else {
						dstStr.addAttribute(REMOVED, true, i, i + 1);
						++i;
					}
				}
				dstPos++;
				continue;
			}
			// Under X every character passes unchanged here; otherwise letters, someChars
			// included, get the case flag, digits get shaped, and anything else is REMOVED without
			// taking output space.
			if (!accAll) {
				if (accLit && isLetter(ch)) {
					if (toUpper) {
						outChar = Character.toUpperCase(ch);
					} else if (toLower) {
						outChar = Character.toLowerCase(ch);
					}
				} else if (accNum && isDigit(ch)) {
					if (numericalShape != null) {
						outChar = NumericalManager.shape(ch, shapeToTamil, zeroChar);
					}
				} else {
					dstStr.addAttribute(REMOVED, true, i, i + 1);
					continue; // El caracter no es válido.
				}
			}
			// lineCount is the width of the current line. Once it passes lineCharsNumber, a
			// newline is marked INSERTED on this character and takes one output position, unless
			// the new row would pass rowsNumber, which truncates from here. With width 3, "abcd"
			// marks 'd'.
			lineCount++;
			if ((isMemoField && lineCharsNumber > 0) && (lineCharsNumber < lineCount)) {
				currentLine++;
				if (rowsNumber > 0 && currentLine > rowsNumber) {
					truncatePos = i;
					break;
				}
				lineCount = 0;
				dstStr.addAttribute(INSERTED, '\n', i, i + 1);
				dstPos++;
			}
			if (outChar != ch) {
				dstStr.addAttribute(MODIFIED, outChar, i, i + 1);
			}
			dstPos++;
		}
		// Stopping at charCount with input left over truncates from the first unread character.
		if ((i < strLen) && (truncatePos == -1)) {
			truncatePos = i;
		}
		if (truncatePos != -1) {
			dstStr.addAttribute(TRUNCATED, true, truncatePos, in.getEndIndex());
		}
		in = dstStr.getIterator();
		return in;
	}

	/**
	 * Builds the output string directly: it filters and cuts to charCount, then applies the memo
	 * row and width limits, the case conversion and finally digit shaping over the whole string.
	 */
	public String formatString(Object obj) {
		if (obj == null) {
			return null;
		}
		String str = obj.toString();
		String result;
		if ((flags & ENABLE_ALL) == 0) {
			StringBuilder sb = null;
			int strlen = str.length();
			int i = 0;
			boolean letters = ((flags & ENABLE_LETTERS) != 0);
			boolean digit = ((flags & ENABLE_NUMBERS) != 0);
			// Si el contenido son todos caracteres válidos no creo el StringBuilder.
			for (; i < strlen && i < charCount; ++i) {
				char c = str.charAt(i);
				// Memo line breaks pass the filter and count toward charCount like any kept
				// character.
				if (!((letters && isLetter(c)) || (digit && isDigit(c)) || (isMemoField && (c == '\n' || c == '\r')))) {
					sb = new StringBuilder();
					sb.append(str.substring(0, i));
					break;
				}
			}
			// From the first invalid character on, only valid ones are appended until charCount
			// are kept in total; pattern "A3" turns "ab-cd" into "abc".
			if (sb != null) {
				int dsti = i;
				for (; i < strlen && dsti < charCount; ++i) {
					char c = str.charAt(i);
					if ((letters && isLetter(c)) || (digit && isDigit(c)) || (isMemoField && (c == '\n' || c == '\r'))) {
						++dsti;
						sb.append(c);
					}
				}
				result = sb.toString();
			} else if (charCount < strlen) {
				result = str.substring(0, charCount);
			} else {
				result = str;
			}
		} else { // ENABLE_ALL, then let everything pass.
			if (str.length() <= charCount) { // If all given str fits in charCount
				result = str;
			} else {
				result = str.substring(0, charCount);
			}
		}
		// The first pass scans only until a change is needed, so text already within the limits is
		// kept as it is.
		if (isMemoField) {
			boolean hasRowsLimit = rowsNumber > 0;
			boolean hasColumnLimit = lineCharsNumber > 0;
			if (hasRowsLimit || hasColumnLimit) {
				str = result; // For clarity.
				StringBuilder buffer = null;
				int maxRows = hasRowsLimit ? rowsNumber : Integer.MAX_VALUE;
				int maxColumns = hasColumnLimit ? lineCharsNumber : Integer.MAX_VALUE;
				int strlen = str.length();
				int i = 0;
				int linesCount = 1;
				int countCharOfLine = 0;

				for (; i < strlen; i++) {
					char c = str.charAt(i);
					// A break within the row limit is kept as written; "\r\n" is stepped over as
					// one break.
					if (c == '\r' || c == '\n') {
						linesCount++;
						if (linesCount <= maxRows) { // reset counter
							countCharOfLine = 0;
							if (c == '\r' && (i + 1 < strlen && str.charAt(i + 1) == '\n')) {
								i++; // avoid \r\n
							}
						} else {
							// A break that would open a row past maxRows cuts the text just before
							// it; the second pass then adds nothing, because linesCount already
							// exceeds maxRows.
							buffer = new StringBuilder();
							buffer.append(str.substring(0, i));
							break;
						}
					} else if (++countCharOfLine > maxColumns) {
						buffer = new StringBuilder();
						buffer.append(str.substring(0, i));
						// wrap long lines at maxColumns.
						linesCount++;
						countCharOfLine = 0;
						if (linesCount <= maxRows) {
							buffer.append('\n');
						}
						break;
					}
				}
				// The second pass rewrites each break as a single '\n', collapsing "\r\n", wraps
				// long lines, and stops once the row limit is exceeded.
				if (buffer != null) {
					for (; i < strlen && linesCount <= maxRows; i++) {
						char c = str.charAt(i);
						if (c == '\r' || c == '\n') {
							linesCount++;
							if (linesCount <= maxRows) {
								buffer.append('\n');
							}
							countCharOfLine = 0;
							if (c == '\r' && (i + 1 < strlen && str.charAt(i + 1) == '\n')) {
								i++; // avoid \r\n
							}
						} else if (++countCharOfLine > maxColumns) {
							linesCount++;
							if (linesCount <= maxRows) {
								buffer.append('\n');
							}
							countCharOfLine = 0;
							// Re-reading the character puts it first on the new line, where the
							// width count restarts at 1.
							i--; // the char goes again, now on the new line
						} else {
							buffer.append(c);
						}
					}
					result = buffer.toString();
				}
			}
		}
		// Case conversion uses the formatter's locale, and shaping runs last so it sees the final
		// text.
		if ((flags & FLAG_TO_LOWER) != 0) {
			return numericalShapeFormat(result.toLowerCase(locale));
		}
		if ((flags & FLAG_TO_UPPER) != 0) {
			return numericalShapeFormat(result.toUpperCase(locale));
		}
		return numericalShapeFormat(result);
	}

	private String numericalShapeFormat(String text) {
		return (numericalShape == null) ? text : NumericalManager.shape(text, numericalShape);
	}

	/**
	 * Characters in someChars count as letters for every filter in this class.
	 */
	private boolean isLetter(char ch) {
		return Character.isLetter(ch) || (someChars.indexOf(ch) != -1);
	}

	private static boolean isDigit(char ch) {
		return Character.isDigit(ch);
	}

	/**
	 * Accepts the whole source as is and marks it fully consumed.
	 */
	public Object parseObject(String source, ParsePosition pos) {
		pos.setIndex(source.length());
		return source;
	}

	/**
	 * The FieldPosition is not used; the text is appended to toAppendTo, or to a new buffer when
	 * that is null.
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		String res = formatString(obj);
		if (toAppendTo != null) {
			toAppendTo.append(res);
			return toAppendTo;
		} else {
			return new StringBuffer(res);
		}
	}

	/**
	 * Status per original character: MODIFY means replaced, WRONG means dropped by the filter,
	 * TRUNCATED means beyond the kept part.
	 */
	public static enum CharStatus {
		CORRECT, MODIFY, WRONG, TRUNCATED
	}

	/**
	 * Result for input kept unchanged, so original and result are the same string.
	 */
	private static class AllCorrect implements Result {
		private final String str;

		AllCorrect(String str) {
			this.str = str;
		}

		public String getOriginal() {
			return str;
		}

		public String getResult() {
			return str;
		}

		public boolean isAllCorrect() {
			return true;
		}

		public CharStatus getCharStatus(int origPos) {
			return CharStatus.CORRECT;
		}

		public int insertedBefore(int origPos) {
			return 0;
		}

		public char getModifiedChar(int origPos) {
			throw new IllegalStateException("The char of possition " + origPos + " is not modified");
		}
	}

	/**
	 * Result of the same length whose only changes come from digit shaping, so an original
	 * position indexes the result directly.
	 */
	private static class OnlyModified implements Result {
		private final String original;
		private final String result;
		private final BitSet modified;

		OnlyModified(String original, String result, BitSet modified) {
			this.original = original;
			this.result = result;
			this.modified = modified;
		}

		public String getOriginal() {
			return original;
		}

		public String getResult() {
			return result;
		}

		public boolean isAllCorrect() {
			return false;
		}

		public CharStatus getCharStatus(int origPos) {
			return modified.get(origPos) ? CharStatus.MODIFY : CharStatus.CORRECT;
		}

		public int insertedBefore(int origPos) {
			return 0;
		}

		public char getModifiedChar(int origPos) {
			if (modified.get(origPos))
				return result.charAt(origPos);
			throw new IllegalStateException("The char of possition " + origPos + " is not modified");
		}
	}

	/**
	 * Result whose output is a prefix of the original; positions at or beyond the prefix length
	 * are TRUNCATED.
	 */
	private static class Truncated implements Result {
		private final String original;
		protected final String result;

		Truncated(String original, String result) {
			this.original = original;
			this.result = result;
		}

		public String getOriginal() {
			return original;
		}

		public String getResult() {
			return result;
		}

		public boolean isAllCorrect() {
			return false;
		}

		public CharStatus getCharStatus(int origPos) {
			return (origPos < result.length()) ? CharStatus.CORRECT : CharStatus.TRUNCATED;
		}

		public int insertedBefore(int origPos) {
			return 0;
		}

		public char getModifiedChar(int origPos) {
			throw new IllegalStateException("The char of possition " + origPos + " is not modified");
		}
	}

	/**
	 * Truncated result with shaped digits; a shaped position reports MODIFY before the length
	 * test, and because the result is a prefix, the same index reads the new char.
	 */
	private static class TruncatedAndMod extends Truncated {
		private final BitSet modified;

		TruncatedAndMod(String original, String result, BitSet modified) {
			super(original, result);
			this.modified = modified;
		}

		public CharStatus getCharStatus(int origPos) {
			if (modified.get(origPos))
				return CharStatus.MODIFY;
			return super.getCharStatus(origPos);
		}

		public char getModifiedChar(int origPos) {
			if (modified.get(origPos))
				return result.charAt(origPos);
			throw new IllegalStateException("The char of possition " + origPos + " is not modified");
		}
	}

	/**
	 * General result from check, tracking per original position whether it was modified, removed,
	 * preceded by an inserted newline, or at or past truncatedPos, where -1 means none.
	 */
	private static class ResultImpl implements Result {
		private final String original;
		private final String result;
		private final int truncatedPos;
		private final BitSet modified;
		private final BitSet removed;
		private final BitSet insertedNL;

		ResultImpl(String original, String result, int truncatedPos, BitSet modified, BitSet removed, BitSet insertedNL) {
			this.original = original;
			this.result = result;
			this.truncatedPos = truncatedPos;
			this.modified = modified;
			this.removed = removed;
			this.insertedNL = insertedNL;
		}

		public String getOriginal() {
			return original;
		}

		public String getResult() {
			return result;
		}

		public boolean isAllCorrect() {
			return false;
		}

		/**
		 * Truncation takes precedence over modification, which takes precedence over removal.
		 */
		public CharStatus getCharStatus(int origPos) {
			if (truncatedPos != -1 && origPos >= truncatedPos)
				return CharStatus.TRUNCATED;
			if (modified.get(origPos))
				return CharStatus.MODIFY;
			if (removed.get(origPos))
				return CharStatus.WRONG;
			return CharStatus.CORRECT;
		}

		public int insertedBefore(int origPos) {
			return insertedNL.get(origPos) ? 1 : 0;
		}

		/**
		 * Maps the original position into the result: each earlier inserted newline and each
		 * earlier kept character adds one, plus one if a newline was inserted before this
		 * character. For "a-b" with '-' removed and a newline before an uppercased 'b', position 2
		 * maps to 2 in "a\nB".
		 */
		public char getModifiedChar(int origPos) {
			if (modified.get(origPos)) {
				int rsltPos = 0;
				for (int i = 0; i < origPos; ++i) {
					if (insertedNL.get(i))
						++rsltPos;
					if (!removed.get(i))
						++rsltPos;
				}
				if (insertedNL.get(origPos))
					++rsltPos;
				return result.charAt(rsltPos);
			}
			throw new IllegalStateException("The char of possition " + origPos + " is not modified");
		}
	}

	/**
	 * Applies the filtering rules but builds the result string, recording modified, removed and
	 * inserted original positions in BitSets. The non-memo X case returns AllCorrect or Truncated
	 * through shape. In the other cases digits are shaped even when X is set.
	 */
	public Result check(String str) {
		int flags = this.flags;
		int charCount = this.charCount;
		NumericalShape numericalShape = this.numericalShape;

		int strLen = str.length();
		if (((flags & ENABLE_ALL) != 0) && !this.isMemoField) { // Si el patron accepta cualquier caracter y no es un campo memo
			if (strLen <= charCount) { // Si la nueva cadena contiene todo lo requerido
				return shape(new AllCorrect(str), numericalShape);
			}
			return shape(new Truncated(str, str.substring(0, charCount)), numericalShape);
		}
		StringBuilder sb = new StringBuilder();
		boolean isMemoField = this.isMemoField;
		int lineCharsNumber = this.lineCharsNumber;
		int rowsNumber = this.rowsNumber;
		int currentLine = 1;
		int lineCount = 0;

		char zeroChar = (numericalShape != null) ? numericalShape.getZeroChar() : 0;
		boolean shapeToTamil = NumericalManager.isShapeToTamil(zeroChar);
		BitSet modified = new BitSet();
		BitSet removed = new BitSet();
		BitSet inserted = new BitSet();

		char[] chars = str.toCharArray();
		int i = 0;
		int truncatePos = -1;
		// sb.length() counts kept characters and inserted newlines, so the loop stops at charCount
		// output characters.
		while (i < strLen && sb.length() < charCount) {
			char ch = chars[i];
			char outChar = ch;
			if ((flags & ENABLE_LETTERS) != 0 && isLetter(ch)) {
				if ((flags & FLAG_TO_UPPER) != 0) {
					outChar = Character.toUpperCase(ch);
				} else if ((flags & FLAG_TO_LOWER) != 0) {
					outChar = Character.toLowerCase(ch);
				}
			} else if ((flags & (ENABLE_NUMBERS | ENABLE_ALL)) != 0 && isDigit(ch)) {
				if (numericalShape != null) {
					outChar = NumericalManager.shape(ch, shapeToTamil, zeroChar);
				}
			} else if (isMemoField && ((ch == '\n') || (ch == '\r'))) {
				currentLine++;
				if (rowsNumber > 0 && currentLine > rowsNumber) {
					truncatePos = i;
					break;
				}
				lineCount = 0;
				if (ch == '\r') {
					outChar = '\n';
					if (i + 1 == strLen || chars[i + 1] != '\n') {
						modified.set(i);
					} else {
						removed.set(i++);
					}
				}
				sb.append(outChar);
				++i;
				continue; // Concluido el caso especial de \n y \r
			} else if ((flags & ENABLE_ALL) == 0) {
				removed.set(i);
				++i;
				continue;
			}
			lineCount++;
			// The inserted bit on this position means a '\n' was appended just before this
			// character.
			if (isMemoField && (lineCharsNumber > 0) && (lineCharsNumber < lineCount)) {
				currentLine++;
				if (rowsNumber > 0 && currentLine > rowsNumber) {
					truncatePos = i;
					break;
				}
				lineCount = 0;
				inserted.set(i);
				sb.append('\n');
			}
			if (outChar != ch)
				modified.set(i);
			sb.append(outChar);
			++i;
		}
		String result = sb.toString();
		if (str.equals(result))
			return new AllCorrect(str);
		// Input left over after reaching charCount is truncated from the first unread character.
		if ((i < strLen) && (truncatePos == -1)) {
			truncatePos = i;
		}
		return new ResultImpl(str, result, truncatePos, modified, removed, inserted);
	}

	/**
	 * Shapes the digits of an AllCorrect or Truncated result. NumericalManager.visit reports each
	 * changed position, which is recorded and written into a copy of the text; with no change, the
	 * given Result is returned. Both types keep characters at their original indexes, so the
	 * recorded positions also index the original.
	 */
	private Result shape(Result rslt, NumericalShape numericalShape) {
		if (numericalShape == null)
			return rslt;
		final String text = rslt.getResult();
		final char[] chs = text.toCharArray();
		final BitSet bs = new BitSet();
		NumericalManager.visit(text, numericalShape.getZeroChar(), new NumericalManager.Visitor() {
			public void modify(int pos, char orgin, char modified) {
				bs.set(pos);
				chs[pos] = modified;
			}
		});
		if (bs.isEmpty())
			return rslt;
		String original = rslt.getOriginal();
		String result = new String(chs);

		if (rslt.isAllCorrect())
			return new OnlyModified(original, result, bs);
		if (rslt instanceof Truncated)
			return new TruncatedAndMod(original, result, bs);

		// Only AllCorrect and Truncated results are passed in here.
		return null;
	}

	/**
	 * Outcome of check; positions passed to these methods index the original string, and
	 * getModifiedChar throws IllegalStateException for a position that is not MODIFY.
	 */
	public static interface Result {
		public String getOriginal();

		public String getResult();

		public boolean isAllCorrect();

		public CharStatus getCharStatus(int origPos);

		public int insertedBefore(int origPos);

		public char getModifiedChar(int origPos);
	}

	/**
	 * Subclass needed because the Attribute constructor is protected.
	 */
	private static class MyAttribute extends AttributedCharacterIterator.Attribute {
		MyAttribute(String name) {
			super(name);
		}
	}

	/**
	 * Keys placed by tryFormatting: MODIFIED and INSERTED carry a char, REMOVED carries true,
	 * CORRECT carries 1, and TRUNCATED carries true or, in the non-memo X case, 1.
	 */
	public static AttributedCharacterIterator.Attribute CORRECT = new MyAttribute("correct");
	public static AttributedCharacterIterator.Attribute MODIFIED = new MyAttribute("modified");
	public static AttributedCharacterIterator.Attribute INSERTED = new MyAttribute("inserted");
	public static AttributedCharacterIterator.Attribute WRONG = new MyAttribute("wrong");
	public static AttributedCharacterIterator.Attribute REMOVED = new MyAttribute("removed");
	public static AttributedCharacterIterator.Attribute TRUNCATED = new MyAttribute("truncated");

	/**
	 * Aliases of the standard READING and INPUT_METHOD_SEGMENT attributes.
	 */
	public static AttributedCharacterIterator.Attribute READING = AttributedCharacterIterator.Attribute.READING;
	public static AttributedCharacterIterator.Attribute INPUT = AttributedCharacterIterator.Attribute.INPUT_METHOD_SEGMENT;
}

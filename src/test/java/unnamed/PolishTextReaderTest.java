/*
 * Feeds bytes, written as ISO-8859-1 strings so each char is one byte, into PolishTextReader. It
 * checks line ends, long lines, skip, and Windows-1250 letter mapping.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class PolishTextReaderTest {

	static PolishTextReader reader(String bytes) throws Exception {
		return new PolishTextReader(new ByteArrayInputStream(bytes.getBytes("ISO-8859-1")));
	}

	@Test
	public void crlfOrLfEndsOneLineAndAnEmptyLineIsNotTheEnd() throws Exception {
		PolishTextReader in = reader("a\r\nb\r\n\r\nc");
		assertEquals("a", in.readText(false));
		assertEquals("b", in.readText(false));
		assertEquals("", in.readText(false));
		assertEquals("c", in.readText(false));
		// After the last line, which has no line end, the reader returns null.
		assertNull(in.readText(false));
		in = reader("a\nb\n\nc");
		assertEquals("a", in.readText(false));
		assertEquals("b", in.readText(false));
		assertEquals("", in.readText(false));
		assertEquals("c", in.readText(false));
	}

	@Test
	public void longLinesAreReadWholeAndSkippingCountsCrlfOnce() throws Exception {
		char[] line = new char[600];
		Arrays.fill(line, 'x');
		// The 600-char line comes back whole. skip(3) then takes "ab" and the CRLF, which counts
		// as one, so the next read gives "cd".
		PolishTextReader in = reader(new String(line) + "\r\nab\r\ncd");
		assertEquals(new String(line), in.readText(false));
		assertEquals(3, in.skip(3));
		assertEquals("cd", in.readText(false));
	}

	@Test
	public void windows1250LettersMapToUnicodeOnlyWhenAsked() throws Exception {
		// readText(true) maps these bytes to Unicode letters, and readText(false) keeps them as
		// they are.
		assertEquals("\u0142\u0105", reader("\u00b3\u00b9").readText(true));
		assertEquals("\u00b3\u00b9", reader("\u00b3\u00b9").readText(false));
		char[] text = "\u00b3a\u008c".toCharArray();
		// fixPolishChars rewrites the array in place and leaves the ASCII 'a' alone.
		PolishTextReader.fixPolishChars(text);
		assertEquals("\u0142a\u015a", new String(text));
	}
}

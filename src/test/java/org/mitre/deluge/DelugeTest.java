package org.mitre.deluge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * Tests of the command line and of DelugeTransformer, run from the project root.
 *
 */
public class DelugeTest {
	private static final String ITEMS_XML = "<items><item>a</item><item>b</item></items>";
	private static final String LIST_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:template match='/'><ul><xsl:for-each select='items/item'><li><xsl:value-of select='.'/></li></xsl:for-each></ul></xsl:template>"
			+ "</xsl:stylesheet>";

	/**
	 * A fresh folder is created before each test and deleted after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a file in the temporary folder.
	 * @param name is the file name.
	 * @param content is the file content.
	 * @return the file.
	 * @throws IOException
	 */
	private File write(String name, String content) throws IOException {
		final File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), content);
		return file;
	}

	/**
	 * Runs Deluge.main and returns what it printed.
	 * @param args are the command line arguments.
	 * @return the printed text.
	 */
	private String runMain(String... args) {
		// System.out is restored in the finally block, so a failing main does not leave later
		// tests printing into this buffer.
		final PrintStream console = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Deluge.main(args);
		} finally {
			System.setOut(console);
		}
		return printed.toString();
	}

	/** A wrong number of arguments prints the usage text and writes no file. */
	@Test
	public void wrongArgumentCountPrintsUsageAndWritesNothing() {
		final File output = new File(folder.getRoot(), "out.html");
		// Two arguments is a wrong count. The output path is checked afterwards to confirm no file
		// was created.
		assertTrue(runMain("in.xml", output.getPath()).startsWith("To run: java -jar deluge-0.5.jar"));
		assertFalse(output.exists());
	}

	/** The command line writes the transformed document and prints nothing. */
	@Test
	public void mainWritesTransformedDocumentSilently() throws IOException {
		final File output = new File(folder.getRoot(), "out.html");
		// The empty string proves that a successful run prints nothing. Checking only the end of
		// the file allows anything written before the list.
		assertEquals("", runMain(write("in.xml", ITEMS_XML).getPath(), write("list.xsl", LIST_XSL).getPath(), output.getPath()));
		assertTrue(Files.readString(output.toPath()).endsWith("<ul><li>a</li><li>b</li></ul>"));
	}

	/** A missing input file is reported with the usage text. */
	@Test
	public void mainReportsMissingInput() throws IOException {
		// The input file name is never written, so it does not exist.
		final String printed = runMain(new File(folder.getRoot(), "none.xml").getPath(), write("list.xsl", LIST_XSL).getPath(),
				new File(folder.getRoot(), "out.html").getPath());
		assertTrue(printed.startsWith("A file cannot be found"));
		assertTrue(printed.contains("To run: java -jar deluge-0.5.jar"));
	}

	/** The one-pass transform writes the stylesheet's result. */
	@Test
	public void transformWritesStylesheetResult() throws Exception {
		final File output = new File(folder.getRoot(), "out.html");
		new DelugeTransformer().transform(write("in.xml", ITEMS_XML), write("list.xsl", LIST_XSL), output.getPath());
		assertTrue(Files.readString(output.toPath()).endsWith("<ul><li>a</li><li>b</li></ul>"));
	}

	/** The streamed result parses as XML and keeps escaped values and a namespace prefix. */
	@Test
	public void transformStreamingEscapesTextAttributesAndKeepsNamespaces() throws Exception {
		final File xsl = write("ns.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:p='urn:p'>"
				+ "<xsl:template match='/in'><p:doc p:v='{@v}'><xsl:value-of select='.'/></p:doc></xsl:template></xsl:stylesheet>");
		final File output = new File(folder.getRoot(), "out.xml");
		// After parsing, the attribute reads 1 & < " and the text reads 2 & < " >. The result must
		// escape them again to parse back to the same values.
		new DelugeTransformer().transformStreaming(write("in.xml", "<in v='1 &amp; &lt; \"'>2 &amp; &lt; \" &gt;</in>"), xsl, output.getPath());
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getNamespaceURI and getAttributeNS would not resolve the p
		// prefix to urn:p.
		factory.setNamespaceAware(true);
		final Element doc = factory.newDocumentBuilder().parse(output).getDocumentElement();
		assertEquals("urn:p", doc.getNamespaceURI());
		assertEquals("1 & < \"", doc.getAttributeNS("urn:p", "v"));
		assertEquals("2 & < \" >", doc.getTextContent());
	}
}

package org.mitre.deluge;

import java.io.PrintStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that writes the transformation result it receives to a stream as XML text,
 * as the events arrive.
 *
 */
final public class DelugeContentHandler extends DefaultHandler {
	private final PrintStream outputPrintStream;

	/**
	 * Creates a handler that writes to the given stream.
	 * @param outputPrintStream is the stream of the output file.
	 */
	public DelugeContentHandler(PrintStream outputPrintStream) {
		this.outputPrintStream = outputPrintStream;
	}

	/**
	 * Writes a start tag with its attributes; namespace declarations come as xmlns attributes.
	 * @param uri is the namespace URI of the element.
	 * @param localName is the local name of the element.
	 * @param qName is the qualified name of the element.
	 * @param attributes are the attributes of the element.
	 * @throws SAXException
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// The qualified name is written so that a prefix such as p: stays on the tag. Its prefix
		// only resolves if its xmlns declaration arrives among the attributes.
		outputPrintStream.print("<" + qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			// Values are wrapped in double quotes, so a '"' in a value must become &quot; or it
			// would end the value early.
			outputPrintStream.print(" " + attributes.getQName(i) + "=\"" + escape(attributes.getValue(i), true) + "\"");
		}
		// The start tag is always closed with '>', so an empty element comes out as a start and
		// end tag pair.
		outputPrintStream.print(">");
	}

	/**
	 * Writes an end tag.
	 * @param uri is the namespace URI of the element.
	 * @param localName is the local name of the element.
	 * @param qName is the qualified name of the element.
	 * @throws SAXException
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		outputPrintStream.print("</" + qName + ">");
	}

	/**
	 * Writes character data, escaped.
	 * @param ch are the characters.
	 * @param start is the start position in the array.
	 * @param length is the number of characters to use.
	 * @throws SAXException
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		outputPrintStream.print(escape(new String(ch, start, length), false));
	}

	/**
	 * Writes a processing instruction.
	 * @param target is the target of the instruction.
	 * @param data is the data of the instruction.
	 * @throws SAXException
	 */
	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		// An empty data string yields "<?target?>" with no trailing space.
		outputPrintStream.print("<?" + target + (data.isEmpty() ? "" : " " + data) + "?>");
	}

	/**
	 * Flushes the stream, so that the whole result is on disk before the file is reread.
	 * @throws SAXException
	 */
	@Override
	public void endDocument() throws SAXException {
		// The stream is flushed but not closed here.
		outputPrintStream.flush();
	}

	/**
	 * Escapes text for XML.
	 * @param text is the text to escape.
	 * @param attribute is true for an attribute value, which escapes '"' in place of '>'.
	 * @return the escaped text.
	 */
	private static String escape(String text, boolean attribute) {
		// '&' is replaced first; otherwise the '&' in an inserted "&lt;" would be escaped again,
		// giving "&amp;lt;".
		final String escaped = text.replace("&", "&amp;").replace("<", "&lt;");
		// In text '>' becomes &gt; and '"' is kept; in attributes it is the other way round, as
		// '>' needs no escape inside a quoted value.
		return attribute ? escaped.replace("\"", "&quot;") : escaped.replace(">", "&gt;");
	}
}

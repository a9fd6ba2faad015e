package org.mitre.deluge;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Class that handles the overall behavior of the tranformation.
 *
 */
final public class DelugeTransformer {
	/**
	 * Relative path, resolved against the working directory, not the classpath; running from
	 * another directory makes the second pass fail with FileNotFoundException.
	 */
	private static String IDENTITY_XSLT="rsc/xslt/identity.xsl";

	/**
	 * Transforms the XML file using the XSL file, streaming the result into the output file.
	 * @param xml is an XML file used in the transformation.
	 * @param xsl is an XSL file used in the transformation. 
	 * @param output is an file used in the transformation.
	 * @throws java.io.FileNotFoundException
	 * @throws javax.xml.transform.TransformerException
	 * @throws java.io.IOException
	 */
	final public void transformStreaming(File xml, File xsl, File output)
			throws FileNotFoundException, TransformerException, IOException {
			// Autoflush is on, so each println pushes through the buffer and partial output
			// reaches disk before the identity pass rereads the file.
			PrintStream outputPrintStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(output)), true);
			transformStreaming(xml, xsl, output, outputPrintStream);
	}

	/**
	 * Transforms the XML file using the XSL file, streaming the result into the output file.
	 * @param xml is an XML file used in the transformation.
	 * @param xsl is an XSL file used in the transformation. 
	 * @param output is an output file used in the transformation.
	 * @throws java.io.FileNotFoundException
	 * @throws javax.xml.transform.TransformerException
	 * @throws java.io.IOException
	 */
	final public void transformStreaming(File xml, File xsl, String output)
			throws FileNotFoundException, TransformerException, IOException {
			// Same as the File overload, but builds the output File from the path twice; both
			// refer to the same path.
			PrintStream outputPrintStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(output))), true);
			transformStreaming(xml, xsl, new File(output), outputPrintStream);
	}

	/**
	 * Transforms the XML file using XSL file and streams the result into the output file,
	 * then runs the output file through the identity stylesheet.
	 * @param xml is an XML file used in the transformation.
	 * @param xsl is an XSL file used in the transformation.
	 * @param outputFile is an output file used in the transformation.
	 * @param outputPrintStream is the stream the streamed result is written to; it is closed after that pass.
	 * @throws TransformerException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void transformStreaming(File xml, File xsl, File outputFile, PrintStream outputPrintStream)
		throws TransformerConfigurationException, FileNotFoundException, TransformerException, IOException {
		// Two passes over one file: the XSL result is streamed through DelugeContentHandler into
		// the output, then that output is reread and rewritten through the identity stylesheet.
		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		final Transformer transformer = transformerFactory.newTransformer(convertFileToStreamSource(xsl));
		final StreamSource xmlSource = convertFileToStreamSource(xml);
		final DelugeContentHandler handler = new DelugeContentHandler(outputPrintStream);
		final Result result = new SAXResult(handler);
		// The handler must have finished writing before the second pass starts, or the identity
		// pass reads a truncated document.
		try {
			transformer.transform(xmlSource, result);
		} finally {
			outputPrintStream.close();
		}
		// The identity pass writes beside the output file, then its result replaces the output, so
		// the first-pass output is read whole before that file is overwritten.
		final File identityOutput = File.createTempFile("deluge", ".tmp", outputFile.getAbsoluteFile().getParentFile());
		try {
			transform(outputFile,new File(IDENTITY_XSLT),identityOutput);
			Files.move(identityOutput.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			identityOutput.delete();
		}
	}
	
	
	/**
	 * Transforms the XML file using XSL file and outputs into new file.
	 * @param xml is an XML file used in the transformation.
	 * @param xsl is an XSL file used in the transformation. 
	 * @param output is an file used in the transformation.
	 * @throws javax.xml.transform.TransformerException
	 * @throws java.io.FileNotFoundException
	 * @throws java.io.IOException
	 */
	final public void transform(File xml, File xsl, File output)
		throws TransformerConfigurationException,
			FileNotFoundException,
			TransformerException,
			IOException {

		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		final Transformer xformer = transformerFactory.newTransformer(convertFileToStreamSource(xsl));
		final StreamSource xmlSource = convertFileToStreamSource(xml);
		// The output file is created or overwritten when the transformer writes the result.
		final StreamResult result = new StreamResult(output);
		xformer.transform(xmlSource, result);
	}

	/**
	 * Transforms the XML file using XSL file and outputs into new file.
	 * @param xml is an XML file used in the transformation.
	 * @param xsl is an XSL file used in the transformation. 
	 * @param output is an output file used in the transformation.
	 * @throws javax.xml.transform.TransformerException
	 * @throws javax.xml.transform.TransformerConfigurationException
	 * @throws java.io.IOException
	 */
	final public void transform(File xml, File xsl, String output)
		throws TransformerException,
			TransformerConfigurationException,
			IOException {

		File outputFile = new File(output);
		transform(xml, xsl, outputFile);
	}

	/**
	 * Converts File object to StreamSource object.
	 * @param file is a file used in the transformation.
	 * @return the file object converted as a stream source.
	 * @throws FileNotFoundException
	 */
	private StreamSource convertFileToStreamSource(File file) 
			throws FileNotFoundException {
		// Opens the stream immediately, so a missing file throws FileNotFoundException here. The
		// parser closes the stream when it has read it.
		return new StreamSource(new FileInputStream(file));
	}
}

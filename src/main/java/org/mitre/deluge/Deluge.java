package org.mitre.deluge;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.transform.TransformerException;

/**
 * Class that is called by the console or main() to run the transformation.
 * Will launch DelugeTransformer class.
 * 
 */
public final class Deluge {
	private static PrintStream outputPrintStream;
	/**
	 * Method that handles arguments that are passed in from console or main(). Will call
	 * DelugeTransformer class.
	 * @param args: arguments passed in from console or main()
	 */
	public static void main(String[] args) {

		// Exactly three arguments are required, in the order XML file, XSL file, output file; any
		// other count prints usage and exits without transforming.
		if (args.length != 3) {
			printStandardMessage();
			return;
		}
		File xmlFile = null;
		File xslFile = null;
		File outputFile = null;
		// The File constructor throws only on a null path, so these catches do not check that a
		// file exists; a missing input surfaces later as an IOException from the transformer.
		try {
			xmlFile = new File(args[0]);
		}catch (Exception ex) {
			System.out.println("It appears that your first argument is not a valid file.");
			printStandardMessage();
			return;
		}
		try {
			xslFile = new File(args[1]);
		}catch (Exception ex) {
			System.out.println("It appears that your second argument is not a valid file.");
			printStandardMessage();
			return;
		}
		try {
			outputFile = new File(args[2]);
		}catch (Exception ex) {
			System.out.println("It appears that your third argument is not a valid file.");
			printStandardMessage();
			return;
		}

		// Closes the static stream on exit, including Ctrl-c. This field is never assigned here,
		// so the hook closes nothing unless it is set elsewhere.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			public void run(){
				if(outputPrintStream != null){
					outputPrintStream.close();
				}
			}
		});

		try {
			final DelugeTransformer transformer=new DelugeTransformer();
			transformer.transformStreaming(xmlFile, xslFile, outputFile);
		} catch (IOException ex) {
			System.out.println("A file cannot be found: " + ex.getMessage());
			printStandardMessage();
		} catch (TransformerException ex) {
			System.out.println("There was a problem with the tranformation: " + ex.getMessage());
			printStandardMessage();
		}
	}

	/**
	 * Prints the standard usage string.
	 */
	private static void printStandardMessage() {
		System.out.println("To run: java -jar deluge-0.5.jar xmlFile.xml xslFile.xsl outputFile.html");
		System.out.println("Replace '0.5' with the current version and '.html' with the correct output type.");
		System.out.println("To quit: Ctrl-c");
	}
}

/*
 * Command-line harness that loads an EDIFACT schema from the first argument and parses the file
 * named by the second argument with it. It prints the functional acknowledgments from the parse
 * result and the acknowledgment messages built from them. If message data is present, it can dump
 * that data as YAML. It then writes the document back out and compares that text with the input.
 */
package com.garletia.flatfile.schema.test;

import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.edifact.EdifactSchemaDefs;
import com.garletia.flatfile.schema.model.DelimitedCompositeComponent;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.tools.DecodeContrl;
import com.garletia.flatfile.schema.tools.DocumentTest;
import com.garletia.flatfile.schema.tools.DocumentTest$;
import com.garletia.flatfile.schema.tools.DocumentTestEdifact;
import com.garletia.flatfile.schema.tools.YamlSupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class TestEdifactDocument {

	/**
	 * Charset used to turn the input text into the byte stream that the parser reads.
	 */
	private static final String CHARSET = "ISO8859-1";

	private static void printAcknowledgments(Map<String,Object> result) {
		List<Map<String,Object>> acks = (List<Map<String,Object>>) result.get(SchemaJavaValues.functionalAcksGenerated());
		if (acks != null) {
			// Key of the second component in the first composite of the UNB version 4 segment
			// definition; each acknowledgment's interchange map gets "4" under this key before it
			// is decoded.
			String key = ((DelimitedCompositeComponent) EdifactSchemaDefs.segUNBv4().components().head()).composite().components().apply(1).key();
			for(Map<String,Object> ack: acks) {
				((Map<String,Object>) ack.get(SchemaJavaValues.interchangeKey())).put(key, "4");
				System.out.println(DecodeContrl.decode(ack));
			}
		}
	}

	/**
	 * Both texts are compared with line breaks removed. Only the first mismatch is reported, with
	 * up to 40 characters on each side. For example, a mismatch at index 10 with both texts at
	 * least 50 long shows substring(0, 50).
	 */
	private static void checkWrite(DocumentTest test, String text, Map<String,Object> result) {

		String input = DocumentTest$.MODULE$.stripLineBreaks(text);

		String outtext = test.printDoc(result);

		String output = DocumentTest$.MODULE$.stripLineBreaks(outtext);

		System.out.println("\nOutput comparison:");

		if (output.length() != input.length()) {
			System.out.println("Different lengths (" + output.length() + " vs "
					+ input.length() + ")");
		}
		int length = Math.min(input.length(), output.length());
		int index = -1;
		// Stops at the first differing index, or at length when the shorter text is a prefix of
		// the longer.
		while (++index < length && input.charAt(index) == output.charAt(index))
			;
		if (index < length) {
			System.out.println("Different text starting at " + index);
			int base = Math.max(index - 40, 0);
			int limit = Math.min(index + 40, length);
			System.out.println("output '" + output.substring(base, limit) + "'");
			System.out.println("input  '" + input.substring(base, limit) + "'");
		}
	}

	@SuppressWarnings("unused")
	public static void main(String[] args) {
		if (args.length < 2) {
			throw new IllegalArgumentException(
					"Missing required argument(s): schema-path file-path [print/noprint]");
		}
		if (args.length > 3) {
			throw new IllegalArgumentException(
					"Too many argument(s): schema-path file-path [print/noprint]");
		}
		// Only an exact "print" enables the YAML dump; any other third argument acts as noprint.
		boolean print = (args.length > 2 && "print".equals(args[2]));

		EdiSchema schema = DocumentTest$.MODULE$.loadSchema(args[0]);

		DocumentTest test = new DocumentTestEdifact(schema);
		try {
			String input = DocumentTest$.MODULE$.readAsString(args[1]);

			InputStream is = new ByteArrayInputStream(input.getBytes(CHARSET));

			Map<String, Object> result = test.parse(is);

			System.out.println("\nFunctional acknowledgement(s):");
			printAcknowledgments(result);

			test.prepareOutput(result);
			// Falls back to default delimiters when none were recorded.
			if (!result.containsKey(SchemaJavaValues.delimiterCharacters())) {
				result.put(SchemaJavaValues.delimiterCharacters(), "+:*'?");
			}

			// Shallow copy, so the delimiter change below applies only to printing the
			// acknowledgments and not to the later round-trip write.
			Map<String, Object> copy = new HashMap(result);
			String delims = (String) copy.get(SchemaJavaValues.delimiterCharacters());
			// Replaces the character at index 3 with a newline, so the default "+:*'?" becomes
			// "+:*\n?"; this needs at least four characters.
			delims = delims.substring(0,3) + '\n' + delims.substring(4);
            copy.put(SchemaJavaValues.delimiterCharacters(), delims);

			System.out.println("Acknowledgment message(s):");
			System.out.println(test.printAck(copy));

			Map<String, Object> messages = (Map<String, Object>) result
					.get(EdifactSchemaDefs.messagesMap());
			if (messages != null && messages.size() > 0) {
				if (print) {
					StringWriter writer = new StringWriter();
					YamlSupport.writeMap(result, writer);
					String output = writer.toString();

					System.out.println("Message data:");
					System.out.println(output);
				}
				checkWrite(test, input, result);
			} else {
				System.out.println("Message data not present");
			}
		} catch (Exception e) {
			// Failures are printed and not rethrown, so main still returns normally.
			e.printStackTrace();
		}

	}

}

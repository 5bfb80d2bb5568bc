// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIParser: parses lines of GDB/MI output into records.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

/**
 * Grammar of GDB/MI output: [token] ("^" | "*" | "+" | "=") class ("," variable "=" value)*, or a
 * stream record "~" | "@" | "&" c-string; a value is a c-string, a tuple "{...}" or a list "[...]".
 */
public class MIParser {

	private String fLine;
	private int fPos;

	/** The token of a line that starts with one, or -1. */
	private int parseToken() {
		int start = fPos;
		while (fPos < fLine.length() && Character.isDigit(fLine.charAt(fPos)))
			fPos++;
		return fPos > start ? Integer.parseInt(fLine.substring(start, fPos)) : -1;
	}

	/** The line as a result record, or null when it is none. */
	public synchronized MIResultRecord parseMIResultRecord(String line) {
		fLine = line;
		fPos = 0;
		int token = parseToken();
		if (fPos >= fLine.length() || fLine.charAt(fPos) != '^')
			return null;
		fPos++;
		MIResultRecord rr = new MIResultRecord();
		rr.setToken(token);
		rr.setResultClass(parseClass());
		rr.setMIResults(parseResults());
		return rr;
	}

	/** The line as an out-of-band record, or null when it is none. */
	public synchronized MIOOBRecord parseMIOOBRecord(String line) {
		fLine = line;
		fPos = 0;
		int token = parseToken();
		if (fPos >= fLine.length())
			return null;
		MIAsyncRecord async;
		MIStreamRecord stream;
		switch (fLine.charAt(fPos++)) {
		case '*': async = new MIExecAsyncOutput(); break;
		case '+': async = new MIStatusAsyncOutput(); break;
		case '=': async = new MINotifyAsyncOutput(); break;
		case '~': stream = new MIConsoleStreamOutput(); return stream(stream);
		case '@': stream = new MITargetStreamOutput(); return stream(stream);
		case '&': stream = new MILogStreamOutput(); return stream(stream);
		default: return null;
		}
		async.setToken(token);
		async.setAsyncClass(parseClass());
		async.setMIResults(parseResults());
		return async;
	}

	private MIStreamRecord stream(MIStreamRecord stream) {
		stream.setCString(fPos < fLine.length() && fLine.charAt(fPos) == '"' ? parseCString() : fLine.substring(fPos));
		return stream;
	}

	private String parseClass() {
		int start = fPos;
		while (fPos < fLine.length() && fLine.charAt(fPos) != ',')
			fPos++;
		return fLine.substring(start, fPos);
	}

	private MIResult[] parseResults() {
		List<MIResult> results = new ArrayList<>();
		while (fPos < fLine.length() && fLine.charAt(fPos) == ',') {
			fPos++;
			results.add(parseResult());
		}
		return results.toArray(new MIResult[results.size()]);
	}

	private MIResult parseResult() {
		MIResult result = new MIResult();
		int start = fPos;
		while (fPos < fLine.length() && "=,}]".indexOf(fLine.charAt(fPos)) < 0) //$NON-NLS-1$
			fPos++;
		result.setVariable(fLine.substring(start, fPos).trim());
		if (fPos < fLine.length() && fLine.charAt(fPos) == '=') {
			fPos++;
			result.setMIValue(parseValue());
		}
		return result;
	}

	private MIValue parseValue() {
		if (fPos >= fLine.length())
			return new MIConst();
		char c = fLine.charAt(fPos);
		if (c == '{' || c == '[') {
			fPos++;
			char close = c == '{' ? '}' : ']';
			List<MIResult> results = new ArrayList<>();
			List<MIValue> values = new ArrayList<>();
			while (fPos < fLine.length() && fLine.charAt(fPos) != close) {
				char first = fLine.charAt(fPos);
				if (first == '"' || first == '{' || first == '[')
					values.add(parseValue());
				else
					results.add(parseResult());
				if (fPos < fLine.length() && fLine.charAt(fPos) == ',')
					fPos++;
				else if (fPos < fLine.length() && fLine.charAt(fPos) != close)
					break; // malformed: stop here
			}
			if (fPos < fLine.length())
				fPos++;
			MIResult[] r = results.toArray(new MIResult[results.size()]);
			MIValue[] v = values.toArray(new MIValue[values.size()]);
			if (c == '{') {
				MITuple tuple = new MITuple();
				tuple.setMIResults(r);
				tuple.setMIValues(v);
				return tuple;
			}
			MIList list = new MIList();
			list.setMIResults(r);
			list.setMIValues(v);
			return list;
		}
		MIConst value = new MIConst();
		if (c == '"')
			value.setCString(parseCString());
		return value;
	}

	/** The text between the quotes at the current position, escapes kept. */
	private String parseCString() {
		int start = ++fPos;
		while (fPos < fLine.length() && fLine.charAt(fPos) != '"')
			fPos += fLine.charAt(fPos) == '\\' ? 2 : 1;
		String str = fLine.substring(start, Math.min(fPos, fLine.length()));
		fPos++;
		return str;
	}
}

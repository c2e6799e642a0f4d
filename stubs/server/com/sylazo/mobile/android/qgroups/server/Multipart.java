// Part of the stand-in for the QGroups app's backend (tests and local runs): reads a multipart/form-data body.
package com.sylazo.mobile.android.qgroups.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
	private static final Pattern TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

	/** An uploaded file part. */
	static final class Part {
		final String filename, contentType;
		final byte[] data;

		Part(String filename, String contentType, byte[] data) {
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
		}
	}

	/** Parts with a filename go to files; all others are UTF-8 text values. */
	static void parse(byte[] body, String contentType, Map<String, List<String>> values, Map<String, Part> files) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!b.find()) {
			return;
		}
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				return;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				return;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
			Matcher name = NAME.matcher(headers), filename = FILENAME.matcher(headers), type = TYPE.matcher(headers);
			if (name.find()) {
				if (filename.find()) {
					files.put(name.group(1), new Part(filename.group(1), type.find() ? type.group(1) : "application/octet-stream", data));
				} else {
					values.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

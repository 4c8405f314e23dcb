// Stand-in for the security framework's SecurityUtil: MIME type detection, handed on to Apache Tika.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.tika.Tika;

public class SecurityUtil {
	private static final Tika TIKA = new Tika();

	public static String getMimeTypeUsingTika(File file, String fileName) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return TIKA.detect(in, fileName != null ? fileName : file.getName());
		}
	}
}

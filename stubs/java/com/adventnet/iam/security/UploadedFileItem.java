// Stand-in for the security framework's uploaded file: the stored file, its name, and the error that refused it.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
	private final String fileName;
	private final File uploadedFile;
	private final IAMSecurityException exception;

	public UploadedFileItem(String fileName, File uploadedFile, IAMSecurityException exception) {
		this.fileName = fileName;
		this.uploadedFile = uploadedFile;
		this.exception = exception;
	}

	public String getExtension() {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	public File getUploadedFile() {
		return uploadedFile;
	}

	public IAMSecurityException getException() {
		return exception;
	}
}

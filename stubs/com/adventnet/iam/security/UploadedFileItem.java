// Stand-in for the host's multipart upload item: one uploaded file saved on disk (request attribute MULTIPART_FORM_REQUEST).
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
	private final File uploadedFile;

	public UploadedFileItem(File uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public File getUploadedFile() {
		return uploadedFile;
	}
}

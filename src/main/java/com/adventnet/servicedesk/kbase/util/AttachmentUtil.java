/*
 * Checks whether the attachment directory exists and is writable and records the answer, and
 * stamps a move-attachments time; both values go to GlobalConfig under the FileAttachment
 * category. It also copies or deletes whole directory trees and builds upload error texts.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AttachmentUtil {
	private static final Logger LOGGER = Logger.getLogger(AttachmentUtil.class.getName());
	private static AttachmentUtil instance;

	public static synchronized AttachmentUtil getInstance() {
		if (instance == null) {
			instance = new AttachmentUtil();
		}
		return instance;
	}

	public boolean checkAndUpdateStorageFlag() throws Exception {
		File path = new File(ServiceDeskUtil.getInstance().getAttachmentPath());
		// A missing path, a plain file or a read-only directory all give false, and that false is
		// stored too.
		boolean available = path.isDirectory() && path.canWrite();
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("IsAttachmentPathAvailable", "FileAttachment", String.valueOf(available));
		LOGGER.log(Level.INFO, "Attachment path {0} available: {1}", new Object[] {path, available});
		return available;
	}

	public void setMoveAttachemntSchedule() throws Exception {
		// Stores the current epoch milliseconds as text.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("MoveAttachmentsScheduledTime", "FileAttachment", String.valueOf(System.currentTimeMillis()));
	}

	/** Copies the folder's files into destination and leaves the source as it is. */
	public boolean copyAttachmentDirectory(File source, File destination) {
		destination.mkdirs();
		File[] children = source.listFiles();
		// listFiles returns null when source is not a directory or cannot be read; the result then
		// only says whether destination exists as a directory.
		if (children == null) {
			return destination.isDirectory();
		}
		boolean copied = destination.isDirectory();
		for (File child : children) {
			File target = new File(destination, child.getName());
			if (child.isDirectory()) {
				// &= keeps a failure sticky while the loop goes on copying the remaining entries.
				copied &= copyAttachmentDirectory(child, target);
			} else {
				try {
					// An existing file of the same name in destination is overwritten.
					Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Could not copy " + child, e);
					copied = false;
				}
			}
		}
		return copied;
	}

	public void deleteAttachmentDirectory(File directory) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first, so each directory is emptied before its own delete.
				deleteAttachmentDirectory(child);
			}
		}
		directory.delete();
	}

	public String getErrorMessage(String errorCode) throws Exception {
		// The error code completes the message key, and the configured AttachmentSize is passed as
		// the message's first argument.
		return SDPAPIUtil.getI18NString("sdp.attachment.upload.error." + errorCode,
				new Object[] {GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment")});
	}
}

/*
 * Serves the attachment settings API at attachment_settings and attachment_settings/<operation>.
 * service checks the path and method, requires the SDAdmin role and saves multipart file parts to
 * temp files. It then builds an APIRequest from the input_data parameter and passes it to
 * AttachmentSettingsHandler: named operations go to handleOperation, GET to getEntity and PUT to
 * edit. Each outcome, success or failure, is written as the JSON of one
 * EntityOrRelationshipResponse, and the temp files are deleted afterwards. init stores the
 * attachment folder's canonical path at start-up.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.AttachmentSettingsHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONException;
import org.json.JSONObject;

public class V3APIServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(V3APIServlet.class.getName());

	/** A fresh install keeps its attachments in the server home: store that path and make its folders. */
	@Override
	public void init() {
		try {
			// getAttachmentPath falls back to the server home while none is stored, so this stores
			// either the existing path or that home in canonical form; a failure is only logged
			// and the servlet still starts.
			String path = new File(ServiceDeskUtil.getInstance().getAttachmentPath()).getCanonicalPath();
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("Attachment_Path", "FileAttachment", path);
			new File(path, "fileAttachments").mkdirs();
			new File(path, "mediaFiles").mkdirs();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot prepare the attachment path", e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A null path info becomes "null", so substring(1) gives "ull" and the request ends in
		// 404; split drops trailing empty pieces, so attachment_settings/test/ still counts as two
		// segments.
		String[] path = String.valueOf(request.getPathInfo()).substring(1).split("/");
		boolean operation = path.length == 2;
		if (!"attachment_settings".equals(path[0]) || path.length > 2) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Named operations allow GET, POST and PUT; the plain entity path allows only GET and PUT.
		if (!List.of(operation ? new String[] {"GET", "POST", "PUT"} : new String[] {"GET", "PUT"}).contains(request.getMethod())) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		Entity entity = new Entity(path[0]);
		EntityOrRelationshipResponse answer = new EntityOrRelationshipResponse(entity.getName());
		int status = HttpServletResponse.SC_OK;
		List<UploadedFileItem> files = new ArrayList<>();
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				// Set before throwing so that the catch keeps 403 instead of turning it into 400.
				status = HttpServletResponse.SC_FORBIDDEN;
				throw new SDPAPIException(APICodes.CodeEnum.PERMISSION_DENIED.getCode());
			}
			readFiles(request, files);
			String inputData = request.getParameter("input_data");
			// A missing input_data is treated as an empty object; text that is not JSON throws
			// JSONException and ends in 400.
			APIRequest apiRequest = new APIRequest(entity, inputData == null ? new JSONObject() : new JSONObject(inputData), files);
			AttachmentSettingsHandler handler = new AttachmentSettingsHandler(entity);
			APIResult result;
			if (operation) {
				apiRequest.convenienceOperationName = path[1];
				result = handler.handleOperation(apiRequest);
			} else if ("GET".equals(request.getMethod())) {
				result = handler.getEntity(null, apiRequest);
			} else {
				handler.edit(apiRequest);
				// edit fills apiRequest.er, which becomes the result.
				result = new APIResult(apiRequest.er);
			}
			if (result == null || result.getResponse() == null) {
				throw new SDPAPIException(APICodes.CodeEnum.INPUT_MISSING.getCode());
			}
			answer = result.getResponse();
			status = answer.isFailed() ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_OK;
		} catch (SDPAPIException | JSONException e) {
			answer.addMessages(failure(e));
			// Keeps an earlier non-OK status such as 403; otherwise the input error becomes 400.
			status = status == HttpServletResponse.SC_OK ? HttpServletResponse.SC_BAD_REQUEST : status;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "API request failed", e);
			answer.addMessages(failure(e));
			status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} finally {
			// Runs on failure too, so no temp upload outlives the request.
			files.forEach(file -> file.getUploadedFile().delete());
		}
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(answer.toJSON().toString());
	}

	private void readFiles(HttpServletRequest request, List<UploadedFileItem> files) throws Exception {
		if (request.getContentType() == null || !request.getContentType().startsWith("multipart/")) {
			return;
		}
		// AttachmentSize is in megabytes and is 10 when unset: 10 * 1024 * 1024 = 10485760 bytes.
		long limit = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment", "10")) * 1024 * 1024;
		for (Part part : request.getParts()) {
			// Parts without a submitted file name are plain form fields, which are read through
			// getParameter instead.
			if (part.getSubmittedFileName() == null) {
				continue;
			}
			// Keeps only the last path element, so dir/a.txt is stored as a.txt.
			String fileName = new File(part.getSubmittedFileName()).getName();
			File file = Files.createTempFile("upload", "_" + fileName).toFile();
			IAMSecurityException error = null;
			// An oversized part is not copied: its temp file stays empty and the item carries the
			// FILE_SIZE_EXCEEDED error instead.
			if (part.getSize() > limit) {
				error = new IAMSecurityException("FILE_SIZE_EXCEEDED");
			} else {
				try (InputStream in = part.getInputStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			files.add(new UploadedFileItem(fileName, file, error));
		}
	}

	private EntityMessages failure(Exception e) {
		EntityMessages em = new EntityMessages();
		em.addFailure(e);
		return em;
	}
}

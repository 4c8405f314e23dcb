package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.servicedesk.util.SDPHAUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("static-access")
public class AttachmentSettingsHandler extends AdminEntityHandler {
	private Logger logger = Logger.getLogger(AttachmentSettingsHandler.class.getName());
	public AttachmentSettingsHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		return getConfigurations(apiRequest);
	}

	public void edit(APIRequest apiRequest) {
		saveAttachmentSettings(apiRequest);
	}
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception{
		APIResult apiresult = null;
		String convenienceName = apiRequest.convenienceOperationName;
		if ("extensions".equals(convenienceName)) {
			apiresult = getAllowedExtensions(apiRequest);
		}
		else if ("upload_new_extension".equals(convenienceName)) {
			apiresult = updateCustomExtensions(apiRequest);
		}
		else if(apiRequest.convenienceOperationName.equals("update_storage_flag"))
		{
			boolean is_available=AttachmentUtil.getInstance().checkAndUpdateStorageFlag();
			if(!is_available)
			{
				throw new SDPAPIException(APICodes.CodeEnum.ATTACHMENT_PATH_NOT_AVAILABLE.getCode());
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.addMessages(new EntityMessages());
			apiresult = new APIResult(er);
		}
		else {
			return super.handleOperation(apiRequest);
		}
		return apiresult;
	}
	private APIResult getAllowedExtensions(APIRequest apiRequest) throws Exception {
		ListResponse er=null;
		ListInfo listInfo = apiRequest.inputData.listInfoObj;
		if(listInfo != null) {
			int rowCount = 0;
			JSONArray jArr = new JSONArray();
			boolean hasManyRows = false;
			int startIndex = listInfo.getStartIndex() - 1;
			int limit = startIndex + listInfo.getRowCount();
			List<String> extensionList = new LinkedList<>(SecurityUtil.getInstance().getExtnVsMimeTypeList().keySet());
			if (listInfo.getSearchRule() != null) {
				String searchVal = apiRequest.inputData.getInputJSON().getJSONObject("list_info").getJSONArray("search_criteria").getJSONObject(0).getJSONArray("values").getString(0);
				searchVal = searchVal.toLowerCase();
				int matchIndex = 0;
				for (String extn : extensionList) {
					if (extn.contains(searchVal) && matchIndex++ >= startIndex) {
						if (rowCount == limit - startIndex) {
							hasManyRows = true;
							break;
						}
						JSONObject jObj = new JSONObject();
						jObj.put("name", extn);
						jObj.put("id", extn);
						jArr.put(jObj);
						rowCount++;
					}
				}
			} else {
				if (extensionList.size() < limit) {
					limit = extensionList.size();
				}	
				for (int i = startIndex; i < limit; i++) {
					JSONObject obj = new JSONObject();
					String extn = extensionList.get(i);
					obj.put("name", extn);
					obj.put("id", extn);
					jArr.put(obj);
				}
				rowCount = limit - startIndex;
				hasManyRows = limit < extensionList.size();
			}
			er=new ListResponse("extensions", jArr, listInfo, new EntityMessages(), rowCount, hasManyRows);
		}
		return new APIResult(er);
	}


	private APIResult getConfigurations(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("attachment_path", GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path", "FileAttachment"));
			jObj.put("attachment_size", GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment"));
			String type = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
			if (type != null && !type.equalsIgnoreCase("")) {
				if (type.equalsIgnoreCase("WHITELIST")) {
					type = "Include";
				} else {
					type = "Exclude";
				}
			} else {
				type = "All Files";
			}
			jObj.put("filter_type", type);
			String extns = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
			if (extns != null && !extns.isEmpty()) {
				jObj.put("extensions", ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions").split(","));
			} else {
				jObj.put("extensions", new String[0]);
			}
			boolean is_fos_service = false;
			if("Enabled".equals(SDPHAUtil.getInstance().getHAConfigValue("HAMODE")))
			{
				is_fos_service = true;
			}
			jObj.put("is_fos_service", is_fos_service);
			jObj.put("default_path", new File(ServiceDeskUtil.getInstance().getServerHomeDir()).getCanonicalPath());
			er = new EntityOrRelationshipResponse("attachment_settings");
			er.setData(jObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new APIResult(er);
	}

	private void saveAttachmentSettings(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("attachment_settings");
		try {
			ArrayList<FieldDiff> fieldDiffArrayList=new ArrayList<FieldDiff>();
			JSONObject input = apiRequest.inputData.getInputJSON();
			JSONObject response = new JSONObject();
			List<Object> extnsArr = input.getJSONArray("extensions").toList();
			if (!input.getString("filter_type").equals("All Files")){
				if (extnsArr.size() == 0){
					logger.log(Level.SEVERE,"Invalid file extension given : "+extnsArr);
					throw new SDPAPIException("sdp.security.invalid.file.extension", 4001,"extensions");
				}
				Map<String, List<String>> extnVsMimeTypes = SecurityUtil.getInstance().getExtnVsMimeTypeList();
				extnsArr.removeAll(extnVsMimeTypes.keySet());
				if (extnsArr.size() > 0) {
					logger.log(Level.SEVERE,"Invalid file extension given : "+extnsArr);
					throw new SDPAPIException("sdp.security.invalid.file.extension", 4001,"extensions");
				}
			}
			EntityMessages em = new EntityMessages();
			String attachmentSize = input.get("attachment_size").toString();
			if (!attachmentSize.equals("")){
				Integer attSize =  new Integer (attachmentSize);
				if(!GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize","FileAttachment","10").equalsIgnoreCase(attSize.toString())){
					fieldDiffArrayList.add(new FieldDiff("attachmentsize",GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize","FileAttachment","10"),attSize));
				}
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("AttachmentSize", "FileAttachment", attachmentSize);
				response.put("attachment_size", attachmentSize);
			}	
			boolean isMoved = false;
			String attachmentPath = input.getString("attachment_path");
			attachmentPath = new File(attachmentPath).getCanonicalPath();
			logger.log(Level.INFO, "The attachment path from UI : {0}", attachmentPath);
			String oldPath = ServiceDeskUtil.getInstance().getAttachmentPath();
			oldPath = new File(oldPath).getCanonicalPath();
			logger.log(Level.INFO, "old attachmentpath is : {0}", oldPath);
			try {
				Criteria globalConfigCrit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FileAttachment", 0);
				Criteria globalConfigCrit2 = globalConfigCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Attachment_Path", 0));
				DataObject dob1 = DataAccessUtil.getInstance().get("GlobalConfig", globalConfigCrit2);
				Row globalConfigRow1 = dob1.getRow("GlobalConfig", globalConfigCrit2);
				String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
				defaultAttachmentPath = new File(defaultAttachmentPath).getCanonicalPath();
				attachmentPath = attachmentPath.replaceAll("\\u0000","");
				File attachmentPathFile = new File(attachmentPath);
				boolean isValidPath = false;
				if (attachmentPathFile.exists()) {
					String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase() + (File.separator);
					String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + (File.separator);
					if (newCanonicalPath.equals(serverCanonicalPath) || (newCanonicalPath.indexOf(serverCanonicalPath) != 0)) {
						isValidPath = true;
					}
				}
				String testFile = "checkForPresence";
				File checkIfPresent = new File(attachmentPath + File.separator + testFile);
				if (attachmentPathFile.exists() && isValidPath && checkIfPresent.mkdirs()) {
					checkIfPresent.delete();
					logger.log(Level.SEVERE, " Path is present and available for saving the attachments.", testFile);
					if (!attachmentPath.equals(defaultAttachmentPath)) {
						try {
							logger.log(Level.INFO, "Setting Move Attachments schedule");
							AttachmentUtil.getInstance().setMoveAttachemntSchedule();
						} 
						catch (Exception ex) {
							ex.printStackTrace();
							logger.log(Level.SEVERE, "Exception while trying for Move Attachment task " + ex);
							try {
								ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
							}

						}
					}
				}
				else if (oldPath == null || oldPath.length() == 0 || oldPath.equals(attachmentPath) || oldPath.equals(defaultAttachmentPath)) {
					attachmentPath = defaultAttachmentPath;
					em.addLocalizedMesasge(MessageType.WARNING,"sdp.admin.settings.failure.attachmentpathconfig");
					logger.log(Level.SEVERE, " Path is not accessible for saving the attachments.", testFile);
				} 				
				else {
					attachmentPath = oldPath;
					em.addLocalizedMesasge(MessageType.WARNING,"sdp.admin.settings.failure.attachmentpathconfig.oldpath");
					logger.log(Level.SEVERE, " Path is not accessible for saving the attachments, so it should be in previous path", testFile);
				}
				logger.log(Level.INFO,attachmentPath+"old path file attach:"+oldPath);
				if (oldPath != null && oldPath.length() != 0 && !oldPath.equals(attachmentPath)) {
					File oldPathFile = new File(oldPath + File.separator + "fileAttachments");
					File destFile = new File(attachmentPath + File.separator + "fileAttachments");
					File oldPathMediaFiles = new File(oldPath + File.separator + "mediaFiles");
					File destMediaFiles = new File(attachmentPath + File.separator + "mediaFiles");
					if ((!oldPathFile.exists()) && (!input.optBoolean("force_update"))) {
						logger.log(Level.SEVERE, "Existing attachment path (" + oldPathFile.getPath() + ") is not available");
						throw new SDPAPIException(APICodes.CodeEnum.OLD_ATTACHMENT_PATH_NOT_AVAILABLE.getCode());
					}
					if (oldPathFile.exists() && destFile.getCanonicalPath().contains(oldPathFile.getCanonicalPath()))
						throw new Exception();
					
					logger.log(Level.INFO, "Moving Attachment Files from old path to new path");
					boolean attachmentMoved = AttachmentUtil.getInstance().copyAttachmentDirectory(oldPathFile, destFile);
					logger.log(Level.INFO, "Attachment movement status - " + attachmentMoved);
					
					logger.log(Level.INFO, "Moving media Files from old path to new path");
					boolean mediaMoved = AttachmentUtil.getInstance().copyAttachmentDirectory(oldPathMediaFiles, destMediaFiles);
					logger.log(Level.INFO, "Media movement status - " + mediaMoved);
					
					isMoved = attachmentMoved && mediaMoved;
					logger.log(Level.INFO, oldPathFile + "moved or not : {0}", isMoved);
					if(isMoved){
						AttachmentUtil.getInstance().deleteAttachmentDirectory(oldPathFile);
						AttachmentUtil.getInstance().deleteAttachmentDirectory(oldPathMediaFiles);
						ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Self-Service Portal", "Updated attachment Path.", "", 2, 2);
						fieldDiffArrayList.add(new FieldDiff("attachmentpath", globalConfigRow1.get("PARAMVALUE"), attachmentPath));
					}
					else {
						attachmentPath = oldPath;
						em.addLocalizedMesasge(MessageType.WARNING,"sdp.admin.settings.failure.attachmentmove");
					}
				}
				if(!attachmentPath.equals(oldPath)){
					logger.log(Level.INFO, attachmentPath+"old path file attach 1:"+oldPath+""+defaultAttachmentPath);
					globalConfigRow1.set("PARAMVALUE", attachmentPath);
					dob1.updateRow(globalConfigRow1);
					logger.log(Level.INFO, "Attahment path row : {0}", globalConfigRow1);
					ResourcesUtil.getInstance().update(dob1);
					logger.log(Level.INFO, "Updated : {0}", attachmentPath);
					// checking permission after updating path
					AttachmentUtil.getInstance().checkAndUpdateStorageFlag();
				}
				response.put("attachment_path", attachmentPath);
			} 
			catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while saving Attachment_Path in settings ", e);
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Self-Service Portal", "Error while saving the Self-Service Portal settings.", e.toString(), 1, 2);
				throw e;
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AttachmentConfig"));
			sql.addSelectColumn(Column.getColumn("AttachmentConfig", "*"));
			Criteria blackOrWhiteList = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "BlackList_Or_WhiteList", 0);
			Criteria fileExtension = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"),"FileExtensions", 0);
			sql.setCriteria(blackOrWhiteList.or(fileExtension));
			DataObject attachmentconfigDO = DataAccessUtil.getInstance().get(sql);
			Row row = attachmentconfigDO.getRow("AttachmentConfig",blackOrWhiteList);
			String filterType = input.getString("filter_type");
			String existingFilterType = (String)row.get("PARAMVALUE");
			existingFilterType = "BLACKLIST".equals(existingFilterType) ? "Exclude":("".equals(existingFilterType) ? "All Files":"Include");
			if(!filterType.equalsIgnoreCase(existingFilterType)){
				fieldDiffArrayList.add(new FieldDiff("filtertype", "All Files".equals(existingFilterType) ? "No Restriction":existingFilterType,"All Files".equals(filterType) ? "No Restriction":filterType));
			}
			if(filterType.equals("All Files")){
				filterType = "";
			}
			else
				filterType = "Exclude".equals(filterType) ? "BLACKLIST" : "WHITELIST";
			row.set("PARAMVALUE", filterType);
			attachmentconfigDO.updateRow(row);
			row = attachmentconfigDO.getRow("AttachmentConfig",fileExtension);
			if(filterType.equals("")){
				if(!"".equalsIgnoreCase((String) row.get("PARAMVALUE"))){
					fieldDiffArrayList.add(new FieldDiff("extension", row.get("PARAMVALUE"),filterType));
				}
				row.set("PARAMVALUE", "");
			}
			else
			{
				String extns = input.getJSONArray("extensions").toString().replaceAll("\\[|\\]|\"", "").replaceAll(",( )*", ",");
				if(!extns.equalsIgnoreCase( (String) row.get("PARAMVALUE"))){
					String existingExtns = (String) row.get("PARAMVALUE");
					ArrayList <String> newaddedextns = "".equals(extns) ? new ArrayList <String>(): new ArrayList <String>(Arrays.asList(extns.split(",")));
					ArrayList <String> oldExtns = "".equals(existingExtns) ? new ArrayList <String>(): new ArrayList <String>(Arrays.asList(existingExtns.split(",")));
					newaddedextns.removeAll(oldExtns);
					if(!newaddedextns.isEmpty()){
						fieldDiffArrayList.add(new FieldDiff("extension", "",newaddedextns.toString().replaceAll("\\[|\\]|\"", "")));
					}
					newaddedextns= "".equals(extns) ? new ArrayList <String>(): new ArrayList <String>(Arrays.asList(extns.split(","))); 
					oldExtns.removeAll(newaddedextns);
					if(!oldExtns.isEmpty()){
						fieldDiffArrayList.add(new FieldDiff("extension", oldExtns.toString().replaceAll("\\[|\\]|\"", ""),""));
					}
				}
				row.set("PARAMVALUE", extns);
			}
			attachmentconfigDO.updateRow(row);
			ResourcesUtil.getInstance().update(attachmentconfigDO);
			if(fieldDiffArrayList.size()>0){
				HashMap paramMap = new HashMap();
				paramMap.put("module",apiRequest.entity.getName());
				paramMap.put("entityId", 1L);
				paramMap.put("operation","edit");
				paramMap.put("isCommonData", "true");
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null, paramMap);
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Attachment Settings", "Attachment Settings are updated" , null , 2,2);
			response.put("filter_type", input.getString("filter_type"));
			response.put("extensions", input.getJSONArray("extensions"));
			er.setData(response);
			er.addMessages(em);
			apiRequest.er.merge(er);
		} 
		catch (Exception e) {
			e.printStackTrace();
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			er.addMessages(em);
			apiRequest.er.merge(er);
		} 
	}	
	private APIResult updateCustomExtensions(APIRequest apiRequest) throws Exception {
		List<UploadedFileItem> files =  apiRequest.inputData.getFileList();
		if (files != null && files.size() > 0) {
			try {
				ArrayList<FieldDiff> fieldDiffArrayList=new ArrayList<FieldDiff>();
				UploadedFileItem uploadedFileItem = files.get(0);
				if (uploadedFileItem.getException() != null) {
					String errorMsg = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
					logger.log(Level.INFO, errorMsg); // No I18N
					throw new SDPAPIException(errorMsg, 4001);
				}
				String extn = uploadedFileItem.getExtension().toLowerCase();
				JSONObject customExtnsAndMimes = null;
				String contentType = com.adventnet.iam.security.SecurityUtil.getMimeTypeUsingTika(uploadedFileItem.getUploadedFile(), null);
				DataObject dObj = ServiceDeskUtil.getInstance().getAttachmentConfigCache();
				Criteria cri = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "CustomExtenstionsAndTypes",
						0);
				Row rowObj = dObj.getRow("AttachmentConfig", cri);
				if (rowObj != null) {// param row available, check if this extension already exists
					customExtnsAndMimes = new JSONObject(rowObj.getString("PARAMVALUE"));
					JSONArray mimes = customExtnsAndMimes.optJSONArray(extn);
					if (mimes == null) {
						customExtnsAndMimes.put(extn, new JSONArray());
						mimes = customExtnsAndMimes.getJSONArray(extn);
					}
					boolean typeFound = false;
					for (int i = 0; i < mimes.length(); i++) {
						if (contentType.equals(mimes.get(i))) {
							typeFound = true;
							break;
						}
					}
					if (typeFound) {
						logger.log(Level.INFO, "Content type already exists : " + contentType);
						throw new SDPAPIException(
								SDPAPIUtil.getI18NString("common.already_exsist",
										new Object[] {SDPAPIUtil.getI18NString("webhook.content_type") }),
								4001);
					}
					mimes.put(contentType);
					if(customExtnsAndMimes.toString().length() > 3000){
					   throw new SDPAPIException("sdp.admin.notification.email.autosuggesttoken.edit.save.lengtherror", 4001);
					}
					fieldDiffArrayList.add(new FieldDiff("extension", "", "New extension \""+extn+"\" added"));
					UpdateQueryImpl uq = new UpdateQueryImpl("AttachmentConfig"); // No I18N
					uq.setCriteria(cri);
					uq.setUpdateColumn("PARAMVALUE", customExtnsAndMimes.toString()); // No I18N
					ResourcesUtil.getInstance().update(uq);
				} 
				else {
					fieldDiffArrayList.add(new FieldDiff("extension", "", "New extension \""+extn+"\" added"));
					customExtnsAndMimes = new JSONObject();
					customExtnsAndMimes.put(extn, new JSONArray().put(contentType));
					dObj = ResourcesUtil.getInstance().constructDataObject();
					rowObj = new Row("AttachmentConfig"); // No I18N
					rowObj.set("PARAMVALUE", customExtnsAndMimes.toString()); // No I18N
					rowObj.set("PARAMETER", "CustomExtenstionsAndTypes"); // No I18N
					dObj.addRow(rowObj);
					ResourcesUtil.getInstance().add(dObj);
				}
				if(fieldDiffArrayList.size()>0){
					HashMap paramMap = new HashMap();
					paramMap.put("module",apiRequest.entity.getName());
					paramMap.put("entityId", 1L);
					paramMap.put("operation","edit");
					paramMap.put("isCommonData", "true");
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null, paramMap);
				}
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Attachment Settings",
						"New extension [EXTENSION: " + extn + ", CONTENTTYPE: " + contentType + "] added.", null, 2, 1); // No I18N
			} catch (SDPAPIException se) {
				se.printStackTrace();
				throw se;
			} catch (Exception e) {
				e.printStackTrace();
				throw new SDPAPIException(4004);
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		return null;
	}
}

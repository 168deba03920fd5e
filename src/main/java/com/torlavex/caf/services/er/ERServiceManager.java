package com.torlavex.caf.services.er;

import com.torlavex.caf.common.tds.TDSContext;
import com.torlavex.caf.common.tds.er.ERHandler;
import com.torlavex.caf.communication.RequestHandler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ERServiceManager implements RequestHandler {

	Log logger = LogFactory.getLog(ERServiceManager.class);	
	
	public void handleRequest (HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		// This is null if TDS_CTXT was never stored, and it is passed on unchanged to the handler
		// calls.
		TDSContext tdsCtxtObj = (TDSContext) req.getSession()
							.getServletContext().getAttribute("TDS_CTXT");
				
		ERHandler erHandler = ERHandler.getInstance();		
		
		JSONObject clientRequest =  new JSONObject();
		
		// JSONSerializer.toJSON returns a JSONArray for array text, so a parameter that is not a
		// JSON object fails this cast with ClassCastException.
		clientRequest = (JSONObject) JSONSerializer.toJSON(req.getParameter("clientRequest"));
		
		JSONObject responseArr = null;
		
		String operation = clientRequest.getString("operation");

		// The payload shape depends on the operation. CREATE_RELATIONSHIP and
		// GET_BATCH_RELATIONSHIPS read it as an array, the other four that use a payload read it
		// as an object, and GET_INTEGRATION_MODEL uses neither the payload nor the context.
		if(operation.equalsIgnoreCase(ERServiceConstants.CREATE_RELATIONSHIP)){
			logger.info("ERServiceManager:handleRequest() : Request Type : CREATE_RELATIONSHIP");
			responseArr = erHandler.createRelationship(clientRequest.getJSONArray("payload"), tdsCtxtObj);
		}
		else if(operation.equalsIgnoreCase(ERServiceConstants.DELETE_RELATIONSHIP)){
			logger.info("ERServiceManager:handleRequest() : Request Type : DELETE_RELATIONSHIP");
			responseArr = erHandler.deleteRelationship(clientRequest.getJSONObject("payload"), tdsCtxtObj);
		}
		else if(operation.equalsIgnoreCase(ERServiceConstants.GET_RELATIONSHIPS)){
			logger.info("ERServiceManager:handleRequest() : Request Type : GET_RELATIONSHIPS");
			responseArr = erHandler.getRelationships(clientRequest.getJSONObject("payload"), tdsCtxtObj);
		}
		else if(operation.equalsIgnoreCase(ERServiceConstants.GET_BATCH_RELATIONSHIPS)){
			logger.info("ERServiceManager:handleRequest() : Request Type : GET_BATCH_RELATIONSHIPS");
			responseArr = erHandler.getBatchRelationships(clientRequest.getJSONArray("payload"), tdsCtxtObj);
		}
		else if(operation.equalsIgnoreCase(ERServiceConstants.GET_TOOLID)){
			logger.info("ERServiceManager:handleRequest() : Request Type : GET_TOOLID");
			responseArr = erHandler.getToolID(clientRequest.getJSONObject("payload"), tdsCtxtObj);
		}
		else if(operation.equalsIgnoreCase(ERServiceConstants.GENERATE_FACILITYURL)){
			logger.info("ERServiceManager:handleRequest() : Request Type : GENERATE_FACILITYURL");
			responseArr = erHandler.generateFacilityURL(clientRequest.getJSONObject("payload"), tdsCtxtObj);
		}
		else if(operation.equalsIgnoreCase(ERServiceConstants.GET_INTEGRATION_MODEL)){
			logger.info("ERServiceManager:handleRequest() : Request Type : GET_INTEGRATION_MODEL");
			responseArr = erHandler.getIntegrationModel();
		}

		// The body is written even when no branch matched. In that case responseArr is null and
		// getCommentFilteredJSONString throws NullPointerException.
		resp.setContentType("text/json-comment-filtered");
		PrintWriter out  = resp.getWriter();
		out.println(getCommentFilteredJSONString(responseArr));
		out.close();		
	}
	
	private String getCommentFilteredJSONString(JSONObject jsonObj) {
		StringBuffer sb = new StringBuffer(
				jsonObj.toString());
		sb.insert(0, "/*");
		sb.append("*/");
		return sb.toString();
	}
	

	

}

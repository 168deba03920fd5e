package com.torlavex.caf.services;

import com.torlavex.caf.common.tds.TDSContext;
import com.torlavex.caf.common.tds.TDSHandler;
import com.torlavex.caf.communication.RequestHandler;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public class TDSServiceManager implements RequestHandler {

	public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		TDSContext tdsCtxtObj = (TDSContext) req.getSession().getServletContext().getAttribute("TDS_CTXT");

		JSONObject clientRequest = (JSONObject) JSONSerializer.toJSON(req.getParameter("clientRequest"));
		String operation = clientRequest.getString("operation");

		JSONArray responseArr = null;

		if (operation.equalsIgnoreCase("getExtendedAttributes")) {
			JSONObject payload = clientRequest.getJSONObject("payload");
			String applicationUid = payload.getString("applicationUid");
			responseArr = TDSHandler.getInstance().getExtendedAttributes(applicationUid, tdsCtxtObj);
		} else if (operation.equalsIgnoreCase("getFacilityDetails")) {
			JSONObject payload = clientRequest.getJSONObject("payload");
			String applicationUid = payload.getString("applicationUid");
			 String[] facilityTypes = null;
			// Without facilityTypes, null is passed on. Otherwise the JSON array is copied element
			// by element into a String array of the same size.
			if (payload.has("facilityTypes")) {
				JSONArray typesArr = payload.getJSONArray("facilityTypes");
				facilityTypes = new String[typesArr.size()];
				for (int i=0; i< typesArr.size(); i++) {
					facilityTypes[i] = typesArr.getString(i);
				}
			}
			responseArr = TDSHandler.getInstance().getFacilityDetails(applicationUid, tdsCtxtObj,  facilityTypes);
		}

		resp.setContentType("text/json-comment-filtered");
		PrintWriter out = resp.getWriter();
		out.println("/*" + responseArr.toString() + "*/");
		out.close();
	}
}

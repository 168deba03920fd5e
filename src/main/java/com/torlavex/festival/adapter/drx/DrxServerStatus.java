/*
 * Holds the outcome reported by a STATUS element: its status, id, message and exception name
 * attributes, plus name/value pairs from CONTEXT children. create checks that the iterator sits on
 * a STATUS element. The constructor then reads attributes before children, because the
 * nested-status check in readChildren uses the status id already read. Missing attributes become
 * empty strings, so the string getters never return null.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.HashMap;

public class DrxServerStatus implements DrxConstants, ServerStatus {

	static final long serialVersionUID = 1L;

	/**
	 * Only entries whose name and value are both present are stored; a repeated name keeps the
	 * last value.
	 */
	private HashMap<String, Object> context;
	private String exceptionName;
	private String statID; 
	private String statMsg;
	private String status;

	public static DrxServerStatus create(XmlResultIterator ri) {
		ri.assertElement(Element.STATUS);
		return new DrxServerStatus(ri);
	}

	public Object getContextValue(String name) {
		return context.get(name);
	}	

	public String getExceptionName() {
		return exceptionName;
	}

	public String getStatId() {
		return statID;
	}

	/**
	 * Maps the status id to a ServerException reason; an absent id is looked up as an empty
	 * string.
	 */
	public ServerException.Reason getExceptionReason() {
		return ServerException.Reason.getReason(getStatId());
	}

	public String getStatMsg() {
		return statMsg;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Exact, case-sensitive match; an absent status attribute reads as "" and so counts as not
	 * successful.
	 */
	public boolean isSuccess() {
		return getStatus().equals("Success");
	}


	protected DrxServerStatus(XmlResultIterator ri) {
		context = new HashMap<String,Object>();
		exceptionName = "";
		statID = "";
		statMsg = "";
		status = "";
		readAttributes(ri);
		readChildren(ri.getChildIterator());
	}

	private void addToContext(XmlResultIterator ri) {
		Object value;
		String name = ri.getAttribute(Attribute.NAME);
		if(name == null) return;
		value = ri.getAttribute(Attribute.VALUE);
		if(value != null) {
			context.put(name, value);
		}
	}

	/**
	 * Resets every field, including context entries already collected, so nothing from the outer
	 * status survives once a nested one is read.
	 */
	private void clear() {
		status = "";
		statID = "";
		statMsg = "";
		exceptionName = "";
		context.clear();
	}

	private void readAttributes(XmlResultIterator ri) {
		setStatus(ri.getAttribute(Attribute.STATUS));
		setStatID(ri.getAttribute(Attribute.STATUS_ID));
		setStatMsg(ri.getAttribute(Attribute.STATUS_MSG));
		setExceptionName(ri.getAttribute(Attribute.EXCEPTION_NAME));
	}

	/**
	 * CONTEXT adds an entry. A STATUS_SET is followed only when the current status id maps to
	 * FAILED_TO_HANDLE_EXCEPTION and its first child is a STATUS. In that case the nested status
	 * replaces the outer values, is read recursively, and the loop stops, so later siblings are
	 * ignored.
	 */
	private void readChildren(XmlResultIterator ri) {
		while(ri.hasElement()) {
			switch(Element.getElement(ri.getElementName())) {
			case CONTEXT:
				addToContext(ri);
				break;
			case STATUS_SET:
				// if this is an FHE exception tag, then we need to go deeper
				if(getExceptionReason() == ServerException.Reason.FAILED_TO_HANDLE_EXCEPTION) {
					XmlResultIterator nestedStatus = ri.getChildIterator();
					if(Element.getElement(nestedStatus.getElementName()) == Element.STATUS) {
						clear();
						readAttributes(nestedStatus);
						readChildren(nestedStatus.getChildIterator());
						return;
					} // else let it fall back to the normal..ignore
				}
			}
			// Reached for every child not ending in the nested-status return, so unhandled
			// elements are stepped over.
			ri.getNext(); // go on
		}
	}

	private void setExceptionName(String exceptionName) {
		if(exceptionName == null)
			this.exceptionName = "";
		else
			this.exceptionName = exceptionName;
	}

	private void setStatID(String statID) {
		if(statID == null)
			this.statID = "";
		else
			this.statID = statID;
	}

	private void setStatMsg(String statMsg) {
		if(statMsg == null)
			this.statMsg = "";
		else
			this.statMsg = statMsg;
	}

	private void setStatus(String status) {
		if(status == null)
			this.status = "";
		else
			this.status = status;
	}

}

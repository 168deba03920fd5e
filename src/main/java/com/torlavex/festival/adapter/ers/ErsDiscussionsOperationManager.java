/*
 * Carries out discussion and comment operations for one repository. Each operation builds a
 * DiscussionsCommand string, sends it through the injected communications object and parses the
 * reply with a streaming iterator into cache objects. Every public method goes through execute,
 * which turns an Error reply into an exception before any content is read. The read helpers take
 * attributes from the iterator's current element. Listing walks sibling Discussion elements, while
 * a single get uses one reader that can also collect the comments.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.dataaccess.manager.cacheobjects.AbstractCacheableObject;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.datamodel.discussions.DiscussionsException;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The discussions of an ER Server repository. Each operation is one command sent with ExecuteCommand:
 * <pre>
 *   &lt;DiscussionsCommand operation="list" object="guid"/&gt;
 *   &lt;DiscussionsCommand operation="get" discussion="guid"/&gt;
 *   &lt;DiscussionsCommand operation="add" object="guid" baselineIndex="hex"&gt;&lt;Summary&gt;drml&lt;/Summary&gt;&lt;Body&gt;drml&lt;/Body&gt;&lt;/DiscussionsCommand&gt;
 *   &lt;DiscussionsCommand operation="comment|close|reopen" discussion="guid" baselineIndex="hex"&gt;&lt;Body&gt;drml&lt;/Body&gt;&lt;/DiscussionsCommand&gt;
 *   &lt;DiscussionsCommand operation="delete" discussion="guid"/&gt;
 * </pre>
 * The reply, in a Wrapper, is a Discussions list of Discussion elements (guid, id, closed, createdBy, createdOn,
 * lastModifiedBy, lastModifiedOn, moduleVersion, currentAtCreation, commentSet, parentAbsNo; a Summary and their
 * Comments), a Discussion, a Comment (guid, id and the same audit attributes; a Body) or Deleted. A refused command
 * is answered with an Error, an unknown item with a failure Status.
 */
class ErsDiscussionsOperationManager implements ServerDiscussions.DiscussionsOperationManager {

	private final String repositoryId;
	private final ErsDiscussionsServerCommunications communications;

	ErsDiscussionsOperationManager(String repositoryId, ErsDiscussionsServerCommunications communications) {
		this.repositoryId = repositoryId;
		this.communications = communications;
	}

	public List<CacheableDiscussion> getDiscussions(Guid object) {
		// getChildIterator steps inside the Discussions list, and each pass reads the current
		// Discussion before advancing, so an empty list gives an empty result.
		XmlResultIterator discussions = execute(command("list", "object", object, null, "")).getChildIterator();
		List<CacheableDiscussion> list = new ArrayList<CacheableDiscussion>();
		while (discussions.hasElement()) {
			list.add(readDiscussion(discussions, null));
			discussions.getNext();
		}
		return list;
	}

	public CacheableDiscussion getDiscussion(Guid discussion) {
		// Passing null for the comments list skips the Comment children, so only the Summary is
		// read.
		return readDiscussion(execute(command("get", "discussion", discussion, null, "")), null);
	}

	public List<CacheableComment> getComments(Guid discussion) {
		List<CacheableComment> comments = new ArrayList<CacheableComment>();
		// Sends the same get command as getDiscussion but keeps only the comments; the discussion
		// object is dropped.
		readDiscussion(execute(command("get", "discussion", discussion, null, "")), comments);
		return comments;
	}

	public Guid addDiscussion(Guid object, DrmlValue summary, DrmlValue firstComment, BaselineIndexType version) {
		// A null summary or first comment is left out entirely, so a null summary sends only a
		// Body element.
		String content = element("Summary", summary) + element("Body", firstComment);
		return readDiscussion(execute(command("add", "object", object, version, content)), null).getGuid();
	}

	public Guid addComment(Guid discussion, DrmlValue comment, BaselineIndexType version) {
		// The discussion id given to readComment is 0; only the returned guid is used.
		return readComment(execute(command("comment", "discussion", discussion, version, element("Body", comment))), 0)
				.getGuid();
	}

	public void setDiscussionClosed(Guid discussion, boolean closed, DrmlValue comment, BaselineIndexType version) {
		// The optional comment travels as a Body, and the reply's content is ignored.
		execute(command(closed ? "close" : "reopen", "discussion", discussion, version, element("Body", comment)));
	}

	public void deleteDiscussion(Guid discussion) {
		execute(command("delete", "discussion", discussion, null, ""));
	}

	/**
	 * @return the reply's content
	 * @throws DiscussionsException OPERATION_REFUSED with the server's reason when it refuses the command
	 */
	private XmlResultIterator execute(String command) {
		ErsDiscussionsServerResult result = new ErsDiscussionsServerResult(
				communications.executeDiscussionsCommand(command, repositoryId));
		if (result.isErrorResponse()) {
			throw new DiscussionsException(DiscussionsException.Reason.OPERATION_REFUSED, null, result.getErrorString());
		}
		return result.getResultIterator();
	}

	private static String command(String operation, String targetName, Guid target, BaselineIndexType version,
			String content) {
		// The target attribute's closing quote comes either before baselineIndex or in the final
		// "\">", so both forms are well formed. For example, get on discussion g gives
		// operation="get" discussion="g">, and add on object g with version v gives object="g"
		// baselineIndex="v">.
		return "<DiscussionsCommand operation=\"" + operation + "\" " + targetName + "=\"" + ErsStream.escape(target.toString())
				+ (version == null ? "" : "\" baselineIndex=\"" + version) + "\">" + content + "</DiscussionsCommand>";
	}

	private static String element(String name, DrmlValue value) {
		// The DRML text is passed through ErsStream.escape before it is placed inside the element,
		// so its markup travels as character data.
		return value == null ? "" : "<" + name + ">" + ErsStream.escape(value.toString()) + "</" + name + ">";
	}

	/**
	 * Reads a Discussion element, and into comments, when given, its comments.
	 */
	private static CacheableDiscussion readDiscussion(XmlResultIterator ri, List<CacheableComment> comments) {
		// Attributes are read first, while the stream reader still sits on the Discussion start
		// tag; StAX gives attribute values only in that state.
		CacheableDiscussion discussion = new CacheableDiscussion(new ErsGuid(attribute(ri, "guid")));
		readAudit(ri, discussion);
		discussion.setClosed(Boolean.parseBoolean(attribute(ri, "closed")));
		discussion.setCommentSet(new ErsGuid(attribute(ri, "commentSet")));
		// A missing parentAbsNo makes parseInt throw NumberFormatException, and so does a missing
		// id in readAudit.
		discussion.setParentAbsNo(Integer.parseInt(attribute(ri, "parentAbsNo")));
		XmlResultIterator children = ri.getChildIterator();
		while (children.hasElement()) {
			// Any child other than Summary is taken as a Comment, and it is read only when a list
			// was given.
			if ("Summary".equals(children.getElementName())) {
				discussion.setSummary(new DrmlValueImpl(children.getDescendentText()));
			} else if (comments != null) {
				// Each comment is tied to its discussion through the numeric id that readAudit set
				// above.
				comments.add(readComment(children, discussion.getObjectId()));
			}
			children.getNext();
		}
		return discussion;
	}

	private static CacheableComment readComment(XmlResultIterator ri, long discussionId) {
		CacheableComment comment = new CacheableComment(new ErsGuid(attribute(ri, "guid")));
		readAudit(ri, comment);
		comment.setDiscussionId(discussionId);
		XmlResultIterator body = ri.getChildIterator();
		// The first child is taken as the Body; a comment with no children gets an empty body.
		comment.setCommentBody(new DrmlValueImpl(body.hasElement() ? body.getDescendentText() : ""));
		return comment;
	}

	private static void readAudit(XmlResultIterator ri, AbstractCacheableObject object) {
		object.setObjectId(Long.parseLong(attribute(ri, "id")));
		object.setCreatedBy(attribute(ri, "createdBy"));
		object.setCreatedOn(date(attribute(ri, "createdOn")));
		object.setLastModifiedBy(attribute(ri, "lastModifiedBy"));
		object.setLastModifiedOn(date(attribute(ri, "lastModifiedOn")));
		object.setContainingModuleVersion(new BaselineIndexType(attribute(ri, "moduleVersion")));
		// Boolean.parseBoolean gives false when the attribute is absent.
		object.setContainingModuleVersionCurrentAtCreation(Boolean.parseBoolean(attribute(ri, "currentAtCreation")));
	}

	private static String attribute(XmlResultIterator ri, String name) {
		// The stream reader returns null for an absent attribute.
		return ri.getStreamReader().getAttributeValue("", name);
	}

	private static Date date(String serverDateTime) {
		try {
			// SimpleDateFormat is not thread-safe, so each call builds its own from the configured
			// pattern.
			return new SimpleDateFormat(ConfigurationImpl.getInstance().getStringProperty(
					ConfigurationDefinition.StringProperty.SERVER_DATETIME_FORMAT)).parse(serverDateTime);
		} catch (ParseException e) {
			// A date that does not match the configured pattern ends as an internal error.
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}
}

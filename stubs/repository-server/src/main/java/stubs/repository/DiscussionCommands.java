// Stand-in (see stubs/repository-server/run.sh and RepositoryServer): part of the program that answers for the repository servers.
package stubs.repository;

import static stubs.repository.Xml.attr;
import static stubs.repository.Xml.child;
import static stubs.repository.Xml.children;
import static stubs.repository.Xml.el;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import stubs.repository.Repository.Comment;
import stubs.repository.Repository.Discussion;
import stubs.repository.Repository.Node;
import stubs.repository.Repository.User;
import stubs.repository.Xml.El;

/**
 * Stand-in for the repository server (see RepositoryServer): the discussions commands sent with ExecuteCommand, whose
 * commandObject parameter holds one command
 * <pre>
 *   &lt;DiscussionsCommand operation="list" object="guid"/&gt;
 *   &lt;DiscussionsCommand operation="get" discussion="guid"/&gt;
 *   &lt;DiscussionsCommand operation="getComment" comment="guid"/&gt;
 *   &lt;DiscussionsCommand operation="add" object="guid" baselineIndex="hex"&gt;&lt;Summary&gt;drml&lt;/Summary&gt;&lt;Body&gt;drml&lt;/Body&gt;&lt;/DiscussionsCommand&gt;
 *   &lt;DiscussionsCommand operation="comment|close|reopen" discussion="guid" baselineIndex="hex"&gt;&lt;Body&gt;drml&lt;/Body&gt;&lt;/DiscussionsCommand&gt;
 *   &lt;DiscussionsCommand operation="delete" discussion="guid"/&gt;
 *   &lt;DiscussionsCommand operation="indicators" document="guid" prune="hex"&gt;&lt;Object guid="..."/&gt;...&lt;/DiscussionsCommand&gt;
 * </pre>
 * (baselineIndex: the document version the user saw, the live one when absent; objectDataTimestamp may be given and is
 * not checked; close and reopen take an optional Body). Replies are wrapped in &lt;Wrapper&gt;: Discussions (list),
 * Discussion, Comment, Deleted or Indicators; a refused command gives
 * &lt;Wrapper&gt;&lt;Error&gt;&lt;text/&gt;&lt;code/&gt;&lt;/Error&gt;&lt;/Wrapper&gt; (code 1 bad command, 2 the
 * discussion is closed or already open, 3 only its creator may do that, 4 no user), and an unknown item
 * &lt;Wrapper&gt;&lt;DRX&gt;&lt;ResultSet&gt;&lt;Status status="Failure" .../&gt;. Discussions may be on objects,
 * documents and projects; their guids are AB&lt;db&gt;-&lt;module&gt;-&lt;absNo&gt;X&lt;id&gt; (no absolute number on a
 * module) and comments' ...-&lt;absNo&gt;C&lt;id&gt;.
 */
final class DiscussionCommands {

    private final ErsHandler handler;
    private final Repository repo;

    DiscussionCommands(ErsHandler handler, Repository repo) {
        this.handler = handler;
        this.repo = repo;
    }

    /** A command the server refuses, answered as an Error. */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    String execute(String payload, User user) {
        try {
            Element command = Xml.parse(payload);
            if (!command.getTagName().equals("DiscussionsCommand")) {
                throw new Refused(1, "Not a discussions command: " + command.getTagName());
            }
            return wrap(run(command, user));
        } catch (Refused r) {
            return wrap(el("Error").add(el("text").text(r.getMessage())).add(el("code").text(String.valueOf(r.code))));
        } catch (Fail f) {
            if (f.statId.equals(Fail.INVALID_DATA_STRUCTURE) || f.statId.equals(Fail.MISSING_PARAMETER)) {
                return wrap(el("Error").add(el("text").text(f.getMessage())).add(el("code").text("1")));
            }
            return wrap(el("DRX").add(el("ResultSet").add(ErsHandler.failureStatus(f.statId, f.getMessage()))));
        }
    }

    private static String wrap(El content) {
        return el("Wrapper").add(content).toString();
    }

    private El run(Element command, User user) {
        String operation = command.getAttribute("operation");
        switch (operation) {
            case "list": {
                Node on = target(required(command, "object"));
                El list = el("Discussions").a("object", repo.guid(on));
                for (Discussion d : repo.discussions.values()) {
                    if (d.on == on && !d.deleted) {
                        list.add(discussion(d, user, false));
                    }
                }
                return list;
            }
            case "get":
                return discussion(find(required(command, "discussion")), user, true);
            case "getComment":
                return comment(findComment(required(command, "comment")));
            case "indicators":
                return indicators(command);
            default:
                break;
        }
        if (user == null) {
            throw new Refused(4, "The request names no user");
        }
        String now = Repository.now();
        switch (operation) {
            case "add": {
                Node on = target(required(command, "object"));
                Discussion d = new Discussion();
                d.id = repo.nextDiscussionId++;
                d.on = on;
                d.summary = text(command, "Summary");
                d.createdBy = d.modifiedBy = user.name;
                d.createdOn = d.modifiedOn = now;
                d.moduleVersion = version(command, on);
                d.current = d.moduleVersion == Repository.currentIndex(document(on));
                repo.discussions.put(d.id, d);
                if (child(command, "Body") != null) {
                    addComment(d, text(command, "Body"), user, now, command);
                }
                return discussion(d, user, true);
            }
            case "comment": {
                Discussion d = find(required(command, "discussion"));
                if (d.closed) {
                    throw new Refused(2, "The discussion is closed");
                }
                return comment(addComment(d, text(command, "Body"), user, now, command));
            }
            case "close":
            case "reopen": {
                Discussion d = find(required(command, "discussion"));
                if (!d.createdBy.equals(user.name)) {
                    throw new Refused(3, "Only " + d.createdBy + " may change the discussion's status");
                }
                boolean close = operation.equals("close");
                if (d.closed == close) {
                    throw new Refused(2, close ? "The discussion is closed" : "The discussion is open");
                }
                if (child(command, "Body") != null) {
                    addComment(d, text(command, "Body"), user, now, command);
                }
                d.closed = close;
                d.modifiedBy = user.name;
                d.modifiedOn = now;
                return discussion(d, user, true);
            }
            case "delete": {
                Discussion d = find(required(command, "discussion"));
                if (!d.createdBy.equals(user.name)) {
                    throw new Refused(3, "Only " + d.createdBy + " may delete the discussion");
                }
                d.deleted = true;
                return el("Deleted").a("discussion", guid(d));
            }
            default:
                throw new Refused(1, "Unknown operation " + operation);
        }
    }

    private static String required(Element command, String attribute) {
        String value = attr(command, attribute);
        if (value == null) {
            throw new Refused(1, "Missing " + attribute);
        }
        return value;
    }

    private static String text(Element command, String name) {
        Element e = child(command, name);
        if (e == null) {
            throw new Refused(1, "Missing " + name);
        }
        return e.getTextContent();
    }

    /** The live item discussions are kept on; a baseline's item stands for its live one. */
    private Node target(String guid) {
        Node n = handler.resolve(guid);
        if (n.version != 0) {
            n = n.type == 'O' ? n.document.live.objects.get(n.absNo) : n.live;
        }
        if (n == null || (n.type != 'O' && n.type != 'M' && n.type != 'P')) {
            throw new Refused(1, "Discussions are held on objects, documents and projects");
        }
        return n;
    }

    private static Node document(Node on) {
        return on.type == 'O' ? on.document : on;
    }

    private int version(Element command, Node on) {
        String index = attr(command, "baselineIndex");
        if (on.type == 'P') {
            return 1;
        }
        return index == null || index.isEmpty() ? Repository.currentIndex(document(on)) : Integer.parseInt(index, 16);
    }

    private Comment addComment(Discussion d, String body, User user, String now, Element command) {
        Comment c = new Comment();
        c.id = repo.nextCommentId++;
        c.discussion = d;
        c.body = body;
        c.createdBy = user.name;
        c.createdOn = now;
        c.moduleVersion = version(command, d.on);
        c.current = c.moduleVersion == (d.on.type == 'P' ? 1 : Repository.currentIndex(document(d.on)));
        d.comments.add(c);
        d.modifiedBy = user.name;
        d.modifiedOn = now;
        repo.comments.put(c.id, c);
        return c;
    }

    private static final Pattern DISCUSSION = Pattern.compile("(AB[0-9a-z]+-[DFPML][0-9]+)(?:-([0-9]*)X([0-9]+))");
    private static final Pattern COMMENT = Pattern.compile("(AB[0-9a-z]+-[DFPML][0-9]+)(?:-([0-9]*)C([0-9]+))");

    private String ownerPrefix(Node on) {
        return on.type == 'O' ? repo.guid(on) : repo.guid(on) + "-";
    }

    private String guid(Discussion d) {
        return ownerPrefix(d.on) + "X" + d.id;
    }

    private String guid(Comment c) {
        return ownerPrefix(c.discussion.on) + "C" + c.id;
    }

    private Discussion find(String guid) {
        Matcher m = DISCUSSION.matcher(guid);
        Discussion d = m.matches() ? repo.discussions.get(Integer.parseInt(m.group(3))) : null;
        if (d == null || d.deleted || !guid(d).equals(guid)) {
            throw new Fail(Fail.NODE_NOT_FOUND, "No discussion " + guid);
        }
        return d;
    }

    private Comment findComment(String guid) {
        Matcher m = COMMENT.matcher(guid);
        Comment c = m.matches() ? repo.comments.get(Integer.parseInt(m.group(3))) : null;
        if (c == null || c.discussion.deleted || !guid(c).equals(guid)) {
            throw new Fail(Fail.NODE_NOT_FOUND, "No comment " + guid);
        }
        return c;
    }

    private El discussion(Discussion d, User user, boolean withComments) {
        El e = el("Discussion").a("guid", guid(d)).a("id", d.id).a("object", repo.guid(d.on))
                .a("parentAbsNo", d.on.type == 'O' ? d.on.absNo : 0).a("closed", d.closed)
                .a("createdBy", d.createdBy).a("createdOn", d.createdOn).a("lastModifiedBy", d.modifiedBy)
                .a("lastModifiedOn", d.modifiedOn).a("moduleVersion", Integer.toHexString(d.moduleVersion))
                .a("currentAtCreation", d.current).a("commentSet", guid(d) + "CS")
                .a("commentCount", d.comments.size())
                .a("canChangeStatus", user != null && user.name.equals(d.createdBy));
        e.add(el("Summary").text(d.summary));
        for (Comment c : d.comments) {
            e.add(withComments ? comment(c) : el("Comment").a("guid", guid(c)));
        }
        return e;
    }

    private El comment(Comment c) {
        return el("Comment").a("guid", guid(c)).a("id", c.id).a("discussion", guid(c.discussion))
                .a("createdBy", c.createdBy).a("createdOn", c.createdOn).a("lastModifiedBy", c.createdBy)
                .a("lastModifiedOn", c.createdOn).a("moduleVersion", Integer.toHexString(c.moduleVersion))
                .a("currentAtCreation", c.current).add(el("Body").text(c.body));
    }

    /** Whether each object has discussions raised on a document version up to prune (all when absent). */
    private El indicators(Element command) {
        Node document = target(required(command, "document"));
        String prune = attr(command, "prune");
        int limit = prune == null || prune.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(prune, 16);
        El map = el("Indicators").a("document", repo.guid(document));
        for (Element o : children(command, "Object")) {
            Node on = target(o.getAttribute("guid"));
            boolean has = false;
            for (Discussion d : repo.discussions.values()) {
                has |= d.on == on && !d.deleted && d.moduleVersion <= limit;
            }
            map.add(el("Object").a("guid", o.getAttribute("guid")).a("hasDiscussions", has));
        }
        return map;
    }
}

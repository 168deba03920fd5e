// Stand-in (see stubs/repository-server/run.sh and RepositoryServer): part of the program that answers for the repository servers.
package stubs.repository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.repository.Repository.Node;

/**
 * Stand-in for the repository server (see RepositoryServer): runs the folder and project scripts the adapter's
 * generic operations send with RunDXL. It recognises their calls (createFolderOrProject, removeContainer,
 * updateContainerName, getChildrenOfContainer, getNodeBasicDetails of getItemFromGuid, getRecentLinkText) and answers the script's
 * result string bare, as the adapter reads it; items are given as "guid;name;type" with type Formal, Folder or
 * Project, several joined by ",". It also runs the scripts of the REST commands (the adapter's executeCommands),
 * statement by statement: "[[string] var =] call(arguments)", "string var = "value"", blocks "{" ... "}" and a last
 * "return_ var", the calls those the adapter documents there; as in DXL, a name declared twice in one block is
 * refused. An imported document's attributes are defined on kinds of its own, each with a type of its own (DATE a
 * date, NUMBER, DECIMAL, ENUMERATION, else STRING). Any other script gets a failure Status.
 */
final class Dxl {

    private Dxl() {
    }

    private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Pattern PARENT = Pattern.compile("string\\s+parent\\s*=\\s*" + STRING);
    private static final Pattern CREATE = Pattern.compile(
            "createFolderOrProject\\(\\s*" + STRING + "\\s*,\\s*(true|false)\\s*,\\s*parent\\s*\\)");
    private static final Pattern REMOVE = Pattern.compile("removeContainer\\(\\s*" + STRING + "\\s*\\)");
    private static final Pattern RENAME = Pattern.compile(
            "updateContainerName\\(\\s*" + STRING + "\\s*,\\s*" + STRING + "\\s*\\)");
    private static final Pattern CHILDREN = Pattern.compile("getChildrenOfContainer\\(\\s*" + STRING + "\\s*\\)");
    private static final Pattern ITEM = Pattern.compile("getItemFromGuid\\(\\s*" + STRING + "\\s*\\)");
    private static final Pattern RECENT_LINK = Pattern.compile("getRecentLinkText\\(\\s*\\)");

    private static final Pattern COMMANDS = Pattern.compile("\\b(?:createDocument|defineAttribute|amendObject|setAttributeValue"
            + "|addPicture|addExternalLink|setModifiedBy|getAttachmentMap|setPicture)\\(");
    private static final Pattern EVAL = Pattern.compile("eval_\\(\"(.*)\"\\)\\s*$", Pattern.DOTALL);
    private static final Pattern STATEMENT = Pattern.compile("(?:(string\\s+)?(\\w+)\\s*=\\s*)?(?:(\\w+)\\((.*)\\)|" + STRING + ")");
    private static final Pattern ARGUMENT = Pattern.compile("\\s*(?:" + STRING + "|(\\w+))\\s*(?:,|$)");

    static String run(ErsHandler handler, Repository repo, String script, Repository.User user) {
        Matcher eval = EVAL.matcher(script);
        if (COMMANDS.matcher(script).find() && eval.find()) {
            return statements(handler, repo, unescape(eval.group(1)), user == null ? null : user.name);
        }
        // A script run through eval arrives as one quoted string: its own quotes are escaped once more.
        String s = script;
        while (s.contains("\\\"") && !CREATE.matcher(s).find() && !REMOVE.matcher(s).find()
                && !RENAME.matcher(s).find() && !CHILDREN.matcher(s).find() && !ITEM.matcher(s).find()
                && !RECENT_LINK.matcher(s).find()) {
            s = unescape(s);
        }
        // The script is not run here: only the first of these calls found in it is answered, and
        // the rest of the script has no effect, unlike the server, which runs the whole script.
        Matcher m;
        if ((m = CREATE.matcher(s)).find()) {
            Matcher parent = PARENT.matcher(s);
            if (!parent.find()) {
                throw new Fail(Fail.MISSING_PARAMETER, "createFolderOrProject needs its parent");
            }
            return repo.guid(create(handler, repo, handler.resolveLive(unescape(parent.group(1))), unescape(m.group(1)),
                    Boolean.parseBoolean(m.group(2)) ? 'P' : 'F', user == null ? null : user.name));
        }
        if ((m = REMOVE.matcher(s)).find()) {
            Node n = container(handler, repo, unescape(m.group(1)));
            n.deleted = true;
            repo.changed.add(n);
            return "true";
        }
        if ((m = RENAME.matcher(s)).find()) {
            Node n = container(handler, repo, unescape(m.group(1)));
            n.values.put(repo.definitionByName("Name").id, unescape(m.group(2)));
            repo.stampModification(n, user == null ? null : user.name);
            return "true";
        }
        if ((m = CHILDREN.matcher(s)).find()) {
            List<String> entries = new ArrayList<>();
            for (Node c : ErsHandler.visibleChildren(container(handler, repo, unescape(m.group(1))))) {
                entries.add(details(handler, repo, c));
            }
            return String.join(",", entries);
        }
        if ((m = ITEM.matcher(s)).find() && s.contains("getNodeBasicDetails")) {
            return details(handler, repo, container(handler, repo, unescape(m.group(1))));
        }
        if (RECENT_LINK.matcher(s).find()) {
            // The link most recently made is the last the repository holds; its text is its link module's name.
            return repo.links.isEmpty() ? "" : handler.nameOf(repo.modules.get(repo.links.get(repo.links.size() - 1).linkModule));
        }
        throw new Fail(Fail.INVALID_COMMAND, "Script not served by this server");
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                out.append(next == 'n' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static Node container(ErsHandler handler, Repository repo, String guid) {
        Node n = handler.resolveLive(guid);
        if (n.type == 'O' || n.type == 'L') {
            throw new Fail(Fail.INVALID_PARAMETER, "Not a container: " + guid);
        }
        return n;
    }

    private static String details(ErsHandler handler, Repository repo, Node n) {
        String type = n.type == 'M' ? "Formal" : n.type == 'F' ? "Folder" : n.type == 'P' ? "Project" : "Database";
        return repo.guid(n) + ";" + handler.nameOf(n) + ";" + type;
    }

    private static Node create(ErsHandler handler, Repository repo, Node parent, String name, char type, String user) {
        if (parent.type != 'D' && parent.type != 'F' && parent.type != 'P') {
            throw new Fail(Fail.INVALID_PARAMETER, "Folders, projects and documents are made in folders and projects");
        }
        Node n = new Node();
        n.type = type;
        n.index = repo.nextModuleIndex++;
        n.kind = repo.kindByTag(Repository.kindTag(type));
        n.parent = parent;
        n.values.put(repo.definitionByName("Name").id, name);
        repo.stampNew(n, user);
        parent.children.add(n);
        repo.modules.put(n.index, n);
        return n;
    }

    private static String statements(ErsHandler handler, Repository repo, String body, String user) {
        Map<String, String> variables = new HashMap<>();
        Deque<Set<String>> scopes = new ArrayDeque<>();
        scopes.push(new HashSet<>());
        for (String line : body.split("\n")) {
            line = line.trim();
            if (line.equals("{")) {
                scopes.push(new HashSet<>());
                continue;
            }
            if (line.equals("}")) {
                scopes.pop();
                continue;
            }
            if (line.startsWith("return_ ")) {
                return variables.get(line.substring("return_ ".length()).trim());
            }
            Matcher m = STATEMENT.matcher(line);
            if (line.isEmpty()) {
                continue;
            }
            if (!m.matches()) {
                throw new Fail(Fail.INVALID_COMMAND, "Statement not served by this server: " + line);
            }
            if (m.group(1) != null && !scopes.peek().add(m.group(2))) {
                throw new Fail(Fail.INVALID_COMMAND, "Variable declared twice in one block: " + m.group(2));
            }
            String value = m.group(3) == null ? unescape(m.group(5))
                    : call(handler, repo, m.group(3), arguments(m.group(4), variables), user);
            if (m.group(2) != null) {
                variables.put(m.group(2), value);
            }
        }
        return "";
    }

    /** Quoted strings, and names of variables (true and false stand for themselves). */
    private static List<String> arguments(String text, Map<String, String> variables) {
        List<String> list = new ArrayList<>();
        Matcher a = ARGUMENT.matcher(text);
        for (int at = 0; at < text.length() && a.find(at) && a.start() == at; at = a.end()) {
            list.add(a.group(1) != null ? unescape(a.group(1)) : variables.getOrDefault(a.group(2), a.group(2)));
        }
        return list;
    }

    private static String call(ErsHandler handler, Repository repo, String name, List<String> a, String user) {
        switch (name) {
            case "createDocument": {
                Node d = create(handler, repo, handler.resolveLive(a.get(2)), a.get(0), 'M', user);
                if (!a.get(1).isEmpty()) {
                    d.values.put(repo.definitionByName("Description").id, a.get(1));
                }
                Repository.View v = new Repository.View();
                v.id = 1;
                v.name = "Standard view";
                v.isDefault = v.showPictures = true;
                v.columns.add(column(null, "ID", true, false, 60));
                v.columns.add(column(repo.definitionByName("_RequirementText"), a.get(0), false, true, 400));
                d.views.add(v);
                return repo.guid(d);
            }
            case "defineAttribute":
                defineAttribute(repo, document(handler, a.get(0)), a.get(1), a.get(2), a.get(3), a.get(4));
                return "";
            case "amendObject": {
                Node d = document(handler, a.get(0));
                Node o = null;
                for (Node c : d.objects.values()) {
                    o = !a.get(2).isEmpty() && a.get(2).equals(c.composerId) && !c.deleted ? c : o;
                }
                o = o != null ? o : object(repo, d, d, a.get(2), user);
                boolean heading = Boolean.parseBoolean(a.get(4)) && !Boolean.parseBoolean(a.get(3));
                handler.setValue(o, repo.definitionByName(heading ? "_HeadingText" : "_RequirementText"), a.get(5));
                repo.stampModification(o, user);
                return repo.guid(o);
            }
            case "setAttributeValue": {
                Node n = handler.resolveLive(a.get(0));
                Repository.AttrDef d = null;
                for (Repository.AttrDef e : n.kind.definitions) {
                    d = e.name.equals(a.get(1)) ? e : d;
                }
                if (d == null) {
                    throw new Fail(Fail.INVALID_ATTRDEF, "No attribute " + a.get(1) + " on " + a.get(0));
                }
                String value = a.get(2);
                for (Map.Entry<Integer, String> entry : d.type.entries.entrySet()) {
                    value = entry.getValue().equals(a.get(2)) ? String.valueOf(entry.getKey()) : value;
                }
                handler.setValue(n, d, value);
                repo.stampModification(n, user);
                return "";
            }
            case "addPicture": {
                Node o = handler.resolveLive(a.get(0));
                object(repo, o.document, o, a.get(2), user).integration = a.get(1);
                return "";
            }
            case "addExternalLink": {
                Repository.ExternalLink x = new Repository.ExternalLink();
                x.path = a.get(1);
                x.name = a.get(2);
                x.description = "";
                x.url = true;
                x.direction = "out";
                handler.resolveLive(a.get(0)).externalLinks.add(x);
                return "";
            }
            case "setModifiedBy":
                repo.stampModification(document(handler, a.get(0)), a.get(1).isEmpty() ? user : a.get(1));
                return "";
            case "getAttachmentMap": {
                List<String> entries = new ArrayList<>();
                for (Node o : document(handler, a.get(0)).objects.values()) {
                    if (a.get(1).equals(o.integration) && !o.deleted) {
                        entries.add(o.composerId + ";" + repo.guid(o));
                    }
                }
                return String.join(",", entries);
            }
            case "setPicture": {
                Node o = handler.resolveLive(a.get(0));
                if (o.integration == null || !o.integration.equals(a.get(1))) {
                    throw new Fail(Fail.INVALID_PARAMETER, "No picture of this import is awaited at " + a.get(0));
                }
                Repository.Attachment p = new Repository.Attachment();
                p.ref = o.composerId;
                p.base64 = a.get(2);
                p.type = p.base64.startsWith("iVBORw0KGgo") ? "image/png" : p.base64.startsWith("/9j/") ? "image/jpeg"
                        : p.base64.startsWith("R0lGOD") ? "image/gif" : "application/octet-stream";
                p.stateVerifier = String.valueOf(o.picture == null ? 1 : Integer.parseInt(o.picture.stateVerifier) + 1);
                o.attachments.put(p.ref, p);
                o.picture = p;
                repo.stampModification(o, user);
                return "true";
            }
            default:
                throw new Fail(Fail.INVALID_COMMAND, "Script function not served by this server: " + name);
        }
    }

    private static Node document(ErsHandler handler, String guid) {
        Node d = handler.resolveLive(guid);
        if (d.type != 'M') {
            throw new Fail(Fail.INVALID_PARAMETER, "Not a document: " + guid);
        }
        return d;
    }

    private static Repository.Column column(Repository.AttrDef def, String title, boolean identifier, boolean main,
            int width) {
        Repository.Column c = new Repository.Column();
        c.def = def;
        c.title = title;
        c.identifier = identifier;
        c.main = main;
        c.width = width;
        return c;
    }

    /** A new last child of parent in the document, of the document's own object kind if it has one. */
    private static Node object(Repository repo, Node document, Node parent, String composerId, String user) {
        Node o = new Node();
        o.type = 'O';
        o.kind = document.objectKind != null ? document.objectKind : repo.kindByTag("Object");
        o.parent = parent;
        o.document = document;
        o.absNo = document.nextAbsNo++;
        o.composerId = composerId;
        repo.stampNew(o, user);
        parent.children.add(o);
        document.objects.put(o.absNo, o);
        return o;
    }

    /**
     * Defines the attribute, once, on the document's own kind (scope DOCUMENT or BOTH) and its objects' kind (OBJECT or
     * BOTH), copies of the shared kinds made for the document.
     */
    private static void defineAttribute(Repository repo, Node document, String name, String type, String scope,
            String values) {
        if (document.kind == repo.kindByTag("_Document")) {
            document.kind = copy(repo, document.kind);
        }
        if (document.objectKind == null) {
            document.objectKind = copy(repo, repo.kindByTag("Object"));
        }
        Repository.AttrDef d = null;
        for (Repository.KindDef k : List.of(document.kind, document.objectKind)) {
            for (Repository.AttrDef e : k.definitions) {
                d = e.name.equals(name) ? e : d;
            }
        }
        if (d == null) {
            Repository.AttrType t = new Repository.AttrType();
            t.id = next(repo.types.keySet());
            t.name = name;
            t.fundamental = type.equals("DATE") ? "DATE-TIME" : type;
            t.almType = type.equals("DATE") ? "Date" : null;
            for (String value : values.split("\n")) {
                if (!value.isEmpty()) {
                    t.entries.put(t.entries.size(), value);
                }
            }
            repo.types.put(t.id, t);
            d = new Repository.AttrDef();
            d.id = next(repo.definitions.keySet());
            d.name = name;
            d.type = t;
            repo.definitions.put(d.id, d);
        }
        if (!scope.equals("OBJECT") && !document.kind.definitions.contains(d)) {
            document.kind.definitions.add(d);
        }
        if (!scope.equals("DOCUMENT") && !document.objectKind.definitions.contains(d)) {
            document.objectKind.definitions.add(d);
        }
    }

    private static Repository.KindDef copy(Repository repo, Repository.KindDef kind) {
        Repository.KindDef k = new Repository.KindDef();
        k.id = next(repo.kinds.keySet());
        k.name = kind.name;
        k.tag = kind.tag;
        k.primary = kind.primary;
        k.definitions.addAll(kind.definitions);
        repo.kinds.put(k.id, k);
        return k;
    }

    private static int next(java.util.Set<Integer> ids) {
        return ids.stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
    }
}

// Stand-in (see stubs/repository-server/run.sh and RepositoryServer): part of the program that answers for the repository servers.
package stubs.repository;

import static stubs.repository.Xml.attr;
import static stubs.repository.Xml.children;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * Stand-in for the repository server (see RepositoryServer): the sample repository it serves, read from its data file
 * (stubs/repository-server/sample-repository.xml, whose top comment gives the format) and changed in memory while it
 * runs. Guids follow the adapter's format, AB&lt;databaseId&gt;-&lt;module&gt;[-&lt;item&gt;][:&lt;version&gt;].
 */
final class Repository {

    /** A user who may log in. */
    static final class User {
        String name, password, id, forename, surname;

        String fullName() {
            return forename + " " + surname;
        }
    }

    static final class AttrType {
        int id;
        String name, fundamental, almType, minimum, maximum;
        /** enumeration values by index, in sort order */
        final Map<Integer, String> entries = new LinkedHashMap<>();
    }

    static final class AttrDef {
        int id;
        String name, description;
        AttrType type;
        boolean multi, system, systemMaintained;
    }

    static final class KindDef {
        int id;
        String name, tag;
        AttrDef primary;
        final List<AttrDef> definitions = new ArrayList<>();
    }

    static final class Column {
        AttrDef def;
        String title;
        boolean identifier, main;
        int width;
    }

    static final class View {
        int id;
        String name;
        boolean isDefault, showPictures;
        final List<Column> columns = new ArrayList<>();
    }

    static final class Attachment {
        String ref, type, stateVerifier, base64;
    }

    static final class ExternalLink {
        String name, description, path, direction;
        boolean url;
    }

    /** A link between two objects, held in a link module. */
    static final class Link {
        int sourceDoc, sourceAbs, targetDoc, targetAbs, linkModule;
    }

    static final class Baseline {
        int index;
        String name, description, createdBy, createdOn;
        Node snapshot;
    }

    static final class Comment {
        int id;
        Discussion discussion;
        String body, createdBy, createdOn;
        int moduleVersion;
        boolean current;
    }

    static final class Discussion {
        int id;
        Node on;
        String summary, createdBy, createdOn, modifiedBy, modifiedOn;
        int moduleVersion;
        boolean current, closed, deleted;
        final List<Comment> comments = new ArrayList<>();
    }

    /**
     * A module (type D database root, F folder, P project, M document, L link module) or, with type O, an object of a
     * document. A baseline's snapshot is a document node with a version and copies of the objects.
     */
    static final class Node {
        char type;
        int index;
        int absNo;
        int version;
        KindDef kind;
        Node parent;
        Node document;
        final List<Node> children = new ArrayList<>();
        final Map<Integer, String> values = new HashMap<>();
        boolean deleted;
        // documents
        final Map<Integer, Node> objects = new TreeMap<>();
        int nextAbsNo = 1;
        final List<View> views = new ArrayList<>();
        final List<Baseline> baselines = new ArrayList<>();
        Node live;
        // objects
        final List<ExternalLink> externalLinks = new ArrayList<>();
        final Map<String, Attachment> attachments = new LinkedHashMap<>();
        Attachment picture;
        // imported documents: the kind of their objects; the id an object was imported with and, for a picture an
        // import awaits, that import's id
        KindDef objectKind;
        String composerId, integration;
    }

    /** A lock held on an object by a session. */
    static final class Lock {
        String lockId, sessionId, instanceId, user, lockedAt;
    }

    String databaseId;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, AttrType> types = new LinkedHashMap<>();
    final Map<Integer, AttrDef> definitions = new LinkedHashMap<>();
    final Map<Integer, KindDef> kinds = new LinkedHashMap<>();
    Node root;
    final Map<Integer, Node> modules = new HashMap<>();
    int nextModuleIndex = 1;
    final List<Link> links = new ArrayList<>();
    final Map<Integer, Discussion> discussions = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new HashMap<>();
    int nextDiscussionId = 1, nextCommentId = 1, nextLockId = 1;
    /** locks by the object id of the locked object */
    final Map<String, Lock> locks = new HashMap<>();
    /** the items changed since the last dc message (RepositoryServer publishes one after each request), its sequence */
    final Set<Node> changed = new LinkedHashSet<>();
    long sequence;
    private String defaultCreatedBy, defaultCreatedOn;

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static Repository load(Path dataFile) throws Exception {
        Repository r = new Repository();
        Element top = Xml.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        r.databaseId = top.getAttribute("databaseId");
        r.defaultCreatedBy = top.getAttribute("createdBy");
        r.defaultCreatedOn = top.getAttribute("createdOn");
        for (Element e : children(top)) {
            switch (e.getTagName()) {
                case "user": {
                    User u = new User();
                    u.name = e.getAttribute("name");
                    u.password = e.getAttribute("password");
                    u.id = e.getAttribute("id");
                    u.forename = e.getAttribute("forename");
                    u.surname = e.getAttribute("surname");
                    r.users.put(u.name, u);
                    break;
                }
                case "attributeType": {
                    AttrType t = new AttrType();
                    t.id = Integer.parseInt(e.getAttribute("id"));
                    t.name = e.getAttribute("name");
                    t.fundamental = e.getAttribute("fundamental");
                    t.almType = attr(e, "almType");
                    t.minimum = attr(e, "minimum");
                    t.maximum = attr(e, "maximum");
                    for (Element entry : children(e, "entry")) {
                        t.entries.put(Integer.parseInt(entry.getAttribute("index")), entry.getAttribute("value"));
                    }
                    r.types.put(t.id, t);
                    break;
                }
                case "attributeDefinition": {
                    AttrDef d = new AttrDef();
                    d.id = Integer.parseInt(e.getAttribute("id"));
                    d.name = e.getAttribute("name");
                    d.description = attr(e, "description");
                    d.type = r.types.get(Integer.parseInt(e.getAttribute("type")));
                    d.multi = "true".equals(e.getAttribute("multi"));
                    d.system = "true".equals(e.getAttribute("system"));
                    d.systemMaintained = "true".equals(e.getAttribute("systemMaintained"));
                    r.definitions.put(d.id, d);
                    break;
                }
                case "kind": {
                    KindDef k = new KindDef();
                    k.id = Integer.parseInt(e.getAttribute("id"));
                    k.name = e.getAttribute("name");
                    k.tag = e.getAttribute("tag");
                    k.primary = r.definitions.get(Integer.parseInt(e.getAttribute("primary")));
                    for (String id : e.getAttribute("definitions").trim().split("\\s+")) {
                        k.definitions.add(r.definitions.get(Integer.parseInt(id)));
                    }
                    r.kinds.put(k.id, k);
                    break;
                }
                case "database":
                    r.root = r.readModule(e, null);
                    break;
                case "link": {
                    Link l = new Link();
                    String[] from = e.getAttribute("from").split("\\.");
                    String[] to = e.getAttribute("to").split("\\.");
                    l.sourceDoc = Integer.parseInt(from[0]);
                    l.sourceAbs = Integer.parseInt(from[1]);
                    l.targetDoc = Integer.parseInt(to[0]);
                    l.targetAbs = Integer.parseInt(to[1]);
                    l.linkModule = Integer.parseInt(e.getAttribute("module"));
                    r.links.add(l);
                    break;
                }
                case "discussion":
                    r.readDiscussion(e);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown element in the data file: " + e.getTagName());
            }
        }
        // Baselines are taken after the whole document is read, so they copy its data as the file gives it.
        for (Node module : r.modules.values()) {
            for (Baseline b : module.baselines) {
                b.snapshot = r.snapshot(module, b.index);
            }
        }
        return r;
    }

    KindDef kindByTag(String tag) {
        for (KindDef k : kinds.values()) {
            if (k.tag.equals(tag)) {
                return k;
            }
        }
        throw new Fail(Fail.KIND_NOT_FOUND, "No kind for " + tag);
    }

    AttrDef definitionByName(String name) {
        for (AttrDef d : definitions.values()) {
            if (d.name.equals(name)) {
                return d;
            }
        }
        throw new Fail(Fail.ATTRIBUTE_DEFINITION_NOT_FOUND, "No attribute definition " + name);
    }

    private static final Map<String, Character> MODULE_TAGS = Map.of("database", 'D', "folder", 'F', "project", 'P',
            "document", 'M', "linkModule", 'L');
    private static final Map<Character, String> KIND_TAGS = Map.of('D', "_Database", 'F', "_Folder", 'P', "_Project",
            'M', "_Document", 'L', "_LinkSet", 'O', "Object");

    static String kindTag(char type) {
        return KIND_TAGS.get(type);
    }

    private Node readModule(Element e, Node parent) {
        Node n = new Node();
        n.type = MODULE_TAGS.get(e.getTagName());
        n.index = Integer.parseInt(e.getAttribute("index"));
        n.parent = parent;
        n.kind = n.type == 'L' ? null : kindByTag(kindTag(n.type));
        n.values.put(definitionByName("Name").id, e.getAttribute("name"));
        stampCreation(n, e);
        modules.put(n.index, n);
        nextModuleIndex = Math.max(nextModuleIndex, n.index + 1);
        if (parent != null) {
            parent.children.add(n);
        }
        for (Element c : children(e)) {
            switch (c.getTagName()) {
                case "v":
                    n.values.put(Integer.parseInt(c.getAttribute("def")), c.getTextContent());
                    break;
                case "view":
                    n.views.add(readView(c));
                    break;
                case "object":
                    readObject(c, n, n);
                    break;
                case "baseline": {
                    Baseline b = new Baseline();
                    b.index = Integer.parseInt(c.getAttribute("index"));
                    b.name = c.getAttribute("name");
                    b.description = c.getAttribute("description");
                    b.createdBy = c.getAttribute("by");
                    b.createdOn = c.getAttribute("at");
                    n.baselines.add(b);
                    break;
                }
                default:
                    readModule(c, n);
            }
        }
        return n;
    }

    private View readView(Element e) {
        View v = new View();
        v.id = Integer.parseInt(e.getAttribute("id"));
        v.name = e.getAttribute("name");
        v.isDefault = "true".equals(e.getAttribute("default"));
        v.showPictures = "true".equals(e.getAttribute("showPictures"));
        for (Element c : children(e, "column")) {
            Column col = new Column();
            col.def = c.hasAttribute("def") ? definitions.get(Integer.parseInt(c.getAttribute("def"))) : null;
            col.identifier = "true".equals(c.getAttribute("identifier"));
            col.main = "true".equals(c.getAttribute("main"));
            col.title = c.hasAttribute("title") ? c.getAttribute("title") : col.def.name;
            col.width = Integer.parseInt(c.getAttribute("width"));
            v.columns.add(col);
        }
        return v;
    }

    private void readObject(Element e, Node parent, Node document) {
        Node o = new Node();
        o.type = 'O';
        o.absNo = Integer.parseInt(e.getAttribute("abs"));
        o.kind = kindByTag("Object");
        o.parent = parent;
        o.document = document;
        stampCreation(o, e);
        parent.children.add(o);
        document.objects.put(o.absNo, o);
        document.nextAbsNo = Math.max(document.nextAbsNo, o.absNo + 1);
        for (Element c : children(e)) {
            switch (c.getTagName()) {
                case "v":
                    o.values.put(Integer.parseInt(c.getAttribute("def")), c.getTextContent());
                    break;
                case "object":
                    readObject(c, o, document);
                    break;
                case "external": {
                    ExternalLink x = new ExternalLink();
                    x.name = c.getAttribute("name");
                    x.description = c.getAttribute("description");
                    x.url = "true".equals(c.getAttribute("url"));
                    x.path = c.getAttribute("path");
                    x.direction = c.getAttribute("direction");
                    o.externalLinks.add(x);
                    break;
                }
                case "picture":
                case "attachment": {
                    Attachment a = new Attachment();
                    a.ref = c.getAttribute("ref");
                    a.type = c.getAttribute("type");
                    a.stateVerifier = c.getAttribute("sv");
                    a.base64 = c.getTextContent().replaceAll("\\s", "");
                    o.attachments.put(a.ref, a);
                    if (c.getTagName().equals("picture")) {
                        o.picture = a;
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown element in an object: " + c.getTagName());
            }
        }
    }

    private void stampCreation(Node n, Element e) {
        String by = e.hasAttribute("by") ? e.getAttribute("by") : defaultCreatedBy;
        String on = e.hasAttribute("at") ? e.getAttribute("at") : defaultCreatedOn;
        n.values.put(definitionByName("_Created By").id, by);
        n.values.put(definitionByName("_Created On").id, on.substring(0, 10));
        n.values.put(definitionByName("_Modified By").id, by);
        n.values.put(definitionByName("_Modified On").id, on.substring(0, 10));
        n.values.put(definitionByName("Last Modified Time").id, on);
    }

    /** Records the making of a new item by user (null: unknown): who made it and when. */
    void stampNew(Node n, String user) {
        n.values.put(definitionByName("_Created On").id, now().substring(0, 10));
        if (user != null) {
            n.values.put(definitionByName("_Created By").id, user);
        }
        stampModification(n, user);
    }

    /** Records a change made by user: who changed the item and when. */
    void stampModification(Node n, String user) {
        String on = now();
        changed.add(n);
        if (user != null) {
            n.values.put(definitionByName("_Modified By").id, user);
        }
        n.values.put(definitionByName("_Modified On").id, on.substring(0, 10));
        n.values.put(definitionByName("Last Modified Time").id, on);
    }

    private void readDiscussion(Element e) {
        Discussion d = new Discussion();
        d.id = Integer.parseInt(e.getAttribute("id"));
        String[] on = e.getAttribute("on").split("\\.");
        Node module = modules.get(Integer.parseInt(on[0]));
        d.on = on.length > 1 ? module.objects.get(Integer.parseInt(on[1])) : module;
        d.summary = Xml.child(e, "summary").getTextContent();
        d.createdBy = d.modifiedBy = e.getAttribute("by");
        d.createdOn = d.modifiedOn = e.getAttribute("at");
        d.moduleVersion = Integer.parseInt(e.getAttribute("version"), 16);
        d.current = true;
        d.closed = "true".equals(e.getAttribute("closed"));
        discussions.put(d.id, d);
        nextDiscussionId = Math.max(nextDiscussionId, d.id + 1);
        for (Element c : children(e, "comment")) {
            Comment cm = new Comment();
            cm.id = Integer.parseInt(c.getAttribute("id"));
            cm.discussion = d;
            cm.body = c.getTextContent();
            cm.createdBy = c.getAttribute("by");
            cm.createdOn = c.getAttribute("at");
            cm.moduleVersion = d.moduleVersion;
            cm.current = true;
            d.comments.add(cm);
            d.modifiedBy = cm.createdBy;
            d.modifiedOn = cm.createdOn;
            comments.put(cm.id, cm);
            nextCommentId = Math.max(nextCommentId, cm.id + 1);
        }
    }

    /** Copies a document and its objects as a baseline of the given index. */
    private Node snapshot(Node document, int index) {
        Node copy = new Node();
        copy.type = 'M';
        copy.index = document.index;
        copy.version = index;
        copy.kind = kindByTag("Baseline");
        copy.parent = document.parent;
        copy.live = document;
        copy.values.putAll(document.values);
        copy.views.addAll(document.views);
        copy.nextAbsNo = document.nextAbsNo;
        for (Node child : document.children) {
            copyObject(child, copy, copy);
        }
        return copy;
    }

    private void copyObject(Node o, Node parent, Node document) {
        Node c = new Node();
        c.type = 'O';
        c.absNo = o.absNo;
        c.version = document.version;
        c.kind = o.kind;
        c.parent = parent;
        c.document = document;
        c.values.putAll(o.values);
        c.attachments.putAll(o.attachments);
        c.picture = o.picture;
        c.externalLinks.addAll(o.externalLinks);
        parent.children.add(c);
        document.objects.put(c.absNo, c);
        for (Node child : o.children) {
            copyObject(child, c, document);
        }
    }

    /** The index the document's next baseline will get; the live document carries it as its baseline index. */
    static int currentIndex(Node document) {
        int index = 0;
        for (Baseline b : document.baselines) {
            index = Math.max(index, b.index);
        }
        return index + 1;
    }

    // ----- guids -----

    String moduleGuid(Node module) {
        return "AB" + databaseId + "-" + module.type + module.index + versionSuffix(module.version);
    }

    String guid(Node n) {
        if (n.type != 'O') {
            return moduleGuid(n);
        }
        return "AB" + databaseId + "-M" + n.document.index + "-" + n.absNo + versionSuffix(n.version);
    }

    String itemGuid(String item) {
        return "AB" + databaseId + "-D" + root.index + "-" + item;
    }

    String typeGuid(AttrType t) {
        return itemGuid("T" + t.id);
    }

    String defGuid(AttrDef d) {
        return itemGuid("A" + d.id);
    }

    String kindGuid(KindDef k) {
        return itemGuid("K" + k.id);
    }

    String viewGuid(Node document, View v) {
        return "AB" + databaseId + "-M" + document.index + "-V" + v.id;
    }

    String linkModuleGuid(int index) {
        return "AB" + databaseId + "-L" + index;
    }

    private static String versionSuffix(int version) {
        return version == 0 ? "" : ":" + Integer.toHexString(version);
    }
}
